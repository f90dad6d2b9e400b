/*
 * Shows a swipeable pager of article detail pages, one fragment per ArticleData, and keeps the
 * read, favourite and analytics state in step with the page in view. onCreate picks the list
 * either from a deep-link URI or from intent extras, fills postsTab from SaveToDB for the chosen
 * channel, sorts it and hands it to setPager with the starting index. As pages change, postId
 * moves with them and the options menu is rebuilt, so the favourite icon and share text follow the
 * current article. Pages titled "-1" hide both actions. Tapping the play icon in a page loads an
 * interstitial that onRestart shows when the user comes back.
 */
package com.jalnerix.worldnews.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArticleDetail extends AppCompatActivity {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the articles. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Articles behind the pager, in page order; filled once in onCreate and shared with the pager
     * adapter and the page listener.
     */
    public ArrayList<ArticleData> postsTab = new ArrayList<ArticleData>();
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private SaveToDB mSQLarticle;
    /**
     * Id of the article in view; the favourite and share handlers read it, and each page change
     * except onto an ad page replaces it.
     */
    private String postId;
    private Tracker mTracker;
    /**
     * Favourite state of postId, read when the menu is built and flipped on each favourite tap.
     */
    private boolean favourite;
    InterstitialAd mInterstitialAd;
    long timetowait ;
    long timetoshowad ;
    SharedPreferences prefs;
    private Toolbar toolbar;
    private String channelId;
    /**
     * True while the selected page is a "-1" ad page; onPrepareOptionsMenu uses it to hide share
     * and favourite.
     */
    private  boolean isAdsPage = false;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();


    }
    @Override
    protected void onRestart() {
        super.onRestart();

        // The interstitial is only requested when a page's play icon is tapped, so it is shown
        // when this activity returns to the front after that, provided it finished loading.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);
        // Tablets are locked to landscape and phones to portrait below.
        Boolean tabletSize = getResources().getBoolean(R.bool.isTablet);

        AdView mAdView = (AdView) findViewById(R.id.adViewDetail);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");



        if (tabletSize) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = (Toolbar) findViewById(R.id.toolbardetail);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        String searchTxt;
        int selection = 0 ;
        int clickedPost = 0;

        Intent mIntent = getIntent();
        Uri data = getIntent().getData();

        // Default channel, kept when the opening URI has fewer than two path segments.
        channelId = "last24";

        mSQLarticle = new SaveToDB(this);

        if (data != null) {

            // The URI needs at least two path segments, channel then post. For example,
            // ".../news/abc123" gives channelId "news" and postId "abc123". With fewer, postId
            // stays null and the link is not found.
            List<String> params = data.getPathSegments();
            if (params.size() > 1) {
                channelId = params.get(0); // channel
                postId = params.get(1); // post
            }
        }
        // A URI whose post alreadyExist does not find only shows a toast; no pager, list or
        // tracker is set up in that case.
        if(data != null && !mSQLarticle.alreadyExist(postId)){
            Toast.makeText(this, "Not found",  Toast.LENGTH_LONG).show();
        }else {
            if (data != null && mSQLarticle.alreadyExist(postId)) {

                // From a link the list always opens with selection 0, and the starting page is the
                // post's position in its channel as SaveToDB reports it.
                clickedPost = mSQLarticle.getPostPosition(channelId, postId);
                selection = 0;

            } else {
                // Otherwise everything comes from the launching intent; a missing clickedPost or
                // menuSel extra defaults to 0.
                channelId = mIntent.getStringExtra("channelId");
                postId = mIntent.getStringExtra("postId");
                clickedPost = mIntent.getIntExtra("clickedPost", 0);
                selection = mIntent.getIntExtra("menuSel", 0);
            }
            switch (channelId) {
                case "last24":

                    // Selections above 1 fall back to 0, so only 0, 1 or lower reach SaveToDB; for
                    // example a menuSel of 2 loads with 0. The same clamp is repeated for the
                    // other channels.
                    selection = selection > 1 ? 0 : selection;

                    postsTab = mSQLarticle.getLast24Articles(selection);
                    break;
                case "trend":

                    selection = selection > 1 ? 0 : selection;

                    postsTab = mSQLarticle.getTrendingArticle(selection);
                    break;
                case "notReaded":

                    selection = selection > 1 ? 0 : selection;

                    postsTab = mSQLarticle.getAllNotReadedArticles(selection);
                    break;
                case "search":
                    // Search ignores selection and filters by the searchTxt extra.
                    searchTxt = mIntent.getStringExtra("searchTxt");
                    postsTab = mSQLarticle.getSearchArticles(searchTxt);
                    break;

                case "favoris":

                    selection = selection > 1 ? 0 : selection;

                    postsTab = mSQLarticle.getAllFavoris(selection);
                    // When SaveToDB returns no favourites list, the pager shows the articles of
                    // the post's own channel instead.
                    if (postsTab == null) {
                        String channel = mSQLarticle.getChannel(postId);
                        postsTab = mSQLarticle.getArticles(channel, selection);
                    }


                    break;
                default:

                    selection = selection > 1 ? 0 : selection;

                    postsTab = mSQLarticle.getArticles(channelId, selection);
                    break;

            }
            // Every list except trend is ordered newest first by byDate; trend keeps the order
            // SaveToDB returned.
            if (!channelId.equals("trend")) {
                Collections.sort(postsTab, byDate);
            }
            setPager(clickedPost, postId, postsTab);
            mTracker = ((AnalyticsApp) getApplication()).getDefaultTracker();
            // clickedPost must be a valid index into postsTab, otherwise get throws
            // IndexOutOfBoundsException, which an empty list also triggers.
            mTracker.setScreenName(postsTab.get(clickedPost).postTitle);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void setPager(int clickedPost, String clickedPostID, final ArrayList<ArticleData> data) {
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(),data);
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(clickedPost);


        // Each selection rebuilds the options menu and reports a screen view; for real articles it
        // also moves postId to that page and marks it read.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ArticleDetail.this.invalidateOptionsMenu();
                String title = data.get(position).postTitle;
                // Titles are cut to 36 characters before the ad check; the marker "-1" is shorter,
                // so the cut never hides it.
                if (title.length() > 36) {
                    title = title.substring(0, 36);
                }

                if (title.equals("-1")) {
                    title = "NativeAds";
                    isAdsPage = true;
                }else{
                    isAdsPage = false;
                }
                // log activity
                mTracker.setScreenName(data.get(position).postTitle);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                // Ad pages leave postId on the last real article, so favourite and share still act
                // on that article.
                if (!title.equals("NativeAds")) {
                    postId = data.get(position).postId;
                    mSQLarticle.setLus(postId);

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }



        });

        // setCurrentItem ran before the listener was added, so the opening page never reaches
        // onPageSelected and is marked read here.
        mSQLarticle.setLus(clickedPostID);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_article_detail, menu);

        // invalidateOptionsMenu on each page change makes this run again, so the icon is re-read
        // for the current postId; item index 1 is taken to be the favourite action.
        favourite = mSQLarticle.inFav(postId);
        if (favourite) {
            menu.getItem(1).setIcon(R.drawable.ic_action_favicon3);
        } else {
            menu.getItem(1).setIcon(R.drawable.ic_action_favicon1);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Share and favourite are hidden only on ad pages; on other pages the freshly inflated
        // menu leaves them visible.
        if(isAdsPage){
            MenuItem shareItem = menu.findItem(R.id.action_share);
            shareItem.setVisible(false);
            MenuItem favItem = menu.findItem(R.id.action_fav);
            favItem.setVisible(false);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_fav) {
            // The icon and flag flip together and the new state is then stored, so the icon
            // matches what was saved.
            if (favourite) {
                item.setIcon(R.drawable.ic_action_favicon1);
                favourite = false;
            } else {
                item.setIcon(R.drawable.ic_action_favicon3);

                favourite = true;
            }
            mSQLarticle.AddFav(postId, favourite);
            return true;
        }else if(id == R.id.action_share) {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareTitle = mSQLarticle.getTitle(postId);
            String shareSub = "World News TV"+": " + shareTitle;
            // The body appends postId to the YouTube watch URL, so postId serves as the video id.
            String shareBody = shareTitle + " : https://www.youtube.com/watch?v=" +postId;
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSub);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

            startActivity(Intent.createChooser(sharingIntent, shareTitle));
            return true;

        }else if (id == android.R.id.home) {

            // Up is handled as a plain back press rather than as navigation to a parent activity.
            super.onBackPressed();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();


    }


    /**
     * Orders newest first: postDate strings are parsed as longs and compared in reverse, so 2000
     * sorts before 1000; a non-numeric postDate throws NumberFormatException during the sort.
     */
    static final Comparator<ArticleData> byDate = new Comparator<ArticleData>() {
        @Override
        public int compare(ArticleData ord1, ArticleData ord2) {
            Long ord1Calendar = Long.parseLong(ord1.postDate);
            Long ord2Calendar = Long.parseLong(ord2.postDate);
            return ord2Calendar.compareTo(ord1Calendar);
        }

    };

    /**
     * A fragment showing a single article.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument holding the article.
         */
        private static final String ARG_ARTICLE = "postId";

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given article.
         */
        public static PlaceholderFragment newInstance(ArticleData article) {
            // The article travels as a Parcelable argument, so the fragment can read it back from
            // getArguments after being recreated.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putParcelable(ARG_ARTICLE, article);
            fragment.setArguments(args);
            return fragment;
        }
