/*
 * Shows a list of articles in a RecyclerView for one view of the app and, for a channel view,
 * refreshes it from the network. For the stored views ("last24", "notReaded", "favoris", "trend",
 * "search"), getFeeds reads rows from SaveToDB, sorts all but "trend" newest first, and binds them
 * with a click handler that opens ArticleDetail. Any other id is treated as a channel:
 * HTTPDownloadFeed shows the stored rows, downloads and pull-parses the channel's XML feed off the
 * UI thread, publishes each new entry to the UI as it closes, then stores all parsed entries.
 * getFeeds must run before any task starts, because it sets feedType, mSQLarticle, isTablet and
 * swipeLayout, which the task reads.
 */
package com.jalnerix.worldnews.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance serves one screen; its fields are shared between getFeeds, the refresh listeners
 * and every HTTPDownloadFeed task it starts.
 */
public class Feeds {

    private RecyclerView recList;
    private ArticleAdapter ca;
    /**
     * Backing list of the field adapter ca in the "last24" and channel views; tasks append to it
     * on the UI thread and it is re-sorted before each notifyDataSetChanged.
     */
    private ArrayList<ArticleData> postsTab = new ArrayList<>();
    /**
     * Menu index passed to the store queries and forwarded to ArticleDetail as "menuSel".
     */
    private int selectedMenu = 0;
    private View view;
    private Activity activity;
    private String channelId;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Store handle used for reads, duplicate checks and the final insert; getFeeds replaces it on
     * each call and the "last24" refresh replaces it again.
     */
    private SaveToDB mSQLarticle;
    private boolean scroll = true;
    /**
     * Either "last24" or "feed"; HTTPDownloadFeed uses it to choose between showing the stored
     * channel list with a progress bar and counting finished downloads.
     */
    private String feedType;
    /**
     * Number of downloads started by the last "last24" refresh; compared with nbFinishedFeeds to
     * know when the last one has finished.
     */
    private int nbFeeds;
    private int nbFinishedFeeds;
    /**
     * Read from resources in getFeeds; true selects a two-column grid instead of a single-column
     * list.
     */
    private boolean isTablet;

    /**
     * The view is the root searched with findViewById for the swipe layout, frames and text views;
     * the activity must be a MainActivity, since it is cast to one for scroll position, search
     * text and selected channel.
     */
    public Feeds(View view, Activity activity) {
        this.view = view;
        this.activity = activity;
    }

