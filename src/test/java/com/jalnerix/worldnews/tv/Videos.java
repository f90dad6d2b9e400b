/*
 * Builds test fixtures for the news app: ArticleData videos with a chosen age and view count,
 * which can be saved through SaveToDB or written as per-channel Atom XML files that a loopback
 * feed server hands back by channel id. Other helpers set string preferences, drive Robolectric's
 * main looper either until a condition holds or before reading the toolbar menu, and lay out a
 * RecyclerView to read its card titles. Videos from video() serve both store() and feed(), so a
 * test can put the same items in the database and in a feed.
 */
package com.jalnerix.worldnews.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: stored videos, feed files for the feed host stand-in, and waiting on AsyncTasks. */
class Videos {
    static final String ARABIC = "UCfiwzLy-8yKzIbsmZTzxDgw"; // type 0
    static final String ENGLISH = "UCNye-wNBqNL5ZzHSJj3l8Bg";
    static final String BBC = "UC16niRr50-MSBwiO3YDb3RA";
    static final String FRANCE = "UCQfwfsi5VrQ8yKZ-UWmAEFg";
    static final String DW = "UCknLrEdhRCp1aegoMqRaCZg";
    static final long HOUR = 3600000L;

    /**
     * Fills every field as a string; postDate is the epoch millis of now minus ageMs, so
     * video("a", BBC, "T", 2 * HOUR, 10) dates the item two hours back and sets postView to "10".
     */
    static ArticleData video(String id, String channel, String title, long ageMs, int views) {
        ArticleData a = new ArticleData();
        a.postId = id;
        a.postChannelId = channel;
        a.postTitle = title;
        a.postAuthor = "Author " + channel;
        a.postDescription = "About " + title;
        a.postThumbUrl = "file:///nonexistent/" + id + "/hqdefault.jpg"; // never fetched from a network
        a.postLink = "https://www.youtube.com/v/" + id;
        a.postView = "" + views;
        a.postDate = "" + (System.currentTimeMillis() - ageMs);
        return a;
    }

    /**
     * Copies the varargs into an ArrayList because insertArticle takes a list; with no videos it
     * gets an empty list.
     */
    static void store(Context ctx, ArticleData... videos) {
        new SaveToDB(ctx).insertArticle(new ArrayList<>(Arrays.asList(videos)));
    }

    /** Writes CHANNEL.xml in the shape of the site's Atom feed. */
    static void feed(File dir, String channel, ArticleData... videos) throws Exception {
        // The offset is literal text, so the zone is pinned to UTC to keep the written time true
        // to that +00:00 suffix.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+00:00", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">\n"
                + "<yt:channelId>" + channel + "</yt:channelId><title>Channel</title><author><name>Channel</name></author>"
                + "<published>2020-01-01T00:00:00+00:00</published>\n");
        for (ArticleData v : videos) {
            // Each video's postDate must parse as a long, as video() makes it, or Long.parseLong
            // throws while the entry is built.
            xml.append("<entry><id>yt:video:").append(v.postId).append("</id><yt:videoId>").append(v.postId)
                    .append("</yt:videoId><yt:channelId>").append(channel).append("</yt:channelId><title>").append(v.postTitle)
                    .append("</title><author><name>").append(v.postAuthor).append("</name></author><published>")
                    .append(iso.format(new Date(Long.parseLong(v.postDate)))).append("</published><media:group><media:title>")
                    .append(v.postTitle).append("</media:title><media:content url=\"").append(v.postLink)
                    .append("\" type=\"application/x-shockwave-flash\"/><media:thumbnail url=\"").append(v.postThumbUrl)
                    .append("\"/><media:description>").append(v.postDescription).append("</media:description><media:community>")
                    .append("<media:statistics views=\"").append(v.postView).append("\"/></media:community></media:group></entry>\n");
        }
        // The file is named after the channel id so a request for that channel_id finds it; an
        // existing file for the channel is overwritten.
        Files.write(new File(dir, channel + ".xml").toPath(), xml.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    static void setting(Context ctx, String key, String value) {
        // commit writes synchronously, so the value is stored before the code under test reads it.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
    }

    /** Idles the main looper (where onPostExecute runs) until done holds. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs tasks posted to the main looper, such as onPostExecute, before each check of
            // the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            // After 30 seconds the test fails instead of looping forever; the 20 ms sleep gives
            // background threads time to progress between checks.
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** The options menu item whose title starts with the given text, as the toolbar holds it. */
    static MenuItem menuItem(Activity activity, int toolbar, String title) {
        // Idles first so pending menu inflation or invalidation has reached the toolbar before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first match by prefix, so a short title may pick an earlier item whose
            // title begins the same way.
            if (menu.getItem(i).getTitle().toString().startsWith(title)) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The titles of the list's rows, as the cards show them. */
    static List<String> titles(RecyclerView list) {
        // The 100000-pixel height lets the list lay out every row as a child, since a RecyclerView
        // only creates views for the space it has.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.postTitleLabel)).getText().toString());
        }
        return out;
    }
}
