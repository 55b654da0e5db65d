package com.cysavan.android.gpulumera.filter.guide;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teacorp.foodcam.R;

/**
 * The camera guide: one step (an event) the user is shown over the preview, e.g. "swipe to switch
 * the filter". The screen reports the user's gestures; when the step is handled the guide ends and
 * its dismiss listener hears it. Each step shows one line of text over a dim layer.
 */
public class GuideFragment extends Fragment {

    /** Guide steps, the gestures that answer them, and what a gesture asked for. */
    public enum CameraEvent {
        CAMERA_SWITCH_FILTER, CAMERA_SHOW_FILTER, CAMERA_CHANGE_CAMERA,
        SWIPE_LEFT, SWIPE_RIGHT, SWITCH_FORWARD, SWITCH_BACKWARD, NONE;

        /**
         * Stored on the enum constant, so every guide holding this step sees the same gesture
         * until setEvent clears it.
         */
        private CameraEvent gesture;

        /** The gesture the user made on this step. */
        public void trigger(CameraEvent gesture) {
            this.gesture = gesture;
        }
    }

    public interface GuideDismissListener {
        /** @param showButtonEffect the step was done by the user, so the screen acts on it */
        void onDismiss(boolean showButtonEffect);
    }

    /** The step as the user answered it. */
    public class Guide {
        private final CameraEvent step;

        Guide(CameraEvent step) {
            this.step = step;
        }

        /** A swipe left switches the filter forward, a swipe right backward; NONE otherwise. */
        public CameraEvent getEvent() {
            // With no step or no gesture yet, the result is NONE.
            if (step == null || step.gesture == null) return CameraEvent.NONE;
            switch (step.gesture) {
                case SWIPE_LEFT:
                    return CameraEvent.SWITCH_FORWARD;
                case SWIPE_RIGHT:
                    return CameraEvent.SWITCH_BACKWARD;
                default:
                    return CameraEvent.NONE;
            }
        }
    }

    /**
     * The dismiss listener always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraEvent event = CameraEvent.NONE;
    private boolean handled;
    private GuideDismissListener dismissListener;

    public void setDismissListener(GuideDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setEvent(CameraEvent event) {
        this.event = event;
        this.handled = false;
        // Clears a gesture left on the constant by an earlier use of the same step.
        if (event != null) event.trigger(null);
    }

    public CameraEvent getEvent() {
        return event;
    }

    public CameraEvent getCurrentEvent() {
        return event;
    }

    public Guide getCurrentGuide() {
        return new Guide(event);
    }

    /**
     * The user did what the step asks. The guide ends right after, once the gesture that did it
     * has been reported too.
     */
    public void setEventHandled(boolean handled) {
        // Repeating the same value does nothing, so the listener hears a step once. Setting false
        // arms it again without telling anyone.
        if (this.handled == handled) return;
        this.handled = handled;
        if (handled) {
            // Runs on a later main-loop turn, after the current call returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dismissListener != null) dismissListener.onDismiss(true);
                }
            });
        }
    }

    public boolean isCompleted() {
        return handled;
    }

    /** Showing a step the user has not done yet. */
    public boolean isActive() {
        return isAdded() && !handled;
    }

    /** Removes the guide from the screen. */
    public void dismiss(boolean animate) {
        // Does nothing when not attached. commitAllowingStateLoss lets it run after the state is
        // saved.
        FragmentManager manager = getFragmentManager();
        if (manager != null && isAdded()) {
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /** The user leaves the guide without doing the step (back); true when it was showing. */
    public boolean dismiss() {
        if (!isAdded()) return false;
        // The listener gets false, the step not done, and takes over the removal. Without a
        // listener the guide removes itself.
        if (dismissListener != null) {
            dismissListener.onDismiss(false);
        } else {
            dismiss(false);
        }
        return true;
    }

    public boolean close() {
        return dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A dim layer over the preview; it takes no touches, so the screen still sees the gestures.
        FrameLayout layer = new FrameLayout(inflater.getContext());
        // ARGB: an alpha of 0x66 (102 of 255) gives about 40 % black.
        layer.setBackgroundColor(0x66000000);
        layer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The step's art is a line that says what the step asks.
        int ask = event == CameraEvent.CAMERA_SWITCH_FILTER ? R.string.guide_switch_filter
                : event == CameraEvent.CAMERA_SHOW_FILTER ? R.string.guide_show_filter
                : event == CameraEvent.CAMERA_CHANGE_CAMERA ? R.string.guide_change_camera : 0;
        // Gesture events and NONE have no line, so only the dim layer shows.
        if (ask != 0) {
            TextView text = new TextView(inflater.getContext());
            text.setText(ask);
            text.setTextColor(Color.WHITE);
            // A 4 px dark shadow keeps the white text readable over a light preview.
            text.setShadowLayer(4, 0, 0, 0xAA000000);
            layer.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        return layer;
    }
}
