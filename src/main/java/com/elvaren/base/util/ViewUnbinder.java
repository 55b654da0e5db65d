/*
 * Walks a view tree depth first. It clears the callback of each drawable it finds, so the
 * drawables no longer point back at their views, and empties each group once its children have
 * been processed.
 */
package com.elvaren.base.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/** Releases a view tree: drops its drawables and detaches its children, so they can be freed. */
public class ViewUnbinder {

    public static void unbind(View view) {
        if (view == null) return;
        Drawable background = view.getBackground();
        if (background != null) background.setCallback(null);
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            Drawable drawable = image.getDrawable();
            if (drawable != null) drawable.setCallback(null);
            // Clearing the image drops the ImageView's hold on its drawable.
            image.setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The child count stays fixed during this loop, because unbinding a child empties only
            // that child's own group.
            for (int i = 0; i < group.getChildCount(); i++) {
                unbind(group.getChildAt(i));
            }
            // AdapterView throws UnsupportedOperationException on removeAllViews, so its children
            // stay attached, though they are still unbound.
            if (!(view instanceof AdapterView)) group.removeAllViews();
        }
    }
}
