/*
 * Shows a splash layout while it reschedules a repeating NotificationService alarm and refreshes
 * each configured channel's video feed into the local store. onCreate reads the channel list from
 * Config and starts one SynchroniserTout task per channel on the thread pool. Each task downloads
 * and pull-parses one XML feed into ArticleData items and hands them to SaveToDB. The counters
 * nbStartedFeeds and nbFinishedFeeds mark two moments. Once the last task is started, MainActivity
 * opens with syncFinished set to "no". Once the last task completes, the store is cleaned,
 * syncFinished becomes "yes" and the splash finishes.
 */
package com.jalnerix.worldnews.tv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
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

public class SplashScreen extends AppCompatActivity  {
    private SaveToDB mSQLarticle;
    /**
     * Total of type 0 and type 1 channels; both the start check and the finish check compare a
     * counter against it.
     */
    private int nbFeeds;
    /**
     * Both counters change only in onPreExecute and onPostExecute, which run on the main thread,
     * so their updates never interleave.
     */
    private int nbFinishedFeeds = 0;
    private int nbStartedFeeds=0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        if (getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        /***** Notification *****/
        Context context = SplashScreen.this;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Sync interval in minutes, stored as a string. The default 1440 gives 1440 * 60 * 1000 =
        // 86,400,000 ms, one day. A non-numeric value makes parseInt throw.
        int syncInterv = Integer.parseInt(sharedPref.getString("syncInterv","1440"));
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(this, 0, new Intent(this, NotificationService.class),0);
        // Cancelling the matching PendingIntent first means a changed interval replaces the old
        // schedule rather than adding a second one. With an interval of 0 or less, no alarm
        // remains.
        am.cancel(pi);
        if (syncInterv >0) {
            long firstTime = SystemClock.elapsedRealtime();
            firstTime +=  syncInterv* 60 * 1000;
            // The first trigger is one interval from now on the elapsed-realtime clock, which
            // keeps counting through sleep, and the alarm wakes the device. Inexact repeating
            // alarms may be shifted by the system to batch them.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,firstTime,syncInterv * 60 * 1000, pi);
        }

        mSQLarticle = new SaveToDB(this);

        Config cfg = new Config(this);
        List<ChaineData> ListOfChaine = null;
        try {
            // Type 0 and type 1 channels are merged into one list, and its size becomes the target
            // for both task counters.
            ListOfChaine = cfg.getConfigList("0");
            ListOfChaine.addAll(cfg.getConfigList("1"));//ajoute les type 1
            nbFeeds = ListOfChaine.size();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        // With no channel read, no task would open MainActivity or close this screen.
        if (ListOfChaine == null || ListOfChaine.isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // Tasks are launched from the last channel to the first. Each URL is the feedsUrl
        // preference, by default the YouTube channel feed prefix, followed by the channel id.
        for (int i = ListOfChaine.size() - 1; i >= 0; i--) {
            try {
                new SynchroniserTout(sharedPref.getString("feedsUrl", "https://www.youtube.com/feeds/videos.xml?channel_id=") + ListOfChaine.get(i).channelId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Downloads and stores one feed per instance. doInBackground does the network and parsing
     * work, while the main-thread callbacks advance the shared counters.
     */
    private class SynchroniserTout extends AsyncTask<Void, ArticleData, Long> {
        /**
         * Names the field the next TEXT event fills. It is set to IGNORETAG whenever a new entry
         * begins, so it is non-null whenever article is.
         */
        private RSSXMLTag currentTag;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
        private String urlStr;

        /**
         * Only the first argument is kept, as the feed URL.
         */
        public SynchroniserTout(String... params) {
            urlStr = params[0];
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread inside executeOnExecutor. When the last channel's task is
            // launched, nbStartedFeeds equals nbFeeds and MainActivity opens while the downloads
            // are still running.
            nbStartedFeeds++;
            if(nbStartedFeeds==nbFeeds) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("syncFinished", "no");
                // commit stores "no" before MainActivity starts, so MainActivity sees the sync as
                // in progress until onPostExecute writes "yes".
                editor.commit();
                Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                startActivity(intent);
            }
        }

        protected Long doInBackground(Void... params) {
            ArrayList<ArticleData> items = new ArrayList<>();
            try {
                // fallback timestamp offset, lowered for each entry to keep feed order
                int date_offset = 3000;
                // Both timeouts are 10,000 ms. A stalled connection ends in an IOException, which
                // is logged, and the task then stores whatever entries were complete.
                URL url = new URL(urlStr);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setReadTimeout(10000);
                urlc.setConnectTimeout(10000);
                urlc.setRequestMethod("GET");
                urlc.setDoInput(true);
                urlc.connect();
                InputStream inputStream = urlc.getInputStream();

                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                // In namespace-aware mode getName returns the local name, so prefixed elements
                // match the plain names tested below.
                pullParserFactory.setNamespaceAware(true);
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setInput(inputStream, null);
                int parserEvent = parser.getEventType();
                ArticleData article = null;
                while (parserEvent != XmlPullParser.END_DOCUMENT) {
                    switch (parserEvent) {
                        case XmlPullParser.START_TAG:
                            // Each entry start creates a fresh ArticleData. Text met before the
                            // first entry, such as a feed-level title or published value, is
                            // dropped because article is still null.
                            if (parser.getName().equals("entry")) {
                                currentTag = RSSXMLTag.IGNORETAG;
                                article = new ArticleData();
                            } else if (parser.getName().equals("videoId")) {
                                currentTag = RSSXMLTag.ID;
                            }else if(parser.getName().equals("channelId")){
                                currentTag = RSSXMLTag.CHAINEID;
                            }else if(parser.getName().equals("name")){
                                currentTag = RSSXMLTag.AUTHOR;
                            }else if (parser.getName().equals("title")) {
                                currentTag = RSSXMLTag.TITLE;
                            } else if (parser.getName().equals("description")) {
                                currentTag = RSSXMLTag.DESCRIPTION;
                            } else if (parser.getName().equals("content")) {
                                // content, thumbnail and statistics carry their data in the
                                // attributes url, url and views, read here at the start tag. A
                                // repeat within one entry appends the new value to the old string.
                                if(article!=null) {
                                    if (article.postLink != null) {
                                        article.postLink = article.postLink + parser.getAttributeValue(null, "url");
                                    } else {
                                        article.postLink = parser.getAttributeValue(null, "url");
                                    }
                                }
                                currentTag = RSSXMLTag.LINK;
                            } else if(parser.getName().equals("thumbnail")){
                                if(article!=null) {
                                    if (article.postThumbUrl != null) {
                                        article.postThumbUrl = article.postThumbUrl + parser.getAttributeValue(null, "url");
                                    } else {
                                        article.postThumbUrl = parser.getAttributeValue(null, "url");
                                    }
                                }
                                currentTag = RSSXMLTag.IMG;
                            }else if(parser.getName().equals("statistics")){
                                if(article!=null) {
                                    if (article.postView != null) {
                                        article.postView = article.postView + parser.getAttributeValue(null, "views");
                                    } else {
                                        article.postView = parser.getAttributeValue(null, "views");
                                    }
                                }
                                currentTag = RSSXMLTag.VIEWS;
                            } else if (parser.getName().equals("published")) {
                                currentTag = RSSXMLTag.DATE;
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            // An entry is stored only when its end tag is reached, so an entry cut
                            // off by a network or parse error is lost.
                            if (parser.getName().equals("entry")) {
                                items.add(article);
                            } else {
                                // Resetting on every other end tag keeps text that follows a
                                // closed element out of that element's field.
                                currentTag = RSSXMLTag.IGNORETAG;
                            }
                            break;

                        case XmlPullParser.TEXT:
                            Calendar calendar = Calendar.getInstance();
                            // Every case below ignores an empty trimmed string, so whitespace-only
                            // text events change nothing.
                            String text = parser.getText().trim();
                            if(article!=null) {
                                switch (currentTag) {
                                    // Title keeps only its last non-empty text, while description,
                                    // id, channel id and author join all their fragments.
                                    case TITLE:
                                        if (text.length() != 0) {
                                            article.postTitle = text;
                                        }
                                        break;
                                    case DESCRIPTION:
                                        if (text.length() != 0) {
                                            if (article.postDescription != null) {
                                                article.postDescription = article.postDescription + text;
                                            } else {
                                                article.postDescription = text;
                                            }
                                        }
                                        break;
                                    case ID:
                                        if (text.length() != 0) {
                                            if (article.postId != null) {
                                                article.postId = article.postId + text;
                                            } else {
                                                article.postId = text;
                                            }
                                        }
                                        break;
                                    case CHAINEID:
                                        if (text.length() != 0) {
                                            if (article.postChannelId != null) {
                                                article.postChannelId = article.postChannelId + text;
                                            } else {
                                                article.postChannelId = text;
                                            }
                                        }
                                        break;
                                    case AUTHOR:
                                        if (text.length() != 0) {
                                            if (article.postAuthor != null) {
                                                article.postAuthor = article.postAuthor + text;
                                            } else {
                                                article.postAuthor = text;
                                            }
                                        }
                                        break;
                                    case DATE:
                                        if (text.length() != 0) {
                                            // The fallback is set first. date_offset starts at
                                            // 3000 and drops by 200 per dated entry, so the first
                                            // three entries get now+3000, now+2800 and now+2600
                                            // ms, keeping feed order if parsing fails.
                                            article.postDate = "" + (calendar.getTimeInMillis() + date_offset);
                                            try {
                                                // The pattern requires the text to end with a
                                                // literal "+00:00", read in UTC; any other ending
                                                // keeps the fallback.
                                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+00:00", Locale.US);
                                                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                // On success, the fallback is replaced by the parsed
                                                // epoch milliseconds.
                                                article.postDate = ("" + df.parse(text).getTime());
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            // The offset drops even when parsing succeeds, so it
                                            // counts dated entries. It reaches 0 for the sixteenth
                                            // entry and is negative after that.
                                            date_offset -= 200;
                                        }
                                        break;
                                    // LINK, IMG, VIEWS and IGNORETAG land here: their values come
                                    // from attributes, so their text is discarded.
                                    default:
                                        break;
                                }
                            }
                            break;
                    }
                    parserEvent = parser.next();
                }
            } catch (MalformedURLException e) {
                Log.d("kmler", "" + e.getMessage());
            } catch (IOException e) {
                Log.d("kmler", "" + e.getMessage());
            } catch (XmlPullParserException e) {
                Log.d("kmler", "" + e.getMessage());
            }

            // Reached both on success and after any caught exception, so the complete entries,
            // possibly none, are inserted. The result becomes onPostExecute's argument.
            return mSQLarticle.insertArticle(items);
        }

        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            nbFinishedFeeds++;
            Log.d("kmlll", "" + nbFinishedFeeds);
            // Tasks whose exceptions were caught still arrive here, so a failed feed counts as
            // finished, and the clean-up runs once, after the last task.
            if (nbFeeds == nbFinishedFeeds) {
                // cleanLu and cleanNonLu are day counts stored as strings. The default 0 skips
                // that CleanArticle pass, and its second argument, 1 or 0, selects the pass.
                Long cleanLuDays = Long.parseLong(sharedPref.getString("cleanLu", "0"));
                Long cleanNonLuDays = Long.parseLong(sharedPref.getString("cleanNonLu", "0"));
                if (cleanLuDays > 0) {
                    mSQLarticle.CleanArticle(cleanLuDays, 1);
                }
                if (cleanNonLuDays > 0) {
                    mSQLarticle.CleanArticle(cleanNonLuDays, 0);
                }

                mSQLarticle.CleanAbrajArticle();
                mSQLarticle.getResetNew();

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("syncFinished", "yes");
                // apply updates the in-memory value at once and writes to disk in the background.
                editor.apply();
                SplashScreen.this.finish();
            }
        }
    }

    /**
     * Labels for the element being read. Only TITLE, DESCRIPTION, ID, CHAINEID, AUTHOR and DATE
     * have text handling in doInBackground.
     */
    private enum RSSXMLTag {
        TITLE, DATE, LINK, ID, CHAINEID, IGNORETAG, AUTHOR, DESCRIPTION, IMG, VIEWS
    }
}
