/*
 * Opens SettingsActivity through the intent that MainActivity's Settings item starts, then clicks
 * its preference rows by position. It picks entries in the dialogs that open and checks the values
 * read back from the default SharedPreferences. Row positions and entry positions are fixed by the
 * preferences resource, so reordering it changes what each click sets.
 */
package com.jalnerix.worldnews.tv;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.jalnerix.worldnews.tv.Videos.menuItem;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The settings screen, opened from the main menu, stores what the code reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** A choice closes the dialog through its window, which Robolectric does not attach. */
    private static void close() {
        // idleMainLooper then runs the callbacks the dismissal queued, before the next row is
        // clicked.
        ShadowDialog.getLatestDialog().dismiss();
        idleMainLooper();
    }

    @Test
    public void chosenValuesAreStoredUnderTheKeysTheCodeReads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(menuItem(main, R.id.toolbar, "Settings"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListView rows = settings.getListView();
        // Rows: syncInterv, syncAuto, syncNotif, cleanLu, cleanNonLu.
        screen.onItemClick(rows, null, 0, 0);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second syncInterv entry, read back below as "60".
        choices.performItemClick(null, 1, 1);
        close();
        // Row 2 is the syncNotif checkbox: one click flips it, and it then reads false.
        screen.onItemClick(rows, null, 2, 2);
        // Row 4 opens the cleanNonLu list, and its fourth entry is read back as "7".
        screen.onItemClick(rows, null, 4, 4);
        choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 3, 3);
        close();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("60", prefs.getString("syncInterv", null));
        assertFalse(prefs.getBoolean("syncNotif", true));
        assertEquals("7", prefs.getString("cleanNonLu", null));
        // Row 3 (cleanLu) was never clicked: its "0" is what the settings screen stored by itself.
        assertEquals("0", prefs.getString("cleanLu", null));
    }
}
