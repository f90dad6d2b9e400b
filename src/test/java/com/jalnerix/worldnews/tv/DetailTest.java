package com.jalnerix.worldnews.tv;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.jalnerix.worldnews.tv.Videos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The detail pager, opened from a list card or from a deep link. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /**
     * A separate SaveToDB on the same application, used to read back what the screens stored.
     */
    private SaveToDB db;

    @Before
    public void store() {
        Videos.store(RuntimeEnvironment.getApplication(),
                video("v1", BBC, "Storm hits coast", HOUR, 50),
                video("v2", BBC, "Market report", 3 * HOUR, 70),
                video("v3", ENGLISH, "Election results", 2 * HOUR, 900));
        db = new SaveToDB(RuntimeEnvironment.getApplication());
    }

    private static View page(ArticleDetail detail, int position) {
        // Each pager page is a fragment tagged "android:switcher:" plus the pager id and the
        // position. Looking up that tag finds the page's view at a given position.
        return detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void cardOpensThePagerThatMarksReadTogglesFavouriteSharesAndPlays() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.postListView);
        // The default list is newest first: v1 (1 hour), v3 (2 hours), v2 (3 hours). Row 1 is
        // therefore v3.
        titles(list);
        list.getChildAt(1).performClick();
        Intent tapped = shadowOf(main).getNextStartedActivity();
        ArticleDetail detail = Robolectric.buildActivity(ArticleDetail.class, tapped).setup().get();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.container);
        // The pager opens at the tapped card's place in the same order, so page 1 is v3.
        assertEquals(1, pager.getCurrentItem());
        View page = page(detail, 1);
        assertEquals("Election results", text(page, R.id.titrePost));
        // "2 hr. ago" comes from v3's age of 2 * HOUR.
        assertEquals("Author " + ENGLISH + " / 2 hr. ago", text(page, R.id.chainePost));
        assertEquals("About Election results", text(page, R.id.DescriptionPost));
        // Showing a page marks its video read. v2 is on a page not yet shown, so it is still
        // unread.
        assertTrue(db.isLus("v3"));
        assertFalse(db.isLus("v2"));

        // Moving to page 2 shows v2 and marks it read. The favourite and share items below act on
        // this current page.
        pager.setCurrentItem(2);
        assertTrue(db.isLus("v2"));
        // Selecting the same item twice toggles the favourite on, then off.
        detail.onOptionsItemSelected(menuItem(detail, R.id.toolbardetail, "Favourite"));
        assertTrue(db.inFav("v2"));
        detail.onOptionsItemSelected(menuItem(detail, R.id.toolbardetail, "Favourite"));
        assertFalse(db.inFav("v2"));

        detail.onOptionsItemSelected(menuItem(detail, R.id.toolbardetail, "Share"));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // Share goes through a chooser, and the send intent itself sits in the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Market report : https://www.youtube.com/watch?v=v2", share.getStringExtra(Intent.EXTRA_TEXT));

        page(detail, 2).findViewById(R.id.playicon).performClick();
        assertEquals("vnd.youtube://v2", shadowOf(detail).getNextStartedActivity().getDataString());
        // Without the YouTube app the web link opens.
        Uri web = Uri.parse("https://www.youtube.com/watch?v=v2");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // With checkActivities on, starting an intent that no registered activity resolves fails.
        // vnd.youtube has no resolver, so the second tap falls back to the web link, which the
        // browser entry added above resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page(detail, 2).findViewById(R.id.playicon).performClick();
        assertEquals(web, shadowOf(detail).getNextStartedActivity().getData());
    }

    @Test
    public void deepLinkOpensTheChannelPagerAtTheVideoOrSaysNotFound() {
        // The link names a channel and a video. BBC's stored videos, newest first, are v1 (1 hour)
        // and v2 (3 hours), so v2 is expected at page 1.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("worldnewstv://video/" + BBC + "/v2"));
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(ArticleDetail.class.getName(), handler.activityInfo.name);
        ArticleDetail detail = Robolectric.buildActivity(ArticleDetail.class, link).setup().get();
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.container)).getCurrentItem());
        assertEquals("Market report", text(page(detail, 1), R.id.titrePost));

        // An id that is not stored opens no page; a "Not found" toast is shown instead.
        Robolectric.buildActivity(ArticleDetail.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("worldnewstv://video/" + BBC + "/gone"))).setup();
        assertEquals("Not found", ShadowToast.getTextOfLatestToast());
    }
}
