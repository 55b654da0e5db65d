package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * A row of a {@link FlexibleAdapter}: it names its layout, makes its view holder and binds it.
 * Rows with the same layout share view holders.
 */
public interface IFlexible<VH extends RecyclerView.ViewHolder> {

    /**
     * This is also the adapter's view type. Rows returning the same value share holders, so each
     * holder kind needs its own value.
     */
    int getLayoutRes();

    VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    /**
     * payloads is empty for a full bind.
     */
    void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);
}
