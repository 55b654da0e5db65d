package com.elvaren.base.ui.flexibleadapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.base.ui.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * RecyclerView adapter over a list of {@link IFlexible} rows: each row makes and binds its own
 * view holder; the view type is the row's layout. With notifyChanges on, adding and removing rows
 * notifies the RecyclerView.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Setters return this so calls chain, as in initializeOptions().setNotifyChanges(false).
     */
    public static class Options {
        private boolean notifyChanges = true;
        private boolean animateOnScroll = false;
        private boolean animateOnReverseScroll = false;
        private boolean entryAnimationOnly = false;

        public Options setNotifyChanges(boolean notifyChanges) {
            this.notifyChanges = notifyChanges;
            return this;
        }

        public Options setAnimateOnScroll(boolean animateOnScroll) {
            this.animateOnScroll = animateOnScroll;
            return this;
        }

        public Options setAnimateOnReverseScroll(boolean animateOnReverseScroll) {
            this.animateOnReverseScroll = animateOnReverseScroll;
            return this;
        }

        public Options setEntryAnimationOnly(boolean entryAnimationOnly) {
            this.entryAnimationOnly = entryAnimationOnly;
            return this;
        }
    }

    private final List<T> items;
    /**
     * Holds the last row seen for each view type, because onCreateViewHolder is given only the
     * type and asks this row for a holder.
     */
    private final SparseArray<T> itemsByViewType = new SparseArray<>();
    private final Set<Integer> selectedPositions = new HashSet<>();
    private Options options = new Options();
    private Options pendingOptions;
    private float itemRotation = 0f;

    /** listeners: the object that gets the adapter's callbacks (none are sent by this adapter). */
    public FlexibleAdapter(List<T> items, Object listeners) {
        // The list is copied, so later changes to the caller's list do not reach the adapter. A
        // null list starts the adapter empty.
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<T>();
    }

    /** Starts a new set of options; {@link #applyOptions()} puts it in use. */
    public Options initializeOptions() {
        pendingOptions = new Options();
        return pendingOptions;
    }

    /**
     * Until this runs, the current options stay in force. A second call without a new
     * initializeOptions changes nothing.
     */
    public void applyOptions() {
        if (pendingOptions != null) {
            options = pendingOptions;
            pendingOptions = null;
        }
    }

    public List<T> getCurrentItems() {
        // This is a read-only view of the live list, so it shows rows added or removed later.
        return Collections.unmodifiableList(items);
    }

    public T getItem(int position) {
        // Gives null for a position outside 0..size-1, where getItemViewType and onBindViewHolder
        // would throw.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public int getPositionOf(IFlexible item) {
        return items.indexOf(item);
    }

    /** Inserts the rows at position (at the end when position is past it). */
    public void addItems(int position, List<T> newItems) {
        if (newItems == null || newItems.isEmpty()) return;
        // Example: with 3 rows, position 10 gives start 3 (append) and position -2 gives start 0.
        int start = Math.max(0, Math.min(position, items.size()));
        items.addAll(start, newItems);
        if (options.notifyChanges) notifyItemRangeInserted(start, newItems.size());
    }

    /** Removes itemCount rows from positionStart. */
    public void removeRange(int positionStart, int itemCount) {
        int start = Math.max(0, positionStart);
        // Example: with 5 rows, removeRange(3, 10) gives end 5, so rows 3 and 4 are removed.
        int end = Math.min(items.size(), positionStart + itemCount);
        if (start >= end) return;
        items.subList(start, end).clear();
        // Every selection is dropped, since positions past the range now name other rows.
        selectedPositions.clear();
        if (options.notifyChanges) notifyItemRangeRemoved(start, end - start);
    }

    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    /** Sets the row's selection state and shows it on its view. */
    public void applySelection(View view, int position, boolean selected) {
        if (selected) {
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(position);
        }
        view.setSelected(selected);
    }

    /** The rotation of the row views, in degrees. */
    public float getItemRotation() {
        return itemRotation;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        T item = items.get(position);
        int viewType = item.getLayoutRes();
        // RecyclerView asks for a position's type before it creates a holder for it, so this row
        // is known when onCreateViewHolder runs.
        itemsByViewType.put(viewType, item);
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        T item = itemsByViewType.get(viewType);
        // The remembered row makes the holder for every row of its layout. Rows that share a
        // layout must therefore make holders that each other can bind.
        return item.createViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Empty payloads mean a full bind.
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    /**
     * The holder is passed raw to the row. It was made by a row of the same layout.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        items.get(position).bindViewHolder(this, holder, position, payloads);
    }
}
