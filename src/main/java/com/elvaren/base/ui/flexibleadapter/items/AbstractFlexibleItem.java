/*
 * Base class for adapter rows that holds three per-row flags, readable by subclasses, and leaves
 * the layout, holder creation and binding from IFlexible to them.
 */
package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * Base of the adapter rows, with the row's selectable, draggable and swipeable flags.
 */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {

    /**
     * By default a new row can be selected but neither dragged nor swiped until the setters change
     * that.
     */
    protected boolean selectable = true;
    protected boolean draggable = false;
    protected boolean swipeable = false;

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }
}
