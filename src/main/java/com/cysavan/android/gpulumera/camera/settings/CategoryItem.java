/*
 * A header row for the flexible adapter's settings list that the user cannot interact with. The
 * item keeps only its title string. On each bind it puts that string into the row's tv_category
 * text view. Its view holder looks up that text view once, when the row view is made.
 */
package com.cysavan.android.gpulumera.camera.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.teacorp.foodcam.R;

import java.util.List;

/**
 * Section header of the settings list, showing the title of a category tag.
 */
public class CategoryItem extends AbstractFlexibleItem<CategoryItem.CategoryViewHolder> {
    private String title;

    public CategoryItem(String title) {
        // Selection, dragging and swiping are all turned off, so the adapter keeps the header
        // fixed in its place and does not act on it.
        setSelectable(false);
        setDraggable(false);
        setSwipeable(false);

        this.title = title;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.line_setting_category;
    }

    @Override
    public CategoryViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // The view is inflated without attaching it to parent, because the list attaches the row
        // itself when the holder is shown.
        return new CategoryViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, CategoryViewHolder holder, int position, List payloads) {
        holder.titleView.setText(title);
    }

    public class CategoryViewHolder extends FlexibleViewHolder {
        private TextView titleView;

        public CategoryViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            titleView = (TextView) view.findViewById(R.id.tv_category);
        }
    }
}
