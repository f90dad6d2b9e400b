/*
 * Tests MainActivity's lists under Robolectric. Before each test, four videos aged 1, 2, 20 and 48
 * hours are stored and new2 is marked read. Only then is the activity set up, so the first list
 * already reflects that read mark. The tests pick lists and list actions from the toolbar menu.
 * They check the titles shown, the title colours, the checkboxes, the unread counts in the menu
 * and what SaveToDB records.
 */
package com.jalnerix.worldnews.tv;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.jalnerix.worldnews.tv.Videos.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/** The lists of MainActivity over stored videos, chosen from its menu. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Kept so that comeBack can drive the activity through onRestart.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private SaveToDB db;

    @Before
    public void storeAndOpen() {
        store(RuntimeEnvironment.getApplication(),
                video("new1", BBC, "Storm hits coast", HOUR, 50),
                video("new2", ENGLISH, "Election results", 2 * HOUR, 900),
                video("day", BBC, "Market report", 20 * HOUR, 5000),
                video("old", DW, "Old interview", 48 * HOUR, 10));
        db = new SaveToDB(RuntimeEnvironment.getApplication());
        // Marked before setup, so the first list already shows new2 greyed and the counts leave it
        // out.
        db.setLus("new2");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Back from a detail screen. */
    private void comeBack() {
        // restart calls onRestart, which builds the list again from the database.
        controller.pause().stop().restart().resume();
    }

    private void choose(String title) {
        // Calls the handler directly with the item whose title matches, as a tap on that item
        // would.
        main.onOptionsItemSelected(menuItem(main, R.id.toolbar, title));
    }

    private RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.postListView);
    }

    @Test
    public void last24ListsTheDayNewestFirstWithReadTitlesGreyed() {
        // Last 24 keeps the three videos under 24 hours, newest first (1, 2, 20 hours). "old" is
        // 48 hours and is left out.
        assertEquals(asList("Storm hits coast", "Election results", "Market report"), titles(list()));
        TextView unread = (TextView) list().getChildAt(0).findViewById(R.id.postTitleLabel);
        TextView read = (TextView) list().getChildAt(1).findViewById(R.id.postTitleLabel);
        assertEquals(ContextCompat.getColor(main, R.color.textcolor), unread.getCurrentTextColor());
        // Row 1 is new2, marked read in setup, so its title uses the read colour.
        assertEquals(ContextCompat.getColor(main, R.color.textlus), read.getCurrentTextColor());
    }

    @Test
    public void startUpSyncEndingShowsTheListAgain() {
        // The late video shows only because storing syncFinished as "yes" makes MainActivity's
        // listener build the list again. At half an hour old it heads the list.
        store(main, video("late", DW, "Late arrival", HOUR / 2, 1));
        setting(main, "syncFinished", "yes");
        assertEquals("Late arrival", titles(list()).get(0));
    }

    @Test
    public void trendListsTwelveHoursMostViewedFirst() {
        choose("Trending");
        // Only new1 (50 views) and new2 (900 views) are under 12 hours, and most viewed first puts
        // new2 on top. Read videos are not excluded.
        assertEquals(asList("Election results", "Storm hits coast"), titles(list()));
    }

    @Test
    public void unreadListsEveryUnreadVideoNewestFirst() {
        choose("Unread");
        // Every unread video of any age, newest first; new2 is read and drops out.
        assertEquals(asList("Storm hits coast", "Market report", "Old interview"), titles(list()));
    }

    @Test
    public void favouritesShowTheNoItemTextUntilOneIsChosen() {
        choose("Favourites");
        // With no favourite stored, the noItem text shows in place of the list frame.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noItem).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.frameFeed).getVisibility());
        db.AddFav("old", true);
        // Choosing again builds the list again, and it now holds the favourite.
        choose("Favourites");
        assertEquals(asList("Old interview"), titles(list()));
    }

    @Test
    public void searchListsTheTitlesHoldingTheText() {
        SearchView search = (SearchView) menuItem(main, R.id.toolbar, "Search").getActionView();
        // Submitting stores the query in rechQuery and shows the search list. Only one title
        // contains "report".
        search.setQuery("report", true);
        assertEquals("report", main.rechQuery);
        assertEquals(asList("Market report"), titles(list()));
    }

    @Test
    public void listActionsFilterOrMarkTheWholeListOnce() {
        // Selection 1 keeps the current Last 24 list but shows unread rows only, so new2 drops
        // out.
        choose("Show unread only");
        assertEquals(asList("Storm hits coast", "Market report"), titles(list()));
        // Marking all read touches only the videos of the list shown. "old" is outside Last 24 and
        // stays unread. The same showing still lists all three rows.
        choose("Mark all as read");
        assertTrue(db.isLus("new1") && db.isLus("day"));
        assertFalse("outside the list", db.isLus("old"));
        assertEquals(3, titles(list()).size());
        // Unmarks the BBC videos directly. If the restart repeated "mark all read", new1 would be
        // read again.
        db.setAllLu(0, BBC);
        comeBack();
        assertFalse("marking acts once", db.isLus("new1"));
        // This clears the read mark that new2 got before the activity started.
        choose("Mark all as unread");
        assertFalse(db.isLus("new2"));
    }

    @Test
    public void menuCountsTheUnreadVideosOfEachListAndChannel() {
        // Last 24 counts new1 and day, since new2 is read. Trending counts new1 only. Unread
        // counts 3 and Favourites 0. BBC counts new1 and day, and the ENGLISH channel counts 0
        // because new2 is read.
        assertEquals("Last 24 hours (2)", menuItem(main, R.id.toolbar, "Last 24").getTitle());
        assertEquals("Trending (1)", menuItem(main, R.id.toolbar, "Trending").getTitle());
        assertEquals("Unread (3)", menuItem(main, R.id.toolbar, "Unread").getTitle());
        assertEquals("Favourites (0)", menuItem(main, R.id.toolbar, "Favourites").getTitle());
        assertEquals("BBC News (2)", menuItem(main, R.id.toolbar, "BBC").getTitle());
        assertEquals("Al Jazeera English (0)", menuItem(main, R.id.toolbar, "Al Jazeera English").getTitle());
    }

    @Test
    public void cardCheckboxStoresTheFavouriteAndComingBackShowsTheCurrentState() {
        titles(list());
        // Row 0 is new1, and checking its box stores the favourite at once.
        list().getChildAt(0).findViewById(R.id.addFav).performClick();
        assertTrue(db.inFav("new1"));
        // Read and favourite on the detail screen.
        db.setLus("day");
        db.AddFav("day", true);
        // The rows are built again, so day's read mark and favourite, made outside the list, now
        // show. Rows 0 to 2 are new1, new2 and day.
        comeBack();
        titles(list());
        assertTrue(((CheckBox) list().getChildAt(0).findViewById(R.id.addFav)).isChecked());
        assertFalse(((CheckBox) list().getChildAt(1).findViewById(R.id.addFav)).isChecked());
        assertTrue(((CheckBox) list().getChildAt(2).findViewById(R.id.addFav)).isChecked());
        TextView read = (TextView) list().getChildAt(2).findViewById(R.id.postTitleLabel);
        assertEquals(ContextCompat.getColor(main, R.color.textlus), read.getCurrentTextColor());
    }
}
