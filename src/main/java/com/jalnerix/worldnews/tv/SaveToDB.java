/*
 * Stores fetched news articles in one SQLite table and answers the app's list, count and flag
 * queries over it. insertArticle filters incoming ArticleData by three tests: duplicate post id, a
 * fixed title phrase, and a retention window taken from two shared preferences. The getters then
 * rebuild ArticleData lists from rows ordered by publish time or by views. Each public method
 * opens its own MonDBHelper, works on the database and closes both before it returns, so no
 * connection is held between calls. Read, new and favourite states live in three integer flag
 * columns; setLus, setAllLu, getResetNew and AddFav update them and the queries filter on them.
 */
package com.jalnerix.worldnews.tv;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Facade over the Articles table; every method stands on its own and needs only the Context given
 * at construction.
 */
public class SaveToDB {
    /**
     * Used to build a fresh MonDBHelper on each call and to read the default shared preferences.
     */
    Context ctx;

    public SaveToDB(Context ctx){
        this.ctx=ctx;
    }
    /**
     * Opens worldnewstv.db and owns the schema; the constants name the columns from which every
     * query in the outer class builds its SQL.
     */
    static class MonDBHelper extends SQLiteOpenHelper {
        private static final String TABLE_NAME = "Articles";
        private static final String UID = "_id";
        private static final String POSTID = "PostId";
        private static final String TITLE = "Title";
        private static final String AUTHOR = "Author";
        private static final String THUMBURL = "ThumbUrl";
        private static final String CHAINEID = "idChaine";
        private static final String VIEWS = "Views";
        private static final String NEW = "new";
        private static final String FAVS = "favoris";
        private static final String READED = "Readed";
        private static final String DATEPUB = "DatePub";
        private static final String DESC = "Description";
        private static final String LINK = "Link";
        private Context ctx;
        /**
         * Publish dates are stored as epoch milliseconds, and the DATETIME declaration gives the
         * column numeric affinity in SQLite, so the queries compare them as numbers against
         * millisecond cut-offs. PostId has no unique constraint, so only the alreadyExist check
         * before an insert keeps duplicates out.
         */
        private static final String CREER_Table = "CREATE TABLE "+MonDBHelper.TABLE_NAME+" ("+MonDBHelper.UID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+MonDBHelper.POSTID + " VARCHAR(50),"+MonDBHelper.CHAINEID + " VARCHAR(50),"+MonDBHelper.AUTHOR + " VARCHAR(50),"+MonDBHelper.THUMBURL + " VARCHAR(255),"+MonDBHelper.TITLE + " VARCHAR(255),"+MonDBHelper.DESC + " TEXT,"+MonDBHelper.VIEWS + " INT,"+MonDBHelper.DATEPUB + " DATETIME,"+MonDBHelper.LINK + " VARCHAR(255),"+MonDBHelper.READED + " INTEGER,"+MonDBHelper.NEW + " INTEGER,"+MonDBHelper.FAVS + " INTEGER "+");";
        private static final String SUPPR_Table ="DROP TABLE IF EXISTS "+MonDBHelper.TABLE_NAME+";";
        private static final String DATABASE_NAME= "worldnewstv.db";
        /**
         * Raising this value triggers onUpgrade, which drops the table and every stored article,
         * favourites included.
         */
        private static final int DATABASE_VERSION = 1;
        public MonDBHelper(Context context){
            super(context,DATABASE_NAME,null,DATABASE_VERSION);
            this.ctx=context;
        }
        /**
         * Runs only when the database file does not exist yet; a failure is logged under the kml
         * tag and swallowed, which leaves the database without the table.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try{
                db.execSQL(CREER_Table);
            }
            catch (Exception ex){
                Log.v("kml", ""+ex.getMessage());
            }
        }

        /**
         * Migration is destructive: the table is dropped and recreated empty, whatever the old and
         * new versions are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try{
                db.execSQL(SUPPR_Table);
            }
            catch (Exception ex){

            }
            onCreate(db);
        }
    }

    /**
     * Inserts each article that is not already stored, skipping the fixed title phrase and, when a
     * retention period is set, anything published before it. Returns the row id of the last insert
     * attempted, or 0 when none was attempted; SQLiteDatabase.insert yields -1 when an insert
     * fails.
     */
    public long insertArticle(ArrayList<ArticleData> listeArticles){
        long id=0;
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getWritableDatabase();
        // Reused across iterations; all twelve keys are put again before every insert, so no value
        // carries over from the previous article.
        ContentValues cvs=new ContentValues();
        SharedPreferences sharedPref= PreferenceManager.getDefaultSharedPreferences(ctx);
        // Preferences are stored as strings and must hold whole numbers of days; a non-numeric
        // value makes parseLong throw before the loop starts, so nothing is inserted.
        Long cleanLu=Long.parseLong(sharedPref.getString("cleanLu","0"));
        Long cleanNonLu=Long.parseLong(sharedPref.getString("cleanNonLu","0"));
        Long cleanJour=0l;
        // durée de conservation : le plus petit réglage de nettoyage non nul
        if (cleanLu>0) cleanJour=cleanLu;
        else if(cleanNonLu>0) cleanJour=cleanNonLu;
        // Example: cleanLu 7 and cleanNonLu 3 give cleanJour 7 from the first test, then 3 here
        // because 3 is smaller and non-zero; cleanLu 0 and cleanNonLu 5 give 5; both 0 leave 0.
        if (cleanNonLu<cleanLu && cleanNonLu!=0) cleanJour=cleanNonLu;
        // Oldest publish time accepted; with cleanJour 3 this is now minus 259,200,000 ms. With
        // cleanJour 0 it is simply now and goes unused.
        Long timeAutorise= Calendar.getInstance().getTimeInMillis()-TimeUnit.DAYS.toMillis(cleanJour);
        for (int i=0;i<listeArticles.size();i++){
            try {
                // No retention set: only the duplicate and title checks apply, so postDate is
                // never parsed in this branch.
                if (cleanJour<=0) {
                    // alreadyExist opens and closes its own helper, so every article costs one
                    // extra database open.
                    if (!alreadyExist(listeArticles.get(i).postId)
                            && !listeArticles.get(i).postTitle.contains("زهرك اليوم")) {
                        cvs.put(MonDBHelper.POSTID, listeArticles.get(i).postId);
                        cvs.put(MonDBHelper.CHAINEID, listeArticles.get(i).postChannelId);
                        cvs.put(MonDBHelper.AUTHOR, listeArticles.get(i).postAuthor);
                        cvs.put(MonDBHelper.THUMBURL, listeArticles.get(i).postThumbUrl);
                        cvs.put(MonDBHelper.TITLE, listeArticles.get(i).postTitle);
                        cvs.put(MonDBHelper.DESC, listeArticles.get(i).postDescription);
                        cvs.put(MonDBHelper.VIEWS, listeArticles.get(i).postView);
                        cvs.put(MonDBHelper.DATEPUB, listeArticles.get(i).postDate);
                        cvs.put(MonDBHelper.LINK, listeArticles.get(i).postLink);
                        cvs.put(MonDBHelper.READED, 0);
                        cvs.put(MonDBHelper.NEW, 1);
                        cvs.put(MonDBHelper.FAVS, 0);
                        id=db.insert(MonDBHelper.TABLE_NAME, null, cvs);
                    }
                }
                else {
                    // postDate must be a decimal epoch-millisecond string here; a value that fails
                    // to parse throws, the catch below takes it, and only that article is skipped.
                    if (!alreadyExist(listeArticles.get(i).postId) && Long.parseLong(listeArticles.get(i).postDate)>timeAutorise
                            && !listeArticles.get(i).postTitle.contains("زهرك اليوم")) {
                        cvs.put(MonDBHelper.POSTID, listeArticles.get(i).postId);
                        cvs.put(MonDBHelper.CHAINEID, listeArticles.get(i).postChannelId);
                        cvs.put(MonDBHelper.AUTHOR, listeArticles.get(i).postAuthor);
                        cvs.put(MonDBHelper.THUMBURL, listeArticles.get(i).postThumbUrl);
                        cvs.put(MonDBHelper.TITLE, listeArticles.get(i).postTitle);
                        cvs.put(MonDBHelper.DESC, listeArticles.get(i).postDescription);
                        cvs.put(MonDBHelper.VIEWS, listeArticles.get(i).postView);
                        cvs.put(MonDBHelper.DATEPUB, listeArticles.get(i).postDate);
                        cvs.put(MonDBHelper.LINK, listeArticles.get(i).postLink);
                        cvs.put(MonDBHelper.READED, 0);
                        cvs.put(MonDBHelper.NEW, 1);
                        cvs.put(MonDBHelper.FAVS, 0);
                        id=db.insert(MonDBHelper.TABLE_NAME, null, cvs);
                    }
                }
            }
            catch (Exception ex){
                // A failure on one article is dropped silently and the loop moves on to the next
                // article.
                ex.getMessage();
            }
        }
        db.close();
        helper.close();
        return id;
    }

