/*
 * Camera fragment that customises its base class with its own layout, seek bar spacing, shutter
 * behaviour and animation settings. The shutter's colour and enabled state follow the chosen
 * picture ratio, and the seek bar is shown only for filters that are neither locked nor
 * highlighted.
 */
package com.cysavan.android.gpulumera.camera;

import android.view.ViewGroup;

import com.elvaren.android.filter.model.FilterVo;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.fragment.BaseCameraFragment;
import com.teacorp.foodcam.R;

public class FilterCameraFragment extends BaseCameraFragment {
    /**
     * Stored as a float but handed to the base class truncated by getScale, e.g. 1.8 becomes 1.
     */
    private float scale;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_filter_camera;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    protected int getScale() {
        return (int) scale;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getContentView() != null) {
        }
    }

    @Override
    protected void applySeekBarPadding() {
        // Extra padding and a bottom margin are applied only on large screens, and only when the
        // seek bar exists.
        if (uiHelper.isLargeScreen()) {
            int lr = (int) uiHelper.getDimension(R.dimen.activity_camera_seekbar_beauty_padding_lr);
            if (seekBar != null) {
                seekBar.setPadding(lr, (int) uiHelper.getDimension(R.dimen.activity_camera_seekbar_beauty_padding_top),
                        lr, seekBar.getPaddingBottom());
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) seekBar.getLayoutParams();
                lp.bottomMargin = (int) uiHelper.getDimension(R.dimen.activity_camera_seekbar_beauty_margin_bottom);
                seekBar.setLayoutParams(lp);
            }
        }
    }

    @Override
    protected int getDefaultColor() {
        // The same value that the full-ratio case below gives the shutter.
        return -570425345;
    }

    @Override
    public void onPictureSizeChanged(CameraBaseActivity.PicRatio type) {
        super.onPictureSizeChanged(type);
        // The full-screen ratio disables the shutter and gives it the default colour, while 4:3
        // and 1:1 enable it with a second colour. Ratios not listed here leave the shutter as the
        // base class set it.
        switch (type) {
            case PIC_FULL:
                getShutterButton().setColor(-570425345);
                getShutterButton().setEnabled(false);
                break;
            case PIC_4X3:
            case PIC_1X1:
                getShutterButton().setColor(-12237499);
                getShutterButton().setEnabled(true);
                break;
        }
    }

    @Override
    public boolean isShutterEnabled() {
        return true;
    }

    @Override
    protected boolean isSeekbarVisible() {
        return true;
    }

    @Override
    protected int getAnimationDuration() {
        return 300;
    }

    @Override
    protected void onFilterChanged(FilterVo filterVo, boolean needAnimation) {
        // The seek bar is hidden for locked or highlighted filters, and needAnimation decides
        // whether the change is animated.
        setSeekbarVisible(!filterVo.isLocked() && !filterVo.isHighlighted(), needAnimation);
    }

    @Override
    protected void updateSeekbarPosition() {
        setSeekbarPosition(AppState.needBottomResize ? AppState.screenSize.y / 2 : AppState.screenSize.y / 2);
    }

    @Override
    protected boolean isAnimating() {
        return false;
    }

    @Override
    protected float getPivotOffset() {
        // Negative half of the control size, e.g. a size of 120 gives -60.
        return -(getControlSize() / 2);
    }

}
