package com.elvaren.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.elvaren.base.util.ScreenScaler;
import com.teacorp.foodcam.R;

/**
 * Full-screen, transparent dialog with an optional title, a message and a positive and a negative
 * button that report to a {@link CustomDialogListener} (without a listener a button just dismisses).
 * The layout is the subclass's {@link #getLayoutResId()}, else for the CUSTOM type the one given to
 * {@link #setLayout(int)}, else custom_dialog_normal. After the layout is set, {@link #initViews()}
 * binds the views (tv_title, tv_message, btn_posi, btn_nega, iv_icon) and {@link #resizeViews()}
 * sizes them.
 */
public class CustomDialog extends Dialog implements View.OnClickListener, RippleClickListener {

    public interface CustomDialogListener {
        void onPositive(CustomDialog dialog);

        void onNegative(CustomDialog dialog);
    }

    public enum DialogType {
        NORMAL,
        CUSTOM
    }

    protected DialogType dialogType = DialogType.NORMAL;
    protected String styleName;
    /**
     * -1 means no layout was given; onCreate then falls back to the default layout.
     */
    protected int layoutId = -1;
    protected CustomDialogListener listener;

    protected String title;
    protected String message;

    /** The inflated layout. */
    protected View dialogView;
    /** Full-screen root and dialog box, bound by the subclasses that resize them. */
    protected ViewGroup rootLayout;
    protected ViewGroup dialogLayout;
    protected TextView titleView;
    protected TextView messageView;
    protected View positiveButton;
    protected View negativeButton;
    protected View iconView;
    protected ScreenScaler scaleHelper;

    public CustomDialog(Context context) {
        this(context, null, null, null);
    }

    public CustomDialog(Context context, String message, CustomDialogListener listener) {
        this(context, null, message, listener);
    }

    public CustomDialog(Context context, String title, String message, CustomDialogListener listener) {
        super(context);
        this.title = title;
        this.message = message;
        this.listener = listener;
        scaleHelper = ScreenScaler.getInstance(context);
    }

    public void setDialogListener(CustomDialogListener listener) {
        this.listener = listener;
    }

    public CustomDialog setStyle(DialogType type) {
        dialogType = type;
        return this;
    }

    public CustomDialog setStyleName(String name) {
        styleName = name;
        return this;
    }

    /** The layout of a CUSTOM dialog. */
    public CustomDialog setLayout(int layoutResId) {
        layoutId = layoutResId;
        return this;
    }

    /** A subclass's own layout; -1 leaves the choice to the type and {@link #setLayout(int)}. */
    protected int getLayoutResId() {
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int resId = getLayoutResId();
        // A subclass's layout wins. The one from setLayout counts only for a CUSTOM dialog, so a
        // NORMAL dialog ignores it.
        if (resId == -1 && dialogType == DialogType.CUSTOM) {
            resId = layoutId;
        }
        if (resId == -1) {
            resId = R.layout.custom_dialog_normal;
        }
        // Inflated without a parent, so the root's layout params are dropped; the window below is
        // made full-screen instead.
        dialogView = getLayoutInflater().inflate(resId, null, false);
        setContentView(dialogView);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full-screen, so the layout's root decides where the dialog box sits on the
            // transparent window.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Binding comes first because resizeViews in subclasses sizes the views bound here.
        initViews();
        resizeViews();
    }

    /** Binds the title, message, buttons and icon, fills the texts and wires the buttons. */
    protected void initViews() {
        titleView = (TextView) dialogView.findViewById(R.id.tv_title);
        messageView = (TextView) dialogView.findViewById(R.id.tv_message);
        positiveButton = dialogView.findViewById(R.id.btn_posi);
        negativeButton = dialogView.findViewById(R.id.btn_nega);
        iconView = dialogView.findViewById(R.id.iv_icon);

        if (titleView != null) {
            // A null or empty title hides the title view; a null message keeps the layout's own
            // text.
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
            }
        }
        if (messageView != null && message != null) {
            messageView.setText(message);
        }
        wireButton(positiveButton);
        wireButton(negativeButton);
    }

    private void wireButton(View button) {
        // A ripple button reports through onClickRipple once its ripple ends, not through a plain
        // click listener, so it clicks once, after the ripple.
        if (button instanceof RippleRelativeLayout) {
            ((RippleRelativeLayout) button).setOnClickRippleListener(this);
        } else if (button != null) {
            button.setOnClickListener(this);
        }
    }

    /** Sizes the bound views to the screen; the subclasses add their own sizes. */
    protected void resizeViews() {
    }

    protected int getDimensionPixel(int dimenRes) {
        // Truncates the scaled size to whole pixels.
        return (int) scaleHelper.getDimension(dimenRes);
    }

    @Override
    public void onClick(View v) {
        // When a listener is set, the dialog stays open and the listener must dismiss it.
        if (v == positiveButton) {
            if (listener != null) {
                listener.onPositive(this);
            } else {
                dismiss();
            }
        } else if (v == negativeButton) {
            if (listener != null) {
                listener.onNegative(this);
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void onClickRipple(View view) {
        // Ripple buttons end up here, so both kinds of button share one path.
        onClick(view);
    }
}