    /**
     * Counts rows with the given PostId and returns true when at least one exists. The result
     * starts at true, so an exception during the lookup reports the article as present, and
     * insertArticle then skips it.
     */
    public boolean alreadyExist(String articleId){
        boolean rslt=true;
        try{
            long nb;
            MonDBHelper helper=new MonDBHelper(ctx);
            SQLiteDatabase db=helper.getReadableDatabase();
            Cursor curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                    MonDBHelper.POSTID
            },MonDBHelper.POSTID+" = ?",new String[]{String.valueOf(articleId)},null,null,null);
            // Only the row count matters here; the selected column is never read.
            nb=curs.getCount();
            curs.close();
            db.close();
            helper.close();
            if (nb==0) rslt=false;
        }
        catch (Exception ex){

        }
        return rslt;
    }

    /**
     * Counts unread rows for one list. The special ids last24, trend, notReaded and favoris select
     * time or flag filters, and any other value is taken as a channel id. Only the channel case
     * binds its value as an argument; the other cases inline computed millisecond cut-offs.
     */
    public long  getNbNonLus(String chaineId){
        long nb=0;
        Calendar c= Calendar.getInstance();
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getReadableDatabase();
        Cursor curs;
        // 86,400,000 ms, twenty-four hours back from now; the product stays within int range
        // before it is widened.
        Long oneJour=c.getTimeInMillis()-(1000*60*60*24);
        // 43,200,000 ms, twelve hours back, the same window that getTrendingArticle and setAllLu
        // use for trend.
        Long oneHours=c.getTimeInMillis()-(1000*60*60*12);
        if (chaineId.equals("last24"))
            curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                    MonDBHelper.POSTID
            },MonDBHelper.DATEPUB+" >= "+oneJour+" and "+MonDBHelper.READED+"=0",null,null,null,null);
        else if (chaineId.equals("trend"))
            curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                    MonDBHelper.POSTID
            },MonDBHelper.DATEPUB+" >= "+oneHours+" and "+MonDBHelper.READED+"=0",null,null,null,null);
        else if (chaineId.equals("notReaded"))
            curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                    MonDBHelper.POSTID
            },MonDBHelper.READED+"=0",null,null,null,null);
        else if (chaineId.equals("favoris"))
            curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                    MonDBHelper.POSTID
            },MonDBHelper.FAVS+"=1",null,null,null,null);
        else
            curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                    MonDBHelper.POSTID
            },MonDBHelper.CHAINEID+" = ? and "+MonDBHelper.READED+"=0",new String[]{chaineId},null,null,null);
        nb=curs.getCount();
        curs.close();
        db.close();
        helper.close();
        return nb;
    }

    /**
     * Counts rows still flagged new; insertArticle sets that flag on every insert and getResetNew
     * clears it for all rows.
     */
    public long getNbNewAll(){
        long nb=0;
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getReadableDatabase();
        Cursor curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                MonDBHelper.POSTID
        },MonDBHelper.NEW+"=1",null,null,null,null);
        nb=curs.getCount();
        curs.close();
        db.close();
        helper.close();
        return nb;
    }

    /**
     * Returns the title of the first matching row, or an empty string when the post id is unknown.
     */
    public String getTitle(String postId){
        String titre="";
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getReadableDatabase();
        Cursor curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                MonDBHelper.TITLE
        },MonDBHelper.POSTID+" = ?",new String[]{String.valueOf(postId)},null,null,null);
        if (curs.getCount()>0){
            curs.moveToFirst();
            titre=curs.getString(curs.getColumnIndex(MonDBHelper.TITLE));
        }
        curs.close();
        db.close();
        helper.close();
        return titre;
    }

    /**
     * Fills up to four titles of new articles, newest publish time first, through the limit
     * argument; when fewer than four exist, the remaining slots stay null.
     */
    public String [] getNotifDetail(){
        String titles[] = new String[4];
        int i=0;
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getReadableDatabase();
        Cursor curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                MonDBHelper.TITLE
        },MonDBHelper.NEW+" = 1",null,null,null,MonDBHelper.DATEPUB+" DESC","4");
        if (curs.getCount()>0){
            // The cursor starts before the first row, so moveToNext visits every row, and the
            // limit of 4 keeps i within the array bounds.
            while(curs.moveToNext()){
                titles[i]=curs.getString(curs.getColumnIndex(MonDBHelper.TITLE));
                i++;
            }
        }
        curs.close();
        db.close();
        helper.close();
        return titles;
    }

    /**
     * Same lookup pattern as getTitle; returns the channel id, or an empty string when the post is
     * absent.
     */
    public String getChannel(String postId){
        String id="";
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getReadableDatabase();
        Cursor curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                MonDBHelper.CHAINEID
        },MonDBHelper.POSTID+" = ?",new String[]{String.valueOf(postId)},null,null,null);
        if (curs.getCount()>0){
            curs.moveToFirst();
            id=curs.getString(curs.getColumnIndex(MonDBHelper.CHAINEID));
        }
        curs.close();
        db.close();
        helper.close();
        return id;
    }

    /**
     * Clears the new flag on every row at once, so getNbNewAll returns 0 afterwards until more
     * articles are inserted.
     */
    public void getResetNew(){
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getWritableDatabase();
        db.execSQL("UPDATE "+ MonDBHelper.TABLE_NAME+" set "+MonDBHelper.NEW +"=0");
        db.close();
        helper.close();
    }

    /**
     * Marks every row with this PostId as read; an unknown id updates nothing.
     */
    public void setLus(String postId){
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getWritableDatabase();
        db.execSQL("UPDATE "+ MonDBHelper.TABLE_NAME+" set "+MonDBHelper.READED +"=1 where "+MonDBHelper.POSTID+"=?",new Object[]{String.valueOf(postId)});
        db.close();
        helper.close();
    }

    /**
     * True only when a row with this PostId exists and is flagged read.
     */
    public boolean isLus(String postId){
        boolean rslt=false;
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getReadableDatabase();
        Cursor curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                MonDBHelper.READED
        },MonDBHelper.POSTID+" = ? and "+MonDBHelper.READED+"=1",new String[]{String.valueOf(postId)},null,null,null);
        if (curs.getCount()>0) rslt=true;
        curs.close();
        db.close();
        helper.close();
        return rslt;
    }

    /**
     * Zero-based index of the post within its channel's list ordered by publish time descending,
     * the same order getArticles returns; -1 when absent. Example: if the post is the third row,
     * the result is 2. If the id appears more than once, the last match wins.
     */
    public int getPostPosition(String chaineId,String postId){
        int i,pos=-1;
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getReadableDatabase();
        i=0;
        Cursor curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                MonDBHelper.POSTID
        },MonDBHelper.CHAINEID+" = ?",new String[]{String.valueOf(chaineId)},null,null,MonDBHelper.DATEPUB+" DESC");
        if (curs.getCount()>0){
            while(curs.moveToNext()){
                String unePostID=curs.getString(curs.getColumnIndex(MonDBHelper.POSTID));
                if (unePostID.equals(postId)) pos=i;
                i++;
            }
        }
        curs.close();
        db.close();
        helper.close();
        return pos;
    }

    /**
     * etat selects the mode: 1 adds an unread-only filter, 2 marks the whole channel read before
     * the query runs, and 3 marks it unread before the query runs. The returned rows therefore
     * already reflect the change; any other value returns every row. Returns null rather than an
     * empty list when no row matches.
     */
    public ArrayList<ArticleData> getArticles(String chaineId,int etat){
        ArrayList<ArticleData> lesArticles=null;
        ArticleData leArticle;
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getReadableDatabase();
        String andLu="";
        if (etat==1) andLu=" and "+MonDBHelper.READED+"=0";
        else if (etat==2) setAllLu(1,chaineId);
        else if (etat==3) setAllLu(0,chaineId);
        Cursor curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                MonDBHelper.POSTID,
                MonDBHelper.AUTHOR,
                MonDBHelper.DESC,
                MonDBHelper.THUMBURL,
                MonDBHelper.TITLE,
                MonDBHelper.DATEPUB,
                MonDBHelper.FAVS,
                MonDBHelper.CHAINEID
        },MonDBHelper.CHAINEID+" = ?"+andLu,new String[]{String.valueOf(chaineId)},null,null,MonDBHelper.DATEPUB+" DESC");
        if (curs.getCount()>0){
            lesArticles=new ArrayList<>();
            while(curs.moveToNext()){
                leArticle=new ArticleData();
                leArticle.postId=curs.getString(curs.getColumnIndex(MonDBHelper.POSTID));
                leArticle.postThumbUrl=curs.getString(curs.getColumnIndex(MonDBHelper.THUMBURL));
                leArticle.postTitle=curs.getString(curs.getColumnIndex(MonDBHelper.TITLE));
                leArticle.postDate=curs.getString(curs.getColumnIndex(MonDBHelper.DATEPUB));
                leArticle.postChannelId=curs.getString(curs.getColumnIndex(MonDBHelper.CHAINEID));
                leArticle.postAuthor=curs.getString(curs.getColumnIndex(MonDBHelper.AUTHOR));
                leArticle.postDescription=curs.getString(curs.getColumnIndex(MonDBHelper.DESC));
                // The integer flag is read back as a string, so only the stored value 1 counts as
                // a favourite.
                if (curs.getString(curs.getColumnIndex(MonDBHelper.FAVS)).equals("1")) leArticle.postFav=true;
                else leArticle.postFav=false;
                lesArticles.add(leArticle);
            }
        }
        curs.close();
        db.close();
        helper.close();
        return lesArticles;
    }

    /**
     * Same mode handling as getArticles, but across all channels and limited to rows published in
     * the last twenty-four hours, newest first.
     */
    public ArrayList<ArticleData> getLast24Articles(int etat){
        ArrayList<ArticleData> lesArticles=null;
        ArticleData leArticle;
        Calendar c=Calendar.getInstance();
        MonDBHelper helper = new MonDBHelper(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        String andLu="";
        if (etat==1) andLu=" and "+MonDBHelper.READED+"=0";
        else if (etat==2) setAllLu(1,"last24");
        else if (etat==3) setAllLu(0,"last24");
        // This cut-off is computed after setAllLu, which takes its own clock reading, so the two
        // windows can differ by the time spent in between.
        Long oneJour=c.getTimeInMillis()-(1000*60*60*24);
        Cursor curs = db.query(MonDBHelper.TABLE_NAME,new String[] {
                MonDBHelper.POSTID,
                MonDBHelper.AUTHOR,
                MonDBHelper.DESC,
                MonDBHelper.THUMBURL,
                MonDBHelper.TITLE,
                MonDBHelper.DATEPUB,
                MonDBHelper.FAVS,
                MonDBHelper.CHAINEID
        },MonDBHelper.DATEPUB+" >= "+oneJour+andLu,null,null,null,MonDBHelper.DATEPUB+" DESC");
        if (curs.getCount() > 0) {
            lesArticles = new ArrayList<>();
            while (curs.moveToNext()) {
                leArticle = new ArticleData();
                leArticle.postId = curs.getString(curs.getColumnIndex(MonDBHelper.POSTID));
                leArticle.postThumbUrl = curs.getString(curs.getColumnIndex(MonDBHelper.THUMBURL));
                leArticle.postTitle = curs.getString(curs.getColumnIndex(MonDBHelper.TITLE));
                leArticle.postDate = curs.getString(curs.getColumnIndex(MonDBHelper.DATEPUB));
                leArticle.postChannelId = curs.getString(curs.getColumnIndex(MonDBHelper.CHAINEID));
                leArticle.postAuthor = curs.getString(curs.getColumnIndex(MonDBHelper.AUTHOR));
                leArticle.postDescription = curs.getString(curs.getColumnIndex(MonDBHelper.DESC));
                if (curs.getString(curs.getColumnIndex(MonDBHelper.FAVS)).equals("1"))
                    leArticle.postFav = true;
                else leArticle.postFav = false;
                lesArticles.add(leArticle);
            }
        }
        curs.close();
        db.close();
        helper.close();
        return lesArticles;
    }

    /**
     * Always filters on a read flag of 0, so etat 1 needs no extra clause. With etat 2 every
     * unread row is marked read first, so the query then matches nothing and null is returned.
     */
    public ArrayList<ArticleData> getAllNotReadedArticles(int etat){
        ArrayList<ArticleData> lesArticles=null;
        ArticleData leArticle;
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getReadableDatabase();
        if (etat==1);
        else if (etat==2) setAllLu(1,"notReaded");
        else if (etat==3) setAllLu(0,"notReaded");
        Cursor curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                MonDBHelper.POSTID,
                MonDBHelper.AUTHOR,
                MonDBHelper.DESC,
                MonDBHelper.THUMBURL,
                MonDBHelper.TITLE,
                MonDBHelper.DATEPUB,
                MonDBHelper.FAVS,
                MonDBHelper.CHAINEID
        },MonDBHelper.READED+" = 0",null,null,null,MonDBHelper.DATEPUB+" DESC");
        if (curs.getCount()>0){
            lesArticles=new ArrayList<>();
            while(curs.moveToNext()){
                leArticle=new ArticleData();
                leArticle.postId=curs.getString(curs.getColumnIndex(MonDBHelper.POSTID));
                leArticle.postThumbUrl=curs.getString(curs.getColumnIndex(MonDBHelper.THUMBURL));
                leArticle.postTitle=curs.getString(curs.getColumnIndex(MonDBHelper.TITLE));
                leArticle.postDate=curs.getString(curs.getColumnIndex(MonDBHelper.DATEPUB));
                leArticle.postChannelId=curs.getString(curs.getColumnIndex(MonDBHelper.CHAINEID));
                leArticle.postAuthor=curs.getString(curs.getColumnIndex(MonDBHelper.AUTHOR));
                leArticle.postDescription=curs.getString(curs.getColumnIndex(MonDBHelper.DESC));
                if (curs.getString(curs.getColumnIndex(MonDBHelper.FAVS)).equals("1")) leArticle.postFav=true;
                else leArticle.postFav=false;
                lesArticles.add(leArticle);
            }
        }
        curs.close();
        db.close();
        helper.close();
        return lesArticles;
    }

    /**
     * Matches titles that contain the query anywhere. The bound argument keeps quotes from
     * breaking the SQL, but % and _ in the query still act as LIKE wildcards, and SQLite's LIKE
     * ignores case only for ASCII letters. Returns null when nothing matches.
     */
    public ArrayList<ArticleData> getSearchArticles(String query){
        ArrayList<ArticleData> lesArticles=null;
        ArticleData leArticle;
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getReadableDatabase();
        Cursor curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                MonDBHelper.POSTID,
                MonDBHelper.AUTHOR,
                MonDBHelper.DESC,
                MonDBHelper.THUMBURL,
                MonDBHelper.TITLE,
                MonDBHelper.DATEPUB,
                MonDBHelper.FAVS,
                MonDBHelper.CHAINEID
        },MonDBHelper.TITLE+" LIKE ?",new String[]{"%"+query+"%"},null,null,MonDBHelper.DATEPUB+" DESC");
        if (curs.getCount()>0){
            lesArticles=new ArrayList<>();
            while(curs.moveToNext()){
                leArticle=new ArticleData();
                leArticle.postId=curs.getString(curs.getColumnIndex(MonDBHelper.POSTID));
                leArticle.postThumbUrl=curs.getString(curs.getColumnIndex(MonDBHelper.THUMBURL));
                leArticle.postTitle=curs.getString(curs.getColumnIndex(MonDBHelper.TITLE));
                leArticle.postDate=curs.getString(curs.getColumnIndex(MonDBHelper.DATEPUB));
                leArticle.postChannelId=curs.getString(curs.getColumnIndex(MonDBHelper.CHAINEID));
                leArticle.postAuthor=curs.getString(curs.getColumnIndex(MonDBHelper.AUTHOR));
                leArticle.postDescription=curs.getString(curs.getColumnIndex(MonDBHelper.DESC));
                if (curs.getString(curs.getColumnIndex(MonDBHelper.FAVS)).equals("1")) leArticle.postFav=true;
                else leArticle.postFav=false;
                lesArticles.add(leArticle);
            }
        }
        curs.close();
        db.close();
        helper.close();
        return lesArticles;
    }

    /**
     * Favourites across all channels, with the same etat modes; the query has no ORDER BY, so row
     * order is whatever SQLite returns.
     */
    public ArrayList<ArticleData> getAllFavoris(int etat){
        ArrayList<ArticleData> lesArticles=null;
        ArticleData leArticle;
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getReadableDatabase();
        String andLu="";
        if (etat==1) andLu=" and "+MonDBHelper.READED+"=0";
        else if (etat==2) setAllLu(1,"favoris");
        else if (etat==3) setAllLu(0,"favoris");
        Cursor curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                MonDBHelper.POSTID,
                MonDBHelper.AUTHOR,
                MonDBHelper.DESC,
                MonDBHelper.THUMBURL,
                MonDBHelper.TITLE,
                MonDBHelper.DATEPUB,
                MonDBHelper.FAVS,
                MonDBHelper.CHAINEID
        },MonDBHelper.FAVS+" = 1"+andLu,null,null,null,null);
        if (curs.getCount()>0){
            lesArticles=new ArrayList<>();
            while(curs.moveToNext()){
                leArticle=new ArticleData();
                leArticle.postId=curs.getString(curs.getColumnIndex(MonDBHelper.POSTID));
                leArticle.postThumbUrl=curs.getString(curs.getColumnIndex(MonDBHelper.THUMBURL));
                leArticle.postTitle=curs.getString(curs.getColumnIndex(MonDBHelper.TITLE));
                leArticle.postDate=curs.getString(curs.getColumnIndex(MonDBHelper.DATEPUB));
                leArticle.postChannelId=curs.getString(curs.getColumnIndex(MonDBHelper.CHAINEID));
                leArticle.postAuthor=curs.getString(curs.getColumnIndex(MonDBHelper.AUTHOR));
                leArticle.postDescription=curs.getString(curs.getColumnIndex(MonDBHelper.DESC));
                if (curs.getString(curs.getColumnIndex(MonDBHelper.FAVS)).equals("1")) leArticle.postFav=true;
                else leArticle.postFav=false;
                lesArticles.add(leArticle);
            }
        }
        curs.close();
        db.close();
        helper.close();
        return lesArticles;
    }

    /**
     * Sets or clears the favourite flag for the post; favourites are excluded from CleanArticle
     * deletions.
     */
    public void AddFav(String postId, boolean add){
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getWritableDatabase();
        if (add){
            db.execSQL("UPDATE "+ MonDBHelper.TABLE_NAME+" set "+MonDBHelper.FAVS +"=1 where "+MonDBHelper.POSTID+"=?",new Object[]{String.valueOf(postId)});
        }
        else{
            db.execSQL("UPDATE "+ MonDBHelper.TABLE_NAME+" set "+MonDBHelper.FAVS +"=0 where "+MonDBHelper.POSTID+"=?",new Object[]{String.valueOf(postId)});
        }
        db.close();
        helper.close();
    }

    /**
     * Deletes non-favourite rows whose read flag equals etat and whose publish time is older than
     * jour days. Example: jour 7 and etat 1 remove read, non-favourite rows published before now
     * minus 604,800,000 ms.
     */
    public void CleanArticle(Long jour,int etat){
        MonDBHelper helper=new MonDBHelper(ctx);
        Calendar c= Calendar.getInstance();
        SQLiteDatabase db=helper.getWritableDatabase();
        db.execSQL("DELETE FROM "+ MonDBHelper.TABLE_NAME+" where "+MonDBHelper.FAVS+"=0 and "+MonDBHelper.READED+"="+etat+" and "+MonDBHelper.DATEPUB+"<"+(c.getTimeInMillis()-TimeUnit.DAYS.toMillis(jour)));
        db.close();
        helper.close();
    }

    /**
     * Removes stored rows whose title contains the same phrase that insertArticle refuses,
     * clearing any such rows already in the table.
     */
    public void CleanAbrajArticle(){
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getWritableDatabase();
        db.execSQL("DELETE FROM "+ MonDBHelper.TABLE_NAME+" where "+MonDBHelper.TITLE+" like '%زهرك اليوم%'");
        db.close();
        helper.close();
    }

    /**
     * Sets the read flag to etat for the rows of one list. It uses the same special ids as
     * getNbNonLus plus search; search has no filter and so updates every row.
     */
    public void setAllLu(int etat,String idChaine){
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getWritableDatabase();
        String where=
                (idChaine.equals("last24") ? " where "+MonDBHelper.DATEPUB+">="+(Calendar.getInstance().getTimeInMillis()-1000*60*60*24):
                        idChaine.equals("trend") ? " where "+MonDBHelper.DATEPUB+">="+(Calendar.getInstance().getTimeInMillis()-1000*60*60*12):
                                idChaine.equals("notReaded") ? " where " + MonDBHelper.READED + "=0" :
                                        idChaine.equals("search") ? "":
                                                idChaine.equals("favoris") ? " where "+MonDBHelper.FAVS+" = 1":
                                                        " where "+ MonDBHelper.CHAINEID + "=?");
        // seul le filtre par chaîne attend un paramètre
        Object[] args=where.endsWith("?") ? new Object[]{idChaine} : new Object[0];
        // Example: setAllLu(1, "trend") sets READED to 1 on rows published in the last 43,200,000
        // ms and binds no arguments.
        db.execSQL("UPDATE "+ MonDBHelper.TABLE_NAME+" set "+MonDBHelper.READED+"="+etat+where,args);
        db.close();
        helper.close();
    }

    /**
     * True only when the post exists and is flagged favourite.
     */
    public boolean inFav(String postId){
        boolean rslt=false;
        MonDBHelper helper=new MonDBHelper(ctx);
        SQLiteDatabase db=helper.getWritableDatabase();
        Cursor curs=db.query(MonDBHelper.TABLE_NAME,new String[] {
                MonDBHelper.FAVS
        },MonDBHelper.POSTID+" = ? and "+MonDBHelper.FAVS+"=1",new String[]{String.valueOf(postId)},null,null,null);
        long nb=curs.getCount();
        if (nb>0) rslt=true;
        else rslt=false;
        curs.close();
        db.close();
        helper.close();
        return rslt;
    }

    /**
     * Rows from the last twelve hours, ordered by view count descending so the most-viewed come
     * first; the etat modes match getArticles, and null is returned when nothing matches.
     */
    public ArrayList<ArticleData> getTrendingArticle(int etat){
        ArrayList<ArticleData> lesArticles=null;
        ArticleData leArticle;
        Calendar c=Calendar.getInstance();
        MonDBHelper helper = new MonDBHelper(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        String andLu="";
        if (etat==1) andLu=" and "+MonDBHelper.READED+"=0";
        else if (etat==2) setAllLu(1,"trend");
        else if (etat==3) setAllLu(0,"trend");
        // Twelve hours back: now minus 43,200,000 ms, the same window that getNbNonLus and
        // setAllLu use for trend.
        Long oneJour=c.getTimeInMillis()-(1000*60*60*12);
        Cursor curs = db.query(MonDBHelper.TABLE_NAME,new String[] {
                MonDBHelper.POSTID,
                MonDBHelper.AUTHOR,
                MonDBHelper.DESC,
                MonDBHelper.THUMBURL,
                MonDBHelper.TITLE,
                MonDBHelper.DATEPUB,
                MonDBHelper.FAVS,
                MonDBHelper.CHAINEID,
                MonDBHelper.VIEWS
        },MonDBHelper.DATEPUB+" >= "+oneJour+andLu,null,null,null,MonDBHelper.VIEWS+" DESC");
        if (curs.getCount() > 0) {
            lesArticles = new ArrayList<>();
            while (curs.moveToNext()) {
                leArticle = new ArticleData();
                // Logs each row's view count under the kml_views tag while the list is built.
                Log.v("kml_views",""+curs.getInt(curs.getColumnIndex(MonDBHelper.VIEWS)));
                leArticle.postId = curs.getString(curs.getColumnIndex(MonDBHelper.POSTID));
                leArticle.postThumbUrl = curs.getString(curs.getColumnIndex(MonDBHelper.THUMBURL));
                leArticle.postTitle = curs.getString(curs.getColumnIndex(MonDBHelper.TITLE));
                leArticle.postDate = curs.getString(curs.getColumnIndex(MonDBHelper.DATEPUB));
                leArticle.postChannelId = curs.getString(curs.getColumnIndex(MonDBHelper.CHAINEID));
                leArticle.postAuthor = curs.getString(curs.getColumnIndex(MonDBHelper.AUTHOR));
                leArticle.postDescription = curs.getString(curs.getColumnIndex(MonDBHelper.DESC));
                if (curs.getString(curs.getColumnIndex(MonDBHelper.FAVS)).equals("1"))
                    leArticle.postFav = true;
                else leArticle.postFav = false;
                lesArticles.add(leArticle);
            }
        }
        curs.close();
        db.close();
        helper.close();
        return lesArticles;
    }
}
