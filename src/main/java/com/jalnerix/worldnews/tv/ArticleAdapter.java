/*
 * Binds a list of ArticleData rows to post_item cards in a RecyclerView. onCreateViewHolder
 * inflates the card and records the parent's Context, which onBindViewHolder later passes to
 * Glide, so binding relies on a holder having been created first. Each bind loads the thumbnail,
 * colours the title by read state and ticks the favourite box from SaveToDB. The box's click
 * listener writes the new checked state back. Rows whose title is the marker "-1" are only logged,
 * not filled.
 */
package com.jalnerix.worldnews.tv;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Calendar;
import java.util.List;

public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ArticleData> articleList;
    private Activity activity;
    private Context ctx;

    /**
     * Stable ids are on, and getItemId uses the row position as the id, so an item's id changes if
     * the list shifts.
     */
    ArticleAdapter(List<ArticleData> articleList, Activity activity) {
        this.articleList = articleList;
        this.activity = activity;
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return this.articleList.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {


        final ArticleData ci = articleList.get(i);
        if(!ci.postTitle.equals("-1")){
            ArticleDataHolder vh = (ArticleDataHolder) viewHolder;

            // Swaps the thumbnail file name so a URL containing hqdefault.jpg loads mqdefault.jpg
            // instead; URLs without that name pass through unchanged.
            String thumbUrl =ci.postThumbUrl.replace("hqdefault.jpg","mqdefault.jpg" );

        Calendar cal=Calendar.getInstance();
        // A new SaveToDB is made on each bind, and the click listener below captures this instance
        // to save the favourite.
        final SaveToDB mSQL = new SaveToDB(activity);
        Glide.with(ctx)
                .load(thumbUrl)
                .into(vh.vImg);
        vh.vTitle.setText(ci.postTitle);
        if(mSQL.isLus(ci.postId)){
            vh.vTitle.setTextColor(ContextCompat.getColor(activity,R.color.textlus));
        }else{
            vh.vTitle.setTextColor(ContextCompat.getColor(activity,R.color.textcolor));
        }
        // postDate must be a decimal millisecond timestamp, since it goes through Long.parseLong;
        // it is shown relative to now with a 10 ms minimum resolution and abbreviated units.
        vh.vDate.setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(ci.postDate), cal.getTimeInMillis(), 10L, DateUtils.FORMAT_ABBREV_RELATIVE));
        vh.vFav.setChecked(mSQL.inFav(ci.postId));
        // The article is kept as the checkbox tag, so at click time the listener reads the row the
        // box was last bound to.
        vh.vFav.setTag(ci);
        vh.vFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CheckBox cb = (CheckBox) v;
                ArticleData article = (ArticleData)cb.getTag();
                mSQL.AddFav(article.postId,cb.isChecked());
            }

             });
        }else{

            Log.v("kml_ads", "pop: "+(viewHolder instanceof ArticleDataHolder));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        ctx = viewGroup.getContext();
        View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.post_item, viewGroup, false);


        return new ArticleDataHolder(itemView);
    }


    @Override
    public int getItemViewType(int position) {
        // Marker rows titled "-1" get view type 0 and articles get type 1, while
        // onCreateViewHolder inflates the same layout for both.
        return articleList.get(position).postTitle.equals("-1") ? 0 : 1;
       }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Looks up the card's child views once per inflated item so each bind reuses them; corner
     * overlap prevention is turned off on the card.
     */
    public static class ArticleDataHolder extends RecyclerView.ViewHolder {
        ImageView vImg;
        TextView vTitle;
        TextView vDate;
        CardView cardView;
        CheckBox vFav;
        ArticleDataHolder(View v) {
            super(v);
            vImg = (ImageView) v.findViewById(R.id.postThumb);
            vDate = (TextView)  v.findViewById(R.id.postDateLabel);
            vTitle = (TextView)  v.findViewById(R.id.postTitleLabel);
            cardView = (CardView) v.findViewById(R.id.card_view);
            cardView.setPreventCornerOverlap(false);
            vFav = (CheckBox) v.findViewById(R.id.addFav);

        }
    }


}
