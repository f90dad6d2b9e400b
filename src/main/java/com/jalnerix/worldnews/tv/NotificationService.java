package com.jalnerix.worldnews.tv;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Started service that fetches every configured channel feed in parallel, stores the entries and
 * posts one summary notification. It holds a partial wake lock while running.
 */
public class NotificationService extends Service {
	SharedPreferences prefs;
	private NotificationManager mNotificationManager;
	public static final int NOTIFICATION_ID = 1;
	private SaveToDB mSQLarticle;

	private PowerManager.WakeLock mWakeLock;
	boolean syncNotif;
	private int nbFinishedFeeds = 0;
	private int nbFeeds;
	


	/**
	 * Handle the intent that caused us to run.
	 * 
	 * @param intent
	 *            The <code>intent</code> that caused us to run.
	 */
	private void handleIntent(Intent intent) {
		// A start while a poll still runs takes a new lock, so the one it replaces is released.
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "service_notif");
		mWakeLock.acquire();

		// Is background data allowed?
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		boolean backgroundData = cm.getBackgroundDataSetting();

		// With background data turned off, the service stops before any feed is requested.
		if (!backgroundData) {
			stopSelf();
			return;
		}

		// Preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		syncNotif = prefs.getBoolean("syncNotif", true);
		if (prefs.getBoolean("syncAuto", true)) {

			mSQLarticle = new SaveToDB(NotificationService.this);
			Config lconfig = new Config(this);

			List<ChaineData> listeChaine = null;
			try {

				// Lists "0" and "1" are merged, and nbFeeds is the count onPostExecute waits for
				// before notifying, summed over the starts of a running poll.
				listeChaine = lconfig.getConfigList("0");
				listeChaine.addAll(lconfig.getConfigList("1"));
				nbFeeds += listeChaine.size();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			// With no channel read, no PollTask would ever stop the service.
			if (listeChaine == null || listeChaine.isEmpty()) {
				stopSelf();
				return;
			}

			// One PollTask per channel runs on the thread pool, so feeds download concurrently and
			// finish in any order.
			for (int i = listeChaine.size() - 1; i >= 0; i--) {
				try {
					new PollTask(prefs.getString("feedsUrl", "https://www.youtube.com/feeds/videos.xml?channel_id=")+listeChaine.get(i).channelId)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
				}
			}

		} else {
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// If the process is killed, the service is not restarted; the next explicit start polls
		// again.
		return (START_NOT_STICKY);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the lock acquired in handleIntent.
		mWakeLock.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return (null);
	}

	/**
	 * Records which element the next TEXT event belongs to.
	 */
	private enum RSSXMLTag {
		TITLE, DATE, LINK, ID, CHAINEID, IGNORETAG, AUTHOR, DESCRIPTION, IMG, VIEWS;
	}

	/**
	 * Internal class for running polling task
	 * 
	 */

	private class PollTask extends AsyncTask<Void, ArticleData, Long> {

		/** URL of the feed to pull from */
		private String urlStr;

		/**
		 * Set on a start tag and reset to IGNORETAG on any other end tag, so whitespace and text
		 * outside tracked elements are dropped.
		 */
		private RSSXMLTag currentTag;

		/**
		 * Constructor to set the URL
		 * 
		 * @param urls
		 *            the first element is the feed URL
		 */
		public PollTask(String... urls) {
			urlStr = urls[0];
		}

		/**
		 * Perform a poll feed method in background thread using doInBackground
		 * 
		 * @param Void...arg0
		 *            Takes 0 parameters
		 * @return Long result of storing the parsed articles
		 */
		@Override
		protected Long doInBackground(Void... arg0) {
			// Declare articles
			ArticleData currentPost = null;
			// Declare temporary arraylist of articles
			ArrayList<ArticleData> alistCurrent = new ArrayList<ArticleData>();
			try {

				URL url = new URL(urlStr);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(10000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				// Starts the query
				conn.connect();
				InputStream stream = conn.getInputStream();

				// create the factory
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

				// Namespace awareness makes getName return local names such as "videoId" without
				// the feed's prefix.
				factory.setNamespaceAware(true);
				// create a XmlPullParser
				XmlPullParser xpp = factory.newPullParser();

				// A null encoding lets the parser take it from the XML declaration.
				xpp.setInput(stream, null);
				// start pulling the xml
				int eventType = xpp.getEventType();

				// fallback timestamp offset, decreased for each dated entry
				int iMillisInc = 3000;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_DOCUMENT) {
					} else if (eventType == XmlPullParser.START_TAG) {
						// check what kind of tag we have
						if (xpp.getName().equals("entry")) {
							currentPost = new ArticleData();
							currentTag = RSSXMLTag.IGNORETAG;
						} else if (xpp.getName().equals("videoId")) {
							currentTag = RSSXMLTag.ID;
						} else if (xpp.getName().equals("channelId")) {
							currentTag = RSSXMLTag.CHAINEID;
						} else if (xpp.getName().equals("name")) {
							currentTag = RSSXMLTag.AUTHOR;
						} else if (xpp.getName().equals("title")) {
							currentTag = RSSXMLTag.TITLE;
						} else if (xpp.getName().equals("description")) {
							currentTag = RSSXMLTag.DESCRIPTION;
						} else if (xpp.getName().equals("content")) {
							// Link, thumbnail and view count come from attributes, not text, and
							// are appended if the field is already set.
							if (currentPost != null)
								if (currentPost.postLink != null) {
									currentPost.postLink += xpp
											.getAttributeValue(null, "url");
								} else
									currentPost.postLink = xpp
											.getAttributeValue(null, "url");
							currentTag = RSSXMLTag.LINK;
						} else if (xpp.getName().equals("thumbnail")) {
							if (currentPost != null)
								if (currentPost.postThumbUrl != null) {
									currentPost.postThumbUrl += xpp
											.getAttributeValue(null, "url");
								} else
									currentPost.postThumbUrl = xpp
											.getAttributeValue(null, "url");
							currentTag = RSSXMLTag.IMG;
						} else if (xpp.getName().equals("statistics")) {
							if (currentPost != null)
								if (currentPost.postView != null) {
									currentPost.postView += xpp
											.getAttributeValue(null, "views");
								} else
									currentPost.postView = xpp
											.getAttributeValue(null, "views");
							currentTag = RSSXMLTag.VIEWS;
							
						} else if (xpp.getName().equals("published")) {
							currentTag = RSSXMLTag.DATE;
						} 
					} else if (eventType == XmlPullParser.END_TAG) {
						// if </entry> then we have finished this article, add
						// it to array list
						if (xpp.getName().equals("entry")) {
							alistCurrent.add(currentPost);
						} else {
							// otherwise stop capturing text for this tag
							currentTag = RSSXMLTag.IGNORETAG;
						}

					} else if (eventType == XmlPullParser.TEXT) {
						Calendar c = Calendar.getInstance();
						String content = xpp.getText().trim();
						if (currentPost != null) {
							switch (currentTag) {
							case TITLE:
								// Whitespace-only text is skipped so it cannot overwrite a value.
								// Title replaces the value, while the other fields append across
								// text events.
								if (content.length() != 0) {
									currentPost.postTitle = content;
								}
								break;
							case DESCRIPTION:
								if (content.length() != 0) {
									if (currentPost.postDescription != null) {
										currentPost.postDescription += content;
									} else
										currentPost.postDescription = content;

								}
								break;
							case ID:
								if (content.length() != 0) {
									if (currentPost.postId != null) {
										currentPost.postId += content;
									} else
										currentPost.postId = content;

								}
								break;
							case CHAINEID:
								if (content.length() != 0) {
									if (currentPost.postChannelId != null) {
										currentPost.postChannelId += content;
									} else
										currentPost.postChannelId = content;

								}
								break;
							case AUTHOR:
								if (content.length() != 0) {
									if (currentPost.postAuthor != null) {
										currentPost.postAuthor += content;
									} else
										currentPost.postAuthor = content;

								}
								break;
							case DATE:
								if (content.length() != 0) {
									// Fallback timestamp, kept only if parsing fails. Successive
									// dated entries get now+3000, now+2800, now+2600 ms, so
									// fallbacks stay distinct and descend in feed order.
									currentPost.postDate = ""
											+ (c.getTimeInMillis() + iMillisInc);
									try {
										SimpleDateFormat df = new SimpleDateFormat(
												"yyyy-MM-dd'T'HH:mm:ss+00:00", Locale.US);
										df.setTimeZone(TimeZone.getTimeZone("UTC"));
										currentPost.postDate = ""
												+ df.parse(content).getTime();
									} catch (ParseException e) {
										e.printStackTrace();
									}
									iMillisInc -= 200;
								}
								break;
							
							}

						}
					}

					eventType = xpp.next();
				}
			} catch (MalformedURLException e) {
				Log.d("kmler", "" + e.getMessage());
			} catch (IOException e) {
				Log.d("kmler", "" + e.getMessage());
			} catch (XmlPullParserException e) {
				Log.d("kmler", "" + e.getMessage());
			}

			// Runs even after a network or parse error, storing whatever entries were completed,
			// possibly none.
			return mSQLarticle.insertArticle(alistCurrent);
		}

		/**
		 * Runs once a feed is processed. When all feeds are done, posts a
		 * notification about new items.
		 * 
		 * @param result
		 *            result of storing the feed's articles
		 */
		@Override
		protected void onPostExecute(Long result) {
			// onPostExecute runs on the main thread, so this counter is only touched from one
			// thread.
			nbFinishedFeeds++;
			if (nbFeeds == nbFinishedFeeds) {
				//Notif
				Long nbNew = mSQLarticle.getNbNewAll();
				// Nothing is posted when there are no new items or the user turned sync
				// notifications off.
				if (nbNew > 0 && syncNotif) {
					mNotificationManager = (NotificationManager) NotificationService.this
							.getSystemService(Context.NOTIFICATION_SERVICE);
					String notiftitle = NotificationService.this
							.getResources().getString(R.string.app_name);
					String notifmsg = nbNew + " new item(s)";

		
					
						// Creates an Intent for the Activity
						String mIntentAction = Long.toString(System.currentTimeMillis());
						Intent notifyIntent = 
							        new Intent(mIntentAction);
							notifyIntent.setClass(NotificationService.this, SplashScreen.class);

							PendingIntent pntf = PendingIntent.getActivity(NotificationService.this, 0, notifyIntent,
								    PendingIntent.FLAG_CANCEL_CURRENT);
	
					NotificationCompat.Builder builder =
				            new NotificationCompat.Builder(NotificationService.this)
				            .setSmallIcon(R.drawable.ic_stat_logo)
				            .setContentTitle(notiftitle)
				            .setStyle(new NotificationCompat.BigTextStyle().bigText(notifmsg))			            
				            .addAction(R.drawable.ic_stat_logo, "more...", pntf)
				            .setContentText(notifmsg);
					builder.setContentIntent(pntf);
					builder.setAutoCancel(true);
			
		            // This style replaces the BigTextStyle set above; the last setStyle call wins.
		            NotificationCompat.InboxStyle inboxstyle = new NotificationCompat.InboxStyle();
		            String[] events = mSQLarticle.getNotifDetail();
		            // Sets a title for the Inbox in expanded layout
		            inboxstyle.setBigContentTitle(notifmsg+":");
		            for (int i=0; i < events.length; i++) {
		                inboxstyle.addLine(events[i]);
		            }          
		        
		            builder.setStyle(inboxstyle);
					mNotificationManager.notify(NOTIFICATION_ID,
							builder.build());
		            
					Calendar calendar = Calendar.getInstance();
					Long currentTime = calendar.getTimeInMillis();
					SharedPreferences.Editor editor = prefs.edit();
					// Stores the time of the last posted notification.
					editor.putLong("lastNotif", currentTime);
					editor.commit();

				}
				NotificationService.this.stopSelf();
			}
				
		}
	}
}
