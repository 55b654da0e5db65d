package com.elvaren.base.ui;

import android.view.View;

/**
 * Click callback of a {@link RippleRelativeLayout}: called once the ripple of a tap has spread.
 */
public interface RippleClickListener {

    /**
     * Not called for a tap whose ripple a newer tap cancels; only the last tap reports.
     */
    void onClickRipple(View view);
}
