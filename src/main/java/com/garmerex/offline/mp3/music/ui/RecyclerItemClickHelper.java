/*
 * Routes taps and long presses on a RecyclerView's item views to listeners that receive the
 * adapter position. attach keeps at most one helper per RecyclerView by storing it as a view tag,
 * and the helper installs its handlers on each child when that child is attached to the window. A
 * handler is installed only if its listener is already set when the child attaches, so the
 * listener should be set before items are laid out.
 */
package com.garmerex.offline.mp3.music.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garmerex.andlocalmusic.R;

public class RecyclerItemClickHelper {

    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private View.OnClickListener childClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // getAdapterPosition can return RecyclerView.NO_POSITION while an adapter change
                // is waiting for layout, so listeners may receive -1.
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };
    private View.OnLongClickListener childLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            // Returning false leaves the long press unconsumed when no listener is set.
            return false;
        }

    };
    private RecyclerView.OnChildAttachStateChangeListener attachListener
            = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            if (itemClickListener != null) {
                view.setOnClickListener(childClickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(childLongClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    private RecyclerItemClickHelper(RecyclerView view) {
        this.recyclerView = view;
        view.setTag(R.id.item_click_support, this);
        view.addOnChildAttachStateChangeListener(attachListener);
    }

    public static RecyclerItemClickHelper attach(RecyclerView view) {
        // A helper stored by an earlier call is returned as is, so repeated calls do not register
        // a second attach listener.
        RecyclerItemClickHelper support = (RecyclerItemClickHelper) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new RecyclerItemClickHelper(view);
        }
        return support;
    }

    public RecyclerItemClickHelper setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {

        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {

        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }
}