    /**
     * Chooses the data source from channelId: each stored view reads its rows once and disables or
     * wires pull-to-refresh, while the default branch starts a download for that channel.
     */
    public void getFeeds(String channelId, RecyclerView recList, int selectedMenu) throws IOException, XmlPullParserException {
        isTablet = activity.getResources().getBoolean(R.bool.isTablet);
        this.recList = recList;
        this.channelId = channelId;
        this.selectedMenu           = selectedMenu;

        // A fresh store object per call; the listeners and tasks created below use this field, not
        // a captured copy.
        mSQLarticle = new SaveToDB(activity);

        switch (this.channelId) {

            case "last24":
                feedType = "last24";

                // A null result means nothing to show and leads to the empty-state branch at the
                // end of this case.
                postsTab = mSQLarticle.getLast24Articles(selectedMenu);
                swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
                swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refresh downloads every configured channel, not only one, so the
                        // "last24" rows on screen can gain entries from any of them.
                        mSQLarticle = new SaveToDB(activity);
                        Config config = new Config(activity);
                        List<ChaineData> rssUrls = null;
                        // Reset before any task starts, because each task's onPostExecute
                        // increments it and the spinner stops only when it reaches nbFeeds.
                        nbFinishedFeeds = 0;
                        try {
                            rssUrls = config.getConfigList("0");
                            // Joins the lists Config returns for keys "0" and "1"; if either call
                            // throws, rssUrls may stay null or hold only the first list.
                            rssUrls.addAll(config.getConfigList("1"));
                            // Set before launching tasks so no task can finish and compare against
                            // a stale count.
                            nbFeeds = rssUrls.size();
                        } catch(IOException e) {
                            e.printStackTrace();
                        } catch(XmlPullParserException e1) {
                            e1.printStackTrace();
                        }
                        // With no channel read, no task would stop the spinner.
                        if (rssUrls == null || rssUrls.isEmpty()) {
                            swipeLayout.setRefreshing(false);
                            return;
                        }
                        // The tasks run on the thread pool executor, so downloads overlap and may
                        // finish in any order regardless of launch order.
                        for (int i = rssUrls.size() - 1; i >= 0; i--) {
                            String channelId = rssUrls.get(i).channelId;
                            // In this mode feedType is "last24", so the task's onPreExecute does
                            // nothing and only the final counting in onPostExecute applies.
                            new HTTPDownloadFeed(channelId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                });
                // Non-null rows are bound to the list; null rows hide the feed frame and show the
                // empty-state text.
                if (postsTab != null) {
                    recList.setHasFixedSize(true);
                    if (isTablet) {
                        // Two columns on tablets; the orientation call keeps the grid vertical
                        // like the phone list.
                        GridLayoutManager llm = new GridLayoutManager(activity, 2);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recList.setLayoutManager(llm);
                        // Sorted newest first before the adapter is created, so the first frame is
                        // already in order.
                        Collections.sort(postsTab, byDate);
                        // Restores the position saved in MainActivity.mScrollY by the last click,
                        // with the item placed 270 pixels below the top.
                        llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                    } else {
                        LinearLayoutManager llm = new LinearLayoutManager(activity);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recList.setLayoutManager(llm);
                        Collections.sort(postsTab, byDate);
                        llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                    }

                    // Stored in the field ca so later refresh tasks append to postsTab and notify
                    // this same adapter.
                    ca = new ArticleAdapter(postsTab, activity);
                    recList.setAdapter(ca);

                    ItemClickSupport.addTo(recList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                        @Override
                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                            // Rows titled "-1" are not opened; any other row records its position
                            // and starts ArticleDetail.
                            if (!postsTab.get(position).postTitle.equals("-1")) {
                                ((MainActivity) activity).mScrollY = position;
                                Intent intent = new Intent(activity, ArticleDetail.class);
                                // The extras let ArticleDetail rebuild the same list: view id,
                                // clicked index, post id and menu.
                                intent.putExtra("channelId", "last24");
                                intent.putExtra("clickedPost", position);
                                intent.putExtra("postId", postsTab.get(position).postId);
                                intent.putExtra("menuSel", selectedMenu);
                                activity.startActivity(intent);
                            }
                        }
                    });
                } else {
                    ((FrameLayout) view.findViewById(R.id.frameFeed)).setVisibility(View.GONE);
                    TextView noItem = (TextView) view.findViewById(R.id.noItem);
                    // The empty-state text is cleared in this view, unlike the other stored views,
                    // which keep its existing text.
                    noItem.setText("");
                    noItem.setVisibility(View.VISIBLE);
                }
                break;

