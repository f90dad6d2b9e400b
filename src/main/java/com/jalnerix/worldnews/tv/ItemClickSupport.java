/*
 * Turns taps on a RecyclerView's rows into calls that carry the row's adapter position. addTo is
 * the only way to get an instance. The private constructor stores the instance in the
 * RecyclerView's tag and adds an attach listener. That listener gives each child view attached
 * from then on the one shared click listener. At tap time the shared listener maps the tapped view
 * to its adapter position and calls whatever OnItemClickListener is current.
 */
package com.jalnerix.worldnews.tv;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row taps for a RecyclerView. addTo keeps one instance per RecyclerView (in a view tag), so a
 * list rebuilt on the same RecyclerView replaces the listener and a tap still acts once.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    /**
     * One listener is shared by every row, and onItemClickListener is read at tap time. A listener
     * set later therefore also applies to rows that are already attached.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                int position = recyclerView.getChildViewHolder(v).getAdapterPosition();
                // NO_POSITION comes back for a row that is being removed or that is out of date
                // with its adapter. Such taps are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClicked(recyclerView, position, v);
                }
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        // The tag lookup makes a second addTo on the same RecyclerView reuse the instance. No
        // second attach listener is added, so each tap reaches one listener.
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        // Passing null clears the listener, and taps do nothing until another listener is set.
        onItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
