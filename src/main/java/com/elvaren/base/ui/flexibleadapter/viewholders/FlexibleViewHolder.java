package com.elvaren.base.ui.flexibleadapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;

/**
 * View holder of a {@link FlexibleAdapter} row; it keeps the adapter it belongs to.
 */
public class FlexibleViewHolder extends RecyclerView.ViewHolder {

    /**
     * Kept so the holder can reach its adapter's state, such as isSelected.
     */
    protected final FlexibleAdapter adapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    /** stickyHeader: the row is a header (headers do not stick in this adapter). */
    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        this.adapter = adapter;
    }
}