            case "notReaded":
                // Local list and, below, a local adapter that shadows the field ca, so the field
                // keeps its earlier value in this view.
                ArrayList<ArticleData> notTab = mSQLarticle.getAllNotReadedArticles(selectedMenu);
                swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
                // Pull-to-refresh is disabled for this stored view; the list changes only when
                // getFeeds runs again.
                swipeLayout.setEnabled(false);
                if (notTab != null) {
                    recList.setHasFixedSize(true);
                    if (isTablet) {
                        GridLayoutManager llm = new GridLayoutManager(activity, 2);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recList.setLayoutManager(llm);
                        Collections.sort(notTab, byDate);
                        llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                    } else {
                        LinearLayoutManager llm = new LinearLayoutManager(activity);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recList.setLayoutManager(llm);
                        Collections.sort(notTab, byDate);
                        llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                    }
                    ArticleAdapter ca = new ArticleAdapter(notTab, activity);
                    recList.setAdapter(ca);
                    ItemClickSupport.addTo(recList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                        @Override
                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                            if (!notTab.get(position).postTitle.equals("-1")) {
                                ((MainActivity) activity).mScrollY = position;
                                Intent intent = new Intent(activity, ArticleDetail.class);
                                intent.putExtra("channelId", "notReaded");
                                intent.putExtra("clickedPost", position);
                                intent.putExtra("postId", notTab.get(position).postId);
                                intent.putExtra("menuSel", selectedMenu);
                                activity.startActivity(intent);
                            }
                        }
                    });
                } else {
                    ((FrameLayout) view.findViewById(R.id.frameFeed)).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.noItem)).setVisibility(View.VISIBLE);
                }
                break;

            case "favoris":
                // Same flow as the unread view, reading favorite rows for the selected menu.
                ArrayList<ArticleData> favTab = mSQLarticle.getAllFavoris(selectedMenu);
                swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
                swipeLayout.setEnabled(false);
                if (favTab != null) {
                    recList.setHasFixedSize(true);
                    if (isTablet) {
                        GridLayoutManager llm = new GridLayoutManager(activity, 2);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recList.setLayoutManager(llm);
                        Collections.sort(favTab, byDate);
                        llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                    } else {
                        LinearLayoutManager llm = new LinearLayoutManager(activity);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recList.setLayoutManager(llm);
                        Collections.sort(favTab, byDate);
                        llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                    }
                    ArticleAdapter ca = new ArticleAdapter(favTab, activity);
                    recList.setAdapter(ca);
                    ItemClickSupport.addTo(recList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                        @Override
                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                            if (!favTab.get(position).postTitle.equals("-1")) {
                                ((MainActivity) activity).mScrollY = position;
                                Intent intent = new Intent(activity, ArticleDetail.class);
                                intent.putExtra("channelId", "favoris");
                                intent.putExtra("clickedPost", position);
                                intent.putExtra("postId", favTab.get(position).postId);
                                intent.putExtra("menuSel", selectedMenu);
                                activity.startActivity(intent);
                            }
                        }
                    });
                } else {
                    ((FrameLayout) view.findViewById(R.id.frameFeed)).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.noItem)).setVisibility(View.VISIBLE);
                }
                break;

            case "trend":
                // Trending rows are not sorted, so they keep the order the store returns.
                ArrayList<ArticleData> trendTab = mSQLarticle.getTrendingArticle(selectedMenu);
                swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
                swipeLayout.setEnabled(false);
                if (trendTab != null) {
                    recList.setHasFixedSize(true);
                    if (isTablet) {
                        GridLayoutManager llm = new GridLayoutManager(activity, 2);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recList.setLayoutManager(llm);
                        llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                    } else {
                        LinearLayoutManager llm = new LinearLayoutManager(activity);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recList.setLayoutManager(llm);
                        llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                    }

                    ArticleAdapter ca = new ArticleAdapter(trendTab, activity);
                    recList.setAdapter(ca);
                    ItemClickSupport.addTo(recList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                        @Override
                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                            if (!trendTab.get(position).postTitle.equals("-1")) {
                                ((MainActivity) activity).mScrollY = position;
                                Intent intent = new Intent(activity, ArticleDetail.class);
                                intent.putExtra("channelId", "trend");
                                intent.putExtra("clickedPost", position);
                                intent.putExtra("postId", trendTab.get(position).postId);
                                intent.putExtra("menuSel", selectedMenu);
                                activity.startActivity(intent);
                            }
                        }
                    });
                } else {
                    ((FrameLayout) view.findViewById(R.id.frameFeed)).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.noItem)).setVisibility(View.VISIBLE);
                }
                break;

            case "search":
                // Search rows come from the query held in MainActivity.rechQuery, not from
                // selectedMenu.
                ArrayList<ArticleData> rechTab = mSQLarticle.getSearchArticles(((MainActivity) activity).rechQuery);
                swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
                swipeLayout.setEnabled(false);
                if (rechTab != null) {
                    recList.setHasFixedSize(true);
                    if (isTablet) {
                        GridLayoutManager llm = new GridLayoutManager(activity, 2);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recList.setLayoutManager(llm);
                        Collections.sort(rechTab, byDate);
                        llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                    } else {
                        LinearLayoutManager llm = new LinearLayoutManager(activity);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recList.setLayoutManager(llm);
                        Collections.sort(rechTab, byDate);
                        llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                    }

                    ArticleAdapter ca = new ArticleAdapter(rechTab, activity);
                    recList.setAdapter(ca);

                    ItemClickSupport.addTo(recList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                        @Override
                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                            if (!rechTab.get(position).postTitle.equals("-1")) {
                                ((MainActivity) activity).mScrollY = position;
                                Intent intent = new Intent(activity, ArticleDetail.class);
                                intent.putExtra("channelId", "search");
                                // The search text is passed so the detail screen can rerun the
                                // same search.
                                intent.putExtra("searchTxt", ((MainActivity) activity).rechQuery);
                                intent.putExtra("clickedPost", position);
                                intent.putExtra("postId", rechTab.get(position).postId);
                                intent.putExtra("menuSel", selectedMenu);
                                activity.startActivity(intent);
                            }
                        }
                    });
                } else {
                    ((FrameLayout) view.findViewById(R.id.frameFeed)).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.noItem)).setVisibility(View.VISIBLE);
                }
                break;

            // Any id other than the named views is a channel id whose feed is downloaded.
            default:
                feedType = "feed";

                swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
                swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Reads Feeds.this.channelId when the user pulls, so it uses the id set by
                        // the latest getFeeds call.
                        new HTTPDownloadFeed(Feeds.this.channelId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                swipeLayout.setColorSchemeResources(R.color.red, R.color.green);
                // Initial download; its onPreExecute first shows the stored rows for the selected
                // channel.
                new HTTPDownloadFeed(this.channelId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }
    /**
     * Downloads and parses one feed: parameters are unused, progress items are single parsed
     * posts, and the result is the value returned by insertArticle.
     */
    private class HTTPDownloadFeed extends AsyncTask<Void, ArticleData, Long> {
        String urlStr = null;
        /**
         * Which field of the current entry the next text event belongs to; reset to IGNORETAG at
         * each entry start and at most closing tags.
         */
        private RSSXMLTag currentTag;
        /**
         * Found only in "feed" mode, where onPreExecute looks it up and onPostExecute hides it.
         */
        ProgressBar loading;

        public HTTPDownloadFeed(String chainID) {
            // The channel id is appended to the feed address of the feedsUrl setting. One task
            // handles exactly one channel.
            this.urlStr = PreferenceManager.getDefaultSharedPreferences(activity).getString("feedsUrl", "https://www.youtube.com/feeds/videos.xml?channel_id=")+chainID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the single-channel mode shows stored rows and the progress bar; tasks from the
            // "last24" refresh skip this block.
            if (feedType == "feed") {
                loading = (ProgressBar) view.findViewById(R.id.ProgressBar);
                // Stored rows are read for MainActivity.channelSelected rather than this task's
                // own channel id.
                postsTab = mSQLarticle.getArticles(((MainActivity) activity).channelSelected, selectedMenu);
                loading.setVisibility(View.VISIBLE);
                if (postsTab != null) {
                    // Looked up again from the root view rather than taken from getFeeds'
                    // argument.
                    recList = (RecyclerView) view.findViewById(R.id.postListView);
                    recList.setHasFixedSize(true);
                    if (isTablet) {
                        GridLayoutManager llm = new GridLayoutManager(activity, 2);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recList.setLayoutManager(llm);
                        Collections.sort(postsTab, byDate);
                        llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                    } else {
                        LinearLayoutManager llm = new LinearLayoutManager(activity);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recList.setLayoutManager(llm);
                        Collections.sort(postsTab, byDate);
                        llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                    }
                    // Setting the field ca here means onProgressUpdate will append to postsTab
                    // instead of building a new list.
                    ca = new ArticleAdapter(postsTab, activity);
                    recList.setAdapter(ca);
                    ItemClickSupport.addTo(recList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                        @Override
                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                            if (!postsTab.get(position).postTitle.equals("-1")) {
                                ((MainActivity) activity).mScrollY = position;
                                Intent intent = new Intent(activity, ArticleDetail.class);
                                // The extra carries the row's own channel id, so the detail screen
                                // opens in that channel.
                                intent.putExtra("channelId", postsTab.get(position).postChannelId);
                                intent.putExtra("clickedPost", position);
                                intent.putExtra("postId", postsTab.get(position).postId);
                                intent.putExtra("menuSel", selectedMenu);
                                activity.startActivity(intent);
                            }
                        }
                    });
                } else {
                    ((FrameLayout) view.findViewById(R.id.frameFeed)).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.noItem)).setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Long doInBackground(Void... funcParams) {

            // Null until the first entry start, so text from feed-level elements before any entry
            // is ignored.
            ArticleData currentPost = null;
            // Collects every parsed entry, filtered or not; all of them go to insertArticle at the
            // end.
            ArrayList<ArticleData> pl = new ArrayList<>();

            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 10 seconds; a timeout raises IOException, caught below.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                InputStream stream = conn.getInputStream();

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespaces on, getName returns the local name, so prefixed elements such as
                // videoId, thumbnail and statistics match the plain names below.
                factory.setNamespaceAware(true);

                XmlPullParser xpp = factory.newPullParser();
                // A null encoding lets the parser detect it from the stream.
                xpp.setInput(stream, null);

                int eventType = xpp.getEventType();
                // Fallback dates are now plus addTimeMs, lowered by addMs for each dated entry:
                // first entry now+3000, second now+2800, so with newest-first sorting earlier
                // entries in the feed stay above later ones.
                int addTimeMs = 3000;
                int addMs = 200;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // Each entry start begins a new post; tag starts only set currentTag, and
                        // the text events store the content.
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
                            // Media address is read from the url attribute; a second content tag
                            // in the same entry appends its url to the first.
                            if (currentPost != null) {
                                if (currentPost.postLink != null) {
                                    currentPost.postLink = currentPost.postLink + xpp.getAttributeValue(null, "url");
                                } else {
                                    currentPost.postLink = xpp.getAttributeValue(null, "url");
                                }
                            }
                            currentTag = RSSXMLTag.LINK;

                        } else if (xpp.getName().equals("thumbnail")) {
                            // Same attribute handling for the thumbnail url; repeated thumbnail
                            // tags are concatenated.
                            if (currentPost != null) {
                                if (currentPost.postThumbUrl != null) {
                                    currentPost.postThumbUrl = currentPost.postThumbUrl + xpp.getAttributeValue(null, "url");
                                } else {
                                    currentPost.postThumbUrl = xpp.getAttributeValue(null, "url");
                                }
                            }
                            currentTag = RSSXMLTag.IMG;

                        } else if (xpp.getName().equals("statistics")) {
                            // View count comes from the views attribute and is stored as text.
                            if (currentPost != null) {
                                if (currentPost.postView != null) {
                                    currentPost.postView = currentPost.postView + xpp.getAttributeValue(null, "views");
                                } else {
                                    currentPost.postView = xpp.getAttributeValue(null, "views");
                                }
                            }
                            currentTag = RSSXMLTag.VIEWS;
                        } else if (xpp.getName().equals("published")) {
                            currentTag = RSSXMLTag.DATE;
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Closing an entry finishes the post: it is always kept for storage, while
                        // the settings below decide whether it is shown now.
                        if (xpp.getName().equals("entry")) {
                            pl.add(currentPost);
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                            // Both settings are day counts stored as strings, defaulting to "0"; a
                            // non-numeric value throws NumberFormatException.
                            Long cleanOldItem = Long.parseLong(sharedPref.getString("cleanLu", "0"));
                            Long cleanOldNotLu = Long.parseLong(sharedPref.getString("cleanNonLu", "0"));
                            Long cleanDays = 0L;

                            // Picks the day limit: cleanLu=7, cleanNonLu=3 gives 3; cleanLu=0,
                            // cleanNonLu=5 gives 5; cleanLu=7, cleanNonLu=0 gives 7; both 0 gives
                            // 0.
                            if (cleanOldItem > 0) {
                                cleanDays = cleanOldItem;
                            } else if (cleanOldNotLu > 0) {
                                cleanDays = cleanOldNotLu;
                            }
                            if (cleanOldNotLu < cleanOldItem && cleanOldNotLu != 0) {
                                cleanDays = cleanOldNotLu;
                            }
                            Long todayInMs = Calendar.getInstance().getTimeInMillis();
                            // Cutoff time: with cleanDays 3 it is now minus 259200000 ms; posts
                            // dated at or before it are not published.
                            Long removeElementsLongerThanInMs = todayInMs - TimeUnit.DAYS.toMillis(cleanDays);

                            // With a day limit, a post is shown only if its id is not yet stored,
                            // its date is after the cutoff and its title lacks the given text;
                            // with no limit the date check is skipped.
                            if (cleanDays > 0) {
                                if (!mSQLarticle.alreadyExist(currentPost.postId)) {
                                    if ((Long.parseLong(currentPost.postDate) > removeElementsLongerThanInMs)) {
                                        if (!currentPost.postTitle.contains("زهرك اليوم")) {
                                            // Hands the post to onProgressUpdate on the UI thread
                                            // while parsing continues here.
                                            publishProgress(currentPost);
                                        }
                                    }
                                }
                            } else {
                                if (!mSQLarticle.alreadyExist(currentPost.postId)) {
                                    if (!currentPost.postTitle.contains("زهرك اليوم")) {
                                        publishProgress(currentPost);
                                    }
                                }
                            }
                        } else
                            currentTag = RSSXMLTag.IGNORETAG;

                    } else if (eventType == XmlPullParser.TEXT) {
                        Calendar calendar = Calendar.getInstance();
                        // Trimmed so whitespace between elements yields empty content, which every
                        // case below ignores.
                        String content = xpp.getText().trim();
                        if (currentPost != null) {
                            switch (currentTag) {
                                case TITLE:
                                    if (content.length() != 0) {
                                        // Title is replaced, not appended, so the last non-empty
                                        // title text in the entry wins.
                                        currentPost.postTitle = content;
                                    }
                                    break;
                                case DESCRIPTION:
                                    if (content.length() != 0) {
                                        // Appending joins several text events inside one element
                                        // into one value.
                                        if (currentPost.postDescription != null) {
                                            currentPost.postDescription = currentPost.postDescription + content;
                                        } else {
                                            currentPost.postDescription = content;
                                        }
                                    }
                                    break;
                                case ID:
                                    if (content.length() != 0) {
                                        if (currentPost.postId != null) {
                                            currentPost.postId = currentPost.postId + content;
                                        } else {
                                            currentPost.postId = content;
                                        }
                                    }
                                    break;
                                case CHAINEID:
                                    if (content.length() != 0) {
                                        if (currentPost.postChannelId != null) {
                                            currentPost.postChannelId = currentPost.postChannelId + content;
                                        } else {
                                            currentPost.postChannelId = content;
                                        }
                                    }
                                    break;
                                case AUTHOR:
                                    if (content.length() != 0) {
                                        if (currentPost.postAuthor != null) {
                                            currentPost.postAuthor = currentPost.postAuthor + content;
                                        } else {
                                            currentPost.postAuthor = content;
                                        }
                                    }
                                    break;
                                case DATE:
                                    if (content.length() != 0) {
                                        // The fallback date is stored first, so a timestamp that
                                        // fails to parse still leaves a numeric value for sorting
                                        // and the cutoff check.
                                        currentPost.postDate = "" + (calendar.getTimeInMillis() + addTimeMs);
                                        try {
                                            // The offset is matched as literal text, so only
                                            // timestamps ending in +00:00 parse, read in UTC. Any
                                            // other form leaves the fallback value in place.
                                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+00:00", Locale.US);
                                            df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                            // Stored as a decimal string of epoch milliseconds,
                                            // the form that the comparator and the cutoff check
                                            // parse.
                                            currentPost.postDate = "" + df.parse(content).getTime();
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        // Lowered for every dated entry whether or not parsing
                                        // succeeded.
                                        addTimeMs = addTimeMs - addMs;
                                    }

                                default:
                                    break;
                            }
                        }
                    }
                    // Advances to the next event; the loop ends at END_DOCUMENT or on an
                    // exception.
                    eventType = xpp.next();
                }
            } catch (MalformedURLException e) {

                // Errors are only logged; parsing stops and the entries collected so far are still
                // passed to insertArticle.
                Log.d("kmler", "" + e.getMessage());

            } catch (IOException e) {

                Log.d("kmler", "" + e.getMessage());

            } catch (XmlPullParserException e) {

                Log.d("kmler", "" + e.getMessage());

            }

            // Stores every parsed entry, including those not published; the returned value becomes
            // the argument of onPostExecute.
            return mSQLarticle.insertArticle(pl);
        }

        @Override
        protected void onProgressUpdate(ArticleData... posts) {
            // Runs on the UI thread, so it can touch views and postsTab without locking.
            super.onProgressUpdate(posts);

            // ca is null only when no list has been built yet, in which case the first published
            // post builds the list and adapter and shows it. Later posts are only appended, and
            // sorting and notifyDataSetChanged wait for onPostExecute.
            if (ca == null) {
                ((FrameLayout) view.findViewById(R.id.frameFeed)).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.noItem)).setVisibility(View.GONE);
                // Looked up again because this path can run before any list was bound.
                recList = (RecyclerView) view.findViewById(R.id.postListView);
                recList.setHasFixedSize(true);
                if (isTablet) {
                    GridLayoutManager llm = new GridLayoutManager(activity, 2);
                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                    recList.setLayoutManager(llm);
                    // postsTab is null when the store returned no rows, so the list is created
                    // here.
                    if (postsTab == null) {
                        postsTab = new ArrayList<ArticleData>();
                    }
                    // Each publishProgress call passes one post, so only the first element is
                    // read.
                    postsTab.add(posts[0]);
                    Collections.sort(postsTab, byDate);
                    llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                } else {
                    LinearLayoutManager llm = new LinearLayoutManager(activity);
                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                    recList.setLayoutManager(llm);
                    if (postsTab == null) {
                        postsTab = new ArrayList<ArticleData>();
                    }
                    postsTab.add(posts[0]);
                    Collections.sort(postsTab, byDate);
                    llm.scrollToPositionWithOffset(((MainActivity)activity).mScrollY, 270);
                }

                // Stored in the field so later posts from this or other tasks take the append
                // branch.
                ca = new ArticleAdapter(postsTab, activity);
                recList.setAdapter(ca);

                ItemClickSupport.addTo(recList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        if (!postsTab.get(position).postTitle.equals("-1")) {
                            ((MainActivity) activity).mScrollY = position;
                            Intent intent = new Intent(activity, ArticleDetail.class);
                            // The detail screen gets the row's own channel id, as in the stored
                            // channel list.
                            intent.putExtra("channelId", postsTab.get(position).postChannelId);
                            intent.putExtra("clickedPost", position);
                            intent.putExtra("postId", postsTab.get(position).postId);
                            intent.putExtra("menuSel", selectedMenu);
                            activity.startActivity(intent);
                        }
                    }
                });
            } else {
                if (postsTab == null) {
                    postsTab = new ArrayList<ArticleData>();
                }
                // Appended without a notify, so new rows appear on screen once onPostExecute
                // re-sorts and notifies.
                postsTab.add(posts[0]);
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the UI thread after doInBackground returns, also after a caught download
            // error.
            super.onPostExecute(result);

            // One sort and one notify per finished task bring in everything appended by
            // onProgressUpdate.
            if(ca != null)
            {
                Collections.sort(postsTab, byDate);
                ca.notifyDataSetChanged();
            }

            if (feedType == "feed") {
                // In "feed" mode loading was set in onPreExecute and is hidden here whatever the
                // download result.
                loading.setVisibility(View.INVISIBLE);
                if(swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
            } else if (feedType == "last24") {
                // Completions run on the UI thread one at a time, so the counter needs no locking;
                // with 4 channels the spinner stops on the fourth finish.
                nbFinishedFeeds = nbFinishedFeeds + 1;
                if (nbFeeds == nbFinishedFeeds) {
                    if(swipeLayout.isRefreshing()) {
                        swipeLayout.setRefreshing(false);
                    }
                }
            }
        }
    }

    /**
     * Orders posts newest first by parsing postDate as milliseconds: l=2000, r=1000 gives 1000
     * compared to 2000, negative, so l comes first.
     */
    static final Comparator<ArticleData> byDate = new Comparator<ArticleData>() {
        @Override
        public int compare(ArticleData l, ArticleData r) {
            Long la = Long.parseLong(l.postDate);
            Long ra = Long.parseLong(r.postDate);
            return ra.compareTo(la);
        }
    };

    /**
     * Tags that route text into fields; LINK, IMG and VIEWS have no text case, because their
     * values come from attributes read at the start tag.
     */
    private enum RSSXMLTag {
        TITLE, DATE, LINK, ID, CHAINEID, IGNORETAG, AUTHOR, DESCRIPTION, IMG, VIEWS
    }
}
