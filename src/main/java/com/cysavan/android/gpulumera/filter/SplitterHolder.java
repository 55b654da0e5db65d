/*
 * Holds the divider row between favourites and filters; FilterAdapter sets its dot image on each
 * bind and may apply a colour through applyColor when creating it.
 */
package com.cysavan.android.gpulumera.filter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elvaren.base.util.ScreenScaler;
import com.teacorp.foodcam.R;

public class SplitterHolder extends RecyclerView.ViewHolder {

    public ImageView splitterImage;

    public SplitterHolder(View view) {
        super(view);
        splitterImage = (ImageView)view.findViewById(R.id.iv_splitter);
    }

    public void applyColor(int color) {
        ScreenScaler.applyToView(color, itemView);
    }
}
