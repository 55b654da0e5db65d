package com.cysavan.android.gpulumera.base;

import android.view.View;

import com.elvaren.base.BaseActivity;
import com.elvaren.base.ui.RippleClickListener;

/**
 * Base of the app's fragments: clicks and ripple clicks go to {@link #onClickView(View)};
 * {@link #hidePanel()} takes it off the screen; the edit hooks are for the editor screens.
 */
public class BaseFragment extends com.elvaren.base.ui.BaseFragment implements View.OnClickListener, RippleClickListener {

    private boolean settled;

    /**
     * Both click paths end in onClickView, so a subclass overrides that one method and handles
     * plain and ripple clicks alike.
     */
    @Override
    public void onClick(View v) {
        onClickView(v);
    }

    @Override
    public void onClickRipple(View view) {
        onClickView(view);
    }

    protected void onClickView(View v) {
    }

    /** Takes the panel off the screen: the fragment leaves its manager and can be added again. */
    public void hidePanel() {
        detachFragment();
    }

    /** Turns the activity's default back handling on or off. */
    public void setBackEnabled(boolean enabled) {
        // The cast is guarded: in another kind of activity, or with no activity (instanceof is
        // false on null), the call does nothing.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackEnabled(enabled);
        }
    }

    /** Marks whether the fragment's view has settled (false while it fades in). */
    protected void setSettled(boolean settled) {
        this.settled = settled;
    }

    /** The view's fade-out is over: the panel leaves the screen. */
    protected void onFadeOutEnd() {
        // Ending the fade-out detaches the fragment, so the panel can be added again later.
        hidePanel();
    }

    /** The edit is given up: its resources can go. */
    public void releaseEdit() {
    }

    /** The edit is over. */
    public void finishEdit() {
    }
}