@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);


    Calendar cal=Calendar.getInstance();

    TextView titrePost = (TextView) view.findViewById(R.id.titrePost);
    TextView chainePost = (TextView) view.findViewById(R.id.chainePost);
    TextView DescriptionPost = (TextView) view.findViewById(R.id.DescriptionPost);
    ImageView imgPost = (ImageView) view.findViewById(R.id.imgPost);
    ImageView playicon = (ImageView) view.findViewById(R.id.playicon);

    final ArticleData data = getArguments().getParcelable(ARG_ARTICLE);
    if (null != data) {
        // A null title finishes the whole activity instead of showing an empty page.
        if (null != data.postTitle) {
            titrePost.setText(data.postTitle);
            // The subtitle is the author, a slash, and the age of postDate relative to now.
            chainePost.setText(data.postAuthor+" / "+DateUtils.getRelativeTimeSpanString (Long.parseLong(data.postDate), cal.getTimeInMillis(), 10L, DateUtils.FORMAT_ABBREV_RELATIVE));
            DescriptionPost.setText(data.postDescription);   // Video description
            Glide.with(this)
                    .load(data.postThumbUrl)
                    .into(imgPost);

            playicon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ArticleDetail)getActivity()). mInterstitialAd.loadAd(new AdRequest.Builder().build());

                    // The vnd.youtube scheme is tried first; if starting it throws, for example
                    // when no app handles it, the same video opens through the https watch URL.
                    try{
                        Intent  intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://"+data.postId));
                        startActivity(intent);

                    }catch (Exception ex){
                        // start normal browser intent

                        Intent  intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v="+data.postId));
                        startActivity(intent);
                    }
                }
            });
        } else {
          getActivity().finish();
        }

    }

}

        /**
         * Only inflates the layout; the views are filled in onViewCreated from the arguments.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_article_detail, container, false);
        }


    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the articles.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
       private ArrayList<ArticleData> mArticleList = null;

        /**
         * The adapter holds the same list object as the activity, so page positions index straight
         * into postsTab.
         */
        public SectionsPagerAdapter(FragmentManager fm, ArrayList<ArticleData> articleList) {
            super(fm);
            this.mArticleList = articleList;
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class above).

            return PlaceholderFragment.newInstance(mArticleList.get(position));


        }

        @Override
        public int getCount() {

            return mArticleList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return mArticleList.get(position).postTitle;
        }

    }

}
