/*
 * Extends the base custom dialog with app styles that apply only when the dialog type is CUSTOM,
 * picked by name through setStyleName. The chosen style decides the layout resource, restyles
 * fonts and margins once the base class has bound its views, and lets a FACE_DETECT_FAILED dialog
 * close on touch. Because the base class reads dialogStyle through getLayoutResId and initViews,
 * setStyleName has to run before those hooks are used.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.util.AppFonts;
import com.teacorp.foodcam.R;

/**
 * Adds app-specific styles on top of the base CUSTOM dialog type, chosen by name through
 * setStyleName.
 */
public class CustomDialog extends com.elvaren.base.ui.CustomDialog {

    public CustomDialog(Context context, String message, com.elvaren.base.ui.CustomDialog.CustomDialogListener listener) {
        super(context, message, listener);
    }

    public CustomDialog(Context context, String title, String message, com.elvaren.base.ui.CustomDialog.CustomDialogListener listener) {
        super(context, title, message, listener);
    }

    public enum DialogStyle {
        CUSTOM,
        CANDY_INDUCE,
        FACE_DETECT_FAILED
    }

    /**
     * Starts as CUSTOM, which matches no case in the switches below, so the dialog stays unstyled
     * until setStyleName picks another constant.
     */
    protected DialogStyle dialogStyle = DialogStyle.CUSTOM;

    private boolean dismissOnTouch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only CANDY_INDUCE maps to its own layout; every other style, and any non-CUSTOM type,
     * returns -1.
     */
    @Override
    protected int getLayoutResId() {
        int layoutId = -1;
        if (dialogType == com.elvaren.base.ui.CustomDialog.DialogType.CUSTOM) {
            switch (dialogStyle) {
                case CANDY_INDUCE:
                    layoutId = R.layout.custom_dialog_candy_induce;
                    break;

            }
        }

        return layoutId;
    }

    /**
     * The name must match a DialogStyle constant exactly, or valueOf throws
     * IllegalArgumentException. It is parsed before the base call so the style is known before the
     * base class continues.
     */
    @Override
    public com.elvaren.base.ui.CustomDialog setStyleName(String styleName) {
        dialogStyle = DialogStyle.valueOf(styleName);

        return super.setStyleName(styleName);
    }

    /**
     * For a CUSTOM dialog in FACE_DETECT_FAILED style, any touch event that reaches the dialog
     * dismisses it; the event is still passed to the base class.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dialogType == com.elvaren.base.ui.CustomDialog.DialogType.CUSTOM) {
            if (dialogStyle == DialogStyle.FACE_DETECT_FAILED) {
                dismiss();
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Styling runs after super.initViews so that the base class has already bound the title,
     * message, button and icon views.
     */
    @Override
    protected void initViews() {
        super.initViews();

        if (dialogType == com.elvaren.base.ui.CustomDialog.DialogType.CUSTOM) {
            switch (dialogStyle) {
                case CANDY_INDUCE:
                    styleCandyInduce();
                    break;
                case FACE_DETECT_FAILED:
                    styleFaceDetectFailed();
                    break;
            }
        }
    }

    private  void styleFaceDetectFailed() {
    }

    /**
     * Uses the induce dimensions for the title and message fonts; the buttons get a font only when
     * they are TextViews, because applyFont takes a TextView array.
     */
    private void styleCandyInduce() {
        scaleHelper.applyFont(AppFonts.defaultFont, R.dimen.custom_dialog_induce_title_text_size, new TextView[]{titleView});
        scaleHelper.applyFont(AppFonts.defaultFont, R.dimen.custom_dialog_induce_message_text_size, new TextView[]{messageView});

        if (positiveButton != null && positiveButton instanceof TextView) {
            scaleHelper.applyFont(AppFonts.defaultFont, R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{(TextView) positiveButton});
        }

        if (negativeButton != null && negativeButton instanceof TextView) {
            scaleHelper.applyFont(AppFonts.defaultFont, R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{(TextView) negativeButton});
        }

        // Margins are overridden only when scaleHelper reports that the layout needs adjusting.
        // The casts assume the content wrapper is a LinearLayout and that the icon and title
        // params are MarginLayoutParams.
        if (scaleHelper.shouldAdjustLayout()) {
            LinearLayout llContents = (LinearLayout) dialogView.findViewById(R.id.ly_dialog_content_wrapper);
            LinearLayout.MarginLayoutParams lpContents = (LinearLayout.MarginLayoutParams) llContents.getLayoutParams();
            lpContents.topMargin = getDimensionPixel(R.dimen.custom_dialog_induce_wrapper_margin_top);
            lpContents.leftMargin = lpContents.rightMargin = getDimensionPixel(R.dimen.custom_dialog_induce_wrapper_margin_lr);
            lpContents.bottomMargin = getDimensionPixel(R.dimen.custom_dialog_induce_margin_bottom);
            llContents.setLayoutParams(lpContents);


            LinearLayout.MarginLayoutParams lpIcon = (LinearLayout.MarginLayoutParams) iconView.getLayoutParams();
            lpIcon.bottomMargin = getDimensionPixel(R.dimen.custom_dialog_induce_icon_margin_bottom);
            iconView.setLayoutParams(lpIcon);

            LinearLayout.MarginLayoutParams lpTitle = (LinearLayout.MarginLayoutParams) titleView.getLayoutParams();
            lpTitle.bottomMargin = getDimensionPixel(R.dimen.custom_dialog_induce_title_margin_bottom);
            titleView.setLayoutParams(lpTitle);
        }

    }
}
