package com.jalnerix.worldnews.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The main screen: shows one list (a list key or a channel id) through Feeds, and picks lists,
 * channels, the search and the list actions from its options menu.
 */
public class MainActivity extends AppCompatActivity {
    private static final int GROUP_LISTS = 1;
    private static final int GROUP_CHANNELS = 2;
    private static final int GROUP_SELECTIONS = 3;
    /**
     * The list keys that SaveToDB knows, in the order of R.array.lists.
     */
    private static final String[] LISTS = {"last24", "trend", "notReaded", "favoris"};

    public int mScrollY = 0;
    public String rechQuery = "";
    public String channelSelected = "last24";
    /**
     * 0 all, 1 unread only, 2 mark all read, 3 mark all unread, as SaveToDB's lists take it.
     */
    private int selectedMenu = 0;
    private List<ChaineData> channels = new ArrayList<>();
    private SharedPreferences prefs;

    /**
     * SplashScreen stores "yes" once its downloads have ended: the list is shown again with them.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener syncListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("syncFinished".equals(key) && "yes".equals(sharedPreferences.getString(key, ""))) {
                showFeeds();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        try {
            channels = new Config(this).getConfigList("3");
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(syncListener);
        showFeeds();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Read colours and favourites may have changed on the detail screen.
        showFeeds();
    }

    @Override
    protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(syncListener);
        super.onDestroy();
    }

    /**
     * Inflates a fresh feed view for the current list: Feeds only ever hides the list, never shows
     * it again.
     */
    private void showFeeds() {
        ViewGroup holder = (ViewGroup) findViewById(R.id.feedHolder);
        holder.removeAllViews();
        View view = getLayoutInflater().inflate(R.layout.feed, holder, false);
        holder.addView(view);
        try {
            new Feeds(view, this).getFeeds(channelSelected, (RecyclerView) view.findViewById(R.id.postListView), selectedMenu);
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
        // Marking all read or unread acts once; later showings list everything again.
        selectedMenu = selectedMenu > 1 ? 0 : selectedMenu;
    }

    private void showList(String key) {
        channelSelected = key;
        mScrollY = 0;
        showFeeds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        for (int i = 0; i < LISTS.length; i++) {
            menu.add(GROUP_LISTS, i, i, "");
        }
        for (int i = 0; i < channels.size(); i++) {
            menu.add(GROUP_CHANNELS, i, LISTS.length + i, "");
        }
        String[] selections = getResources().getStringArray(R.array.selections);
        for (int i = 0; i < selections.length; i++) {
            menu.add(GROUP_SELECTIONS, i, LISTS.length + channels.size() + i, selections[i]);
        }
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                rechQuery = query;
                showList("search");
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    /**
     * Titles each list and channel with its unread count each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SaveToDB mSQL = new SaveToDB(this);
        String[] titles = getResources().getStringArray(R.array.lists);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == GROUP_LISTS) {
                item.setTitle(titles[item.getItemId()] + " (" + mSQL.getNbNonLus(LISTS[item.getItemId()]) + ")");
            } else if (item.getGroupId() == GROUP_CHANNELS) {
                ChaineData channel = channels.get(item.getItemId());
                item.setTitle(channel.channelTitle + " (" + mSQL.getNbNonLus(channel.channelId) + ")");
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == GROUP_LISTS) {
            showList(LISTS[item.getItemId()]);
        } else if (item.getGroupId() == GROUP_CHANNELS) {
            showList(channels.get(item.getItemId()).channelId);
        } else if (item.getGroupId() == GROUP_SELECTIONS) {
            selectedMenu = item.getItemId();
            showFeeds();
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
