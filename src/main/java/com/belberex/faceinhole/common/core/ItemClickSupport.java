/*
 * Adds item click and long-click callbacks to a RecyclerView by setting listeners on each child
 * view as it attaches. The helper stores itself as the RecyclerView's tag, so addTo returns the
 * same instance for a given view. Each callback receives the adapter position taken from the
 * clicked child's view holder.
 */
package com.belberex.faceinhole.common.core;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /**
     * Only addTo calls this, which keeps the attach listener to one per RecyclerView.
     */
    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.setTag(this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }
    
    
    /**
     * Reusing the tagged instance means repeated calls don't register a second attach listener.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag();
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    /**
     * Returns null when no helper is attached.
     */
    public static ItemClickSupport removeFrom(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag();
        if (support != null) {
            support.removeListeners(view);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
        return this;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) for an item that is
                // being removed or has not been laid out yet.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                itemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // The listener's return value decides whether the long click is consumed; with no
                // listener it is not consumed.
                return itemLongClickListener.onItemLongClicked(recyclerView, holder.getAdapterPosition(), v);
            }
            return false;
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }

        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Listeners are set only if they exist when the child attaches, so set them right
            // after addTo; children attached earlier receive them when they attach again.
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }
    };

    private void removeListeners(RecyclerView recyclerView) {
        recyclerView.removeOnChildAttachStateChangeListener(attachStateListener);
        // Clearing the tag lets a later addTo build a new helper.
        recyclerView.setTag(null);
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
