/*
 * Tests every download path under Robolectric: SplashScreen at start-up, NotificationService
 * started directly or by the boot broadcast, and Feeds on pull to refresh or on choosing a
 * channel. Before each test, a FeedHost serving files from a temporary folder is started and its
 * URL is stored as feedsUrl. Every download then reads the feed files the test wrote, and a
 * channel with no file fails. Results are read back from SaveToDB, the alarm manager,
 * notifications, wake locks and the syncFinished preference. brokenChannels and the nested
 * subclasses let one test swap the channel list resource for an empty or an unreadable one.
 */
package com.jalnerix.worldnews.tv;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import feedhost.FeedHost;

import static com.jalnerix.worldnews.tv.Videos.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The downloads at start-up, in the background and on pull to refresh, through the feed host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * JUnit makes and deletes this folder around each test, so feed files never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder feeds = new TemporaryFolder();
    private FeedHost host;
    private Application app;
    private SaveToDB db;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Serves the files in the temporary folder; stopHost stops it after each test.
        host = new FeedHost(feeds.getRoot(), 0);
        setting(app, "feedsUrl", host.feedsUrl());
        db = new SaveToDB(app);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * A pull on the list, as a finger drags it down. SwipeRefreshLayout tells its listener at the end
     * of its spinner animation, which Robolectric does not run: the test tells it then.
     */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // All events share one timestamp, and only y changes, from 10 down to 1500 in steps of 20.
        // The drag goes far enough that the release leaves the layout refreshing, which the assert
        // checks.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 1500; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1500, 0));
        assertTrue(swipe.isRefreshing());
        // The listener has no getter, so it is read by reflection from the private mListener
        // field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** null: the screens and the service below read R.xml.feeds as bundled; else as an empty file, or a broken one. */
    static Boolean brokenChannels;

    /**
     * Returns the real resources while brokenChannels is null. Otherwise only R.xml.feeds is
     * served by the proxy parser, and every other XML id still comes from the real resources.
     */
    static Resources channels(Resources real) {
        if (brokenChannels == null) return real;
        final XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(SyncTest.class.getClassLoader(),
                new Class<?>[]{XmlResourceParser.class}, (proxy, method, args) -> {
                    // true: every parser call throws, as a malformed file would.
                    if (brokenChannels) throw new XmlPullParserException("broken");
                    // false: each int-returning call, such as next or getEventType, gives
                    // END_DOCUMENT, so the file reads as having no channels; other calls return
                    // null.
                    return method.getReturnType() == int.class ? XmlPullParser.END_DOCUMENT : null;
                });
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public XmlResourceParser getXml(int id) {
                return id == R.xml.feeds ? parser : super.getXml(id);
            }
        };
    }

    /**
     * These three subclasses send getResources through channels, so each component reads the
     * swapped list. Only the empty-or-unreadable test builds them.
     */
    public static class Splash extends SplashScreen {
        @Override
        public Resources getResources() {
            return channels(super.getResources());
        }
    }

    public static class Service extends NotificationService {
        @Override
        public Resources getResources() {
            return channels(super.getResources());
        }
    }

    public static class Main extends MainActivity {
        @Override
        public Resources getResources() {
            return channels(super.getResources());
        }
    }

    @Test
    public void splashDownloadsEveryChannelStoresTheNewVideosCleansAndOpensMain() throws Exception {
        // Three videos are 72 hours old (read, unread, and read favourite). "known" is one that
        // the ENGLISH feed repeats under a new title.
        store(app, video("oldRead", BBC, "Old read", 72 * HOUR, 1), video("oldUnread", BBC, "Old unread", 72 * HOUR, 1),
                video("oldFav", BBC, "Old favourite", 72 * HOUR, 1), video("known", ENGLISH, "Known title", HOUR, 1));
        db.setLus("oldRead");
        db.setLus("oldFav");
        db.AddFav("oldFav", true);
        // The alarm interval is in minutes. With cleanLu at 2, oldRead (72 hours, read) is removed
        // while the unread one and the favourite stay.
        setting(app, "syncInterv", "30");
        setting(app, "cleanLu", "2");
        // Besides a1, the ARABIC feed carries horo and stale (72 hours); the assertions expect
        // neither to be stored.
        feed(feeds.getRoot(), ARABIC, video("a1", ARABIC, "Arabic news", HOUR, 5),
                video("horo", ARABIC, "زهرك اليوم الثلاثاء", HOUR, 5), video("stale", ARABIC, "Stale", 72 * HOUR, 5));
        // "known" is already stored, so the download keeps "Known title" and not "Renamed".
        feed(feeds.getRoot(), ENGLISH, video("e1", ENGLISH, "English news", HOUR, 5), video("known", ENGLISH, "Renamed", HOUR, 1));
        feed(feeds.getRoot(), BBC, video("b1", BBC, "BBC news", HOUR, 5));
        feed(feeds.getRoot(), FRANCE, video("f1", FRANCE, "France news", HOUR, 5));
        // DW has no feed file: its download fails.
        final List<String> syncFinished = new ArrayList<>();
        // Records every value written to syncFinished, in order.
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if ("syncFinished".equals(key)) syncFinished.add(prefs.getString(key, ""));
            }
        };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.registerOnSharedPreferenceChangeListener(listener);

        final ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // 30 minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(30 * 60 * 1000L, alarm.interval);
        assertEquals(NotificationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // MainActivity is started before the downloads end; the splash finishes only later.
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> splash.get().isFinishing());
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        // "no" is written when the downloads start and "yes" once all of them have ended, DW's
        // failure included.
        assertEquals(asList("no", "yes"), syncFinished);
        for (String id : asList("a1", "e1", "b1", "f1", "oldUnread", "oldFav", "known")) assertTrue(id, db.alreadyExist(id));
        for (String id : asList("horo", "stale", "oldRead")) assertFalse(id, db.alreadyExist(id));
        assertEquals("Known title", db.getTitle("known"));
        assertEquals(0, db.getNbNewAll());
    }

    @Test
    public void splashWithNoIntervalSetsNoAlarmAndClosesWhenEveryDownloadFailed() throws Exception {
        // Interval 0 sets no alarm. No feed file exists, so every download fails, yet the splash
        // still ends and writes "yes".
        setting(app, "syncInterv", "0");
        final ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        waitFor(() -> splash.get().isFinishing());
        assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(app).getString("syncFinished", ""));
    }

    @Test
    public void pullToRefreshOnLast24AddsTheNewVideosOfEveryChannel() throws Exception {
        // s1 is both stored and in the BBC feed, and it must show only once.
        store(app, video("s1", BBC, "Stored", 3 * HOUR, 1));
        feed(feeds.getRoot(), BBC, video("s1", BBC, "Stored", 3 * HOUR, 1), video("n1", BBC, "Fresh BBC", HOUR, 1));
        feed(feeds.getRoot(), ARABIC, video("n2", ARABIC, "Fresh Arabic", 2 * HOUR, 1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        // Pulling on Last 24 downloads every channel. Newest first: Fresh BBC (1 hour), Fresh
        // Arabic (2 hours), Stored (3 hours).
        assertEquals(asList("Fresh BBC", "Fresh Arabic", "Stored"), titles((RecyclerView) main.findViewById(R.id.postListView)));
        assertTrue(db.alreadyExist("n2"));
    }

    @Test
    public void channelShowsItsStoredVideosThenItsDownloadAndPullsAgain() throws Exception {
        store(app, video("s1", BBC, "Stored", 3 * HOUR, 1), video("x", DW, "Other channel", HOUR, 1));
        feed(feeds.getRoot(), BBC, video("s1", BBC, "Stored", 3 * HOUR, 1), video("n1", BBC, "Fresh", 2 * HOUR, 1));
        feed(feeds.getRoot(), FRANCE, video("f1", FRANCE, "First", HOUR, 1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // FRANCE 24 has nothing stored, so its list frame shows only once the download has filled
        // it.
        main.onOptionsItemSelected(menuItem(main, R.id.toolbar, "FRANCE 24"));
        // Looked up after each choice, because each choice inflates a new feed view with its own
        // progress bar.
        final View first = main.findViewById(R.id.ProgressBar);
        waitFor(() -> first.getVisibility() == View.INVISIBLE);
        assertEquals("nothing stored: the download fills the list", View.VISIBLE, main.findViewById(R.id.frameFeed).getVisibility());
        assertEquals(asList("First"), titles((RecyclerView) main.findViewById(R.id.postListView)));

        main.onOptionsItemSelected(menuItem(main, R.id.toolbar, "BBC News"));
        // The stored video shows at once while the progress bar marks the download still running;
        // DW's x stays out.
        assertEquals(asList("Stored"), titles((RecyclerView) main.findViewById(R.id.postListView)));
        final View loading = main.findViewById(R.id.ProgressBar);
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> loading.getVisibility() == View.INVISIBLE);
        assertEquals(asList("Fresh", "Stored"), titles((RecyclerView) main.findViewById(R.id.postListView)));

        // The BBC feed now holds only n2, and the pull adds it above the two stored videos.
        feed(feeds.getRoot(), BBC, video("n2", BBC, "Fresher", HOUR, 1));
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.postListView);
        assertEquals(asList("Fresher", "Fresh", "Stored"), titles(list));
        list.getChildAt(0).performClick();
        assertEquals("n2", shadowOf(main).getNextStartedActivity().getStringExtra("postId"));
        // After the pull built the list again, one tap starts exactly one activity.
        assertNull("a tap acts once", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void backgroundSyncStoresEveryChannelAndNotifiesTheFourNewest() throws Exception {
        // Five videos over four channels, a5 the oldest at 5 hours; DW has no file.
        feed(feeds.getRoot(), ARABIC, video("a1", ARABIC, "First", HOUR, 1), video("a5", ARABIC, "Fifth", 5 * HOUR, 1));
        feed(feeds.getRoot(), ENGLISH, video("e2", ENGLISH, "Second", 2 * HOUR, 1));
        feed(feeds.getRoot(), BBC, video("b3", BBC, "Third", 3 * HOUR, 1));
        feed(feeds.getRoot(), FRANCE, video("f4", FRANCE, "Fourth", 4 * HOUR, 1));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        // The text counts all five new videos. The lines name only the four newest, so a5 is
        // stored but not listed.
        assertEquals("5 new item(s)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(asList("First", "Second", "Third", "Fourth"), asList(lines[0].toString(), lines[1].toString(), lines[2].toString(), lines[3].toString()));
        assertEquals(4, lines.length);
        // Tapping the notification opens SplashScreen.
        assertEquals(SplashScreen.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The time of this notification; the boot test compares it with the interval.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("lastNotif", 0) > 0);
        assertTrue(db.alreadyExist("a5"));
    }

    @Test
    public void backgroundSyncDownloadsOnlyWithSyncAutoAndNotifiesOnlyWithSyncNotif() throws Exception {
        feed(feeds.getRoot(), BBC, video("b1", BBC, "News", HOUR, 1));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("syncAuto", false).commit();
        ServiceController<NotificationService> off = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // With syncAuto off, the service stops itself before any download.
        assertTrue("stopped, so its wake lock goes", shadowOf(off.get()).isStoppedBySelf());
        // Waits a second to show that nothing is stored later either.
        final long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(db.alreadyExist("b1"));

        // syncAuto on and syncNotif off: b1 is stored, no notification is posted, and lastNotif
        // stays 0.
        prefs.edit().putBoolean("syncAuto", true).putBoolean("syncNotif", false).commit();
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 2);
        waitFor(() -> db.alreadyExist("b1"));
        final long after = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > after);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, prefs.getLong("lastNotif", 0));
    }

    @Test
    public void backgroundSyncStopsAndReleasesItsWakeLocksOnlyOnceEveryDownloadHasEnded() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        // Two start commands close together, as two alarms would give; each takes a wake lock.
        service.get().onStartCommand(null, 0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.get().onStartCommand(null, 0, 2); // the alarm again, while the first downloads run
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        for (int ended = 0; ended < 10; ended++) { // five channels, twice: each download ends on the main thread
            // Ten ends must pass before the service stops: stopping after the first five would cut
            // short the second batch still running.
            assertFalse("stopped after " + ended + " downloads", shadowOf(service.get()).isStoppedBySelf());
            // Downloads end on other threads and post to the main looper. The loop waits for one
            // posted task and runs just that one, within 30 seconds.
            while (main.isIdle()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
            main.runOneTask();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service releases both wake locks: the first and the latest.
        service.destroy();
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void anEmptyOrUnreadableChannelListEndsEverySync() throws Exception {
        // false gives an empty channel list. The splash has nothing to download, so it starts
        // MainActivity and finishes at once.
        brokenChannels = false;
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        for (boolean broken : new boolean[]{false, true}) {
            brokenChannels = broken;
            // With the empty list and then the unreadable one, the service stops itself at once
            // each time.
            assertTrue(shadowOf(Robolectric.buildService(Service.class).create().startCommand(0, 1).get()).isStoppedBySelf());
        }

        // null while Main is set up, so its list builds from the real channels. The unreadable
        // list is set only for the pull.
        brokenChannels = null;
        store(app, video("s1", BBC, "Stored", HOUR, 1));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
        brokenChannels = true;
        pull(swipe);
        // Refreshing is already off right after the pull: the unreadable list ended it with no
        // download.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void bootSetsTheAlarmAndSyncsOnlyOnlineOnceTheIntervalHasPassed() {
        // 60 minutes in milliseconds is 3,600,000. Each boot broadcast sets the alarm, and the
        // service starts only under the conditions the steps below check.
        setting(app, "syncInterv", "60");
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        app.sendBroadcast(boot);
        idleMainLooper();
        assertEquals(60 * 60 * 1000L, alarms().getNextScheduledAlarm().interval);
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // 30 minutes ago is under the 60-minute interval, so the service is not started.
        prefs.edit().putLong("lastNotif", System.currentTimeMillis() - 30 * 60 * 1000L).commit();
        app.sendBroadcast(boot);
        idleMainLooper();
        assertNull("too soon", shadowOf(app).getNextStartedService());

        // 2 hours ago is past the interval, so the service starts.
        prefs.edit().putLong("lastNotif", System.currentTimeMillis() - 2 * HOUR).commit();
        app.sendBroadcast(boot);
        idleMainLooper();
        assertNotNull(shadowOf(app).getNextStartedService());

        // With no active network the service does not start, even though the interval has passed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(boot);
        idleMainLooper();
        assertNull("offline", shadowOf(app).getNextStartedService());
    }

    @Test
    public void everyDownloadStoresThePublishedInstantWhateverTheDeviceZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // With a default zone other than UTC, a date read as local time would shift by the zone
        // offset and break the comparison below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh"));
        try {
            ArticleData splash = video("s", BBC, "Splash", 3 * HOUR, 1), service = video("n", BBC, "Service", 2 * HOUR, 1),
                    channel = video("c", BBC, "Channel", HOUR, 1);
            feed(feeds.getRoot(), BBC, splash);
            final ActivityController<SplashScreen> screen = Robolectric.buildActivity(SplashScreen.class).setup();
            waitFor(() -> screen.get().isFinishing());
            feed(feeds.getRoot(), BBC, service);
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
            Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
            waitFor(() -> db.alreadyExist("n"));
            feed(feeds.getRoot(), BBC, channel);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.onOptionsItemSelected(menuItem(main, R.id.toolbar, "BBC News"));
            waitFor(() -> db.alreadyExist("c"));
            List<String> published = new ArrayList<>(), stored = new ArrayList<>();
            // Stored dates keep whole seconds, so the expected value drops the milliseconds: for
            // example 12,345 / 1000 * 1000 = 12,000.
            for (ArticleData v : asList(channel, service, splash)) published.add(v.postId + " " + Long.parseLong(v.postDate) / 1000 * 1000);
            // The channel's videos come back newest first: c (1 hour), n (2 hours), s (3 hours),
            // the same order built above.
            for (ArticleData v : db.getArticles(BBC, 0)) stored.add(v.postId + " " + v.postDate);
            assertEquals(published, stored);
        } finally {
            // Restores the zone so later tests run in the original one.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void insertArticleLeavesOutKnownHoroscopeUndatedAndTooOldVideos() {
        store(app, video("known", BBC, "Known title", HOUR, 1));
        setting(app, "cleanLu", "7");
        setting(app, "cleanNonLu", "3");
        ArticleData undated = video("undated", BBC, "Undated", HOUR, 1);
        undated.postDate = "today";
        // With cleanLu 7 and cleanNonLu 3, fourDays (96 hours) is refused and twoDays (48 hours)
        // kept. known keeps its stored title. horo and the undated video, whose date "today" is
        // not a number, are left out.
        store(app, video("known", BBC, "Renamed", HOUR, 1), video("horo", BBC, "زهرك اليوم", HOUR, 1), undated,
                video("twoDays", BBC, "Two days", 48 * HOUR, 1), video("fourDays", BBC, "Four days", 96 * HOUR, 1),
                video("fresh", BBC, "Fresh", HOUR, 1));
        assertEquals("Known title", db.getTitle("known"));
        for (String id : asList("twoDays", "fresh")) assertTrue(id, db.alreadyExist(id));
        for (String id : asList("horo", "undated", "fourDays")) assertFalse(id, db.alreadyExist(id));

        // 0 turns the age limits off, so the same 96-hour video is now stored.
        setting(app, "cleanLu", "0");
        setting(app, "cleanNonLu", "0");
        store(app, video("fourDays", BBC, "Four days", 96 * HOUR, 1));
        assertTrue("kept when no clean-up is set", db.alreadyExist("fourDays"));
    }
}
