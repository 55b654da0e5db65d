/*
 * Shows a dialog that lists permission labels and runs the caller's OK and cancel listeners. The
 * constructor picks the dialog and item layouts, taking a BaseActivity's ids over the defaults.
 * onCreate inflates the dialog layout and adds one item row per permission, in array order, each
 * row named by getLabel. It then wires the two buttons and, if a typeface was set, applies it to
 * every text view in the window.
 */
package com.elvaren.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.teacorp.foodcam.R;

/**
 * Lists the given permissions by their system labels, one item layout each, with an OK and a
 * cancel button. The layouts are those the activity gave to
 * {@link BaseActivity#setPermissionDialogLayout(int, int)}; the dialog layout holds
 * tv_permission_title, ly_permission_items, btn_permission_ok and btn_permission_cancel, the item
 * layout tv_permission_name.
 */
public class PermissionDialog extends Dialog {

    /**
     * Held as given; a null array shows an empty list rather than failing.
     */
    private final String[] permissions;
    private final View.OnClickListener okListener;
    private final View.OnClickListener cancelListener;
    /**
     * The defaults stay when the activity is not a BaseActivity or has not set its own ids.
     */
    private int layoutId = R.layout.dialog_permission;
    private int itemLayoutId = R.layout.dialog_permission_item;
    /**
     * Null leaves the fonts the layouts define.
     */
    private Typeface typeface;

    public PermissionDialog(Activity activity, String[] permissions, View.OnClickListener ok, View.OnClickListener cancel) {
        super(activity);
        this.permissions = permissions;
        this.okListener = ok;
        this.cancelListener = cancel;
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            // An id of 0 means the activity set no layout of its own.
            if (baseActivity.permissionDialogLayoutId != 0) layoutId = baseActivity.permissionDialogLayoutId;
            if (baseActivity.permissionItemLayoutId != 0) itemLayoutId = baseActivity.permissionItemLayoutId;
        }
    }

    /**
     * Only onCreate reads this, so it must be set before the dialog is first shown; a later call
     * changes nothing on screen.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        if (getWindow() != null) {
            // Clears the default dialog frame so only the layout's own background shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // A layout without the items container shows no list, and the buttons below are likewise
        // skipped when absent.
        ViewGroup items = (ViewGroup) findViewById(R.id.ly_permission_items);
        if (items != null && permissions != null) {
            for (String permission : permissions) {
                // The container is passed so the row's layout params resolve, but attachToRoot is
                // false so addView below adds each row exactly once.
                View item = getLayoutInflater().inflate(itemLayoutId, items, false);
                TextView name = (TextView) item.findViewById(R.id.tv_permission_name);
                if (name != null) name.setText(getLabel(permission));
                items.addView(item);
            }
        }

        View ok = findViewById(R.id.btn_permission_ok);
        if (ok != null) ok.setOnClickListener(okListener);
        View cancel = findViewById(R.id.btn_permission_cancel);
        if (cancel != null) cancel.setOnClickListener(cancelListener);

        // Walks from the decor view so the title, every row and the buttons all get the font.
        if (typeface != null) applyTypeface(getWindow().getDecorView());
    }

    /** The system's label of the permission, or its name without the package when it has none. */
    private CharSequence getLabel(String permission) {
        PackageManager pm = getContext().getPackageManager();
        try {
            CharSequence label = pm.getPermissionInfo(permission, 0).loadLabel(pm);
            // A label equal to the permission string counts as no label, so it falls through to
            // the short name.
            if (label != null && label.length() > 0 && !permission.contentEquals(label)) return label;
        } catch (PackageManager.NameNotFoundException e) {
            // no label: the plain name below
        }
        // For example, "android.permission.CAMERA" gives "CAMERA"; a name without a dot gives
        // lastIndexOf -1, so the whole string is kept.
        return permission.substring(permission.lastIndexOf('.') + 1);
    }

    /**
     * Recurses through view groups; buttons are text views and get the font too.
     */
    private void applyTypeface(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i));
            }
        }
    }
}
