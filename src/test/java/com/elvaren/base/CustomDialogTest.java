/*
 * Checks both CustomDialog classes: the gpulumera one with a listener and the base one without.
 */
package com.elvaren.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.elvaren.base.ui.CustomDialog;
import com.teacorp.foodcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets its own started
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void buttonsReportToTheListener() {
        final List<String> calls = new ArrayList<>();
        CustomDialog.CustomDialogListener listener = new CustomDialog.CustomDialogListener() {
            @Override
            public void onPositive(CustomDialog dialog) {
                calls.add("positive");
            }

            @Override
            public void onNegative(CustomDialog dialog) {
                calls.add("negative");
            }
        };
        // The gpulumera dialog takes the listener type declared in
        // com.elvaren.base.ui.CustomDialog.
        com.cysavan.android.gpulumera.ui.CustomDialog dialog =
                new com.cysavan.android.gpulumera.ui.CustomDialog(activity, "Title", "Message", listener);
        // The style setters chain, returning the dialog; the CUSTOM style named CANDY_INDUCE must
        // still inflate the content wrapper checked below.
        dialog.setStyle(CustomDialog.DialogType.CUSTOM).setStyleName("CANDY_INDUCE");
        dialog.show();

        assertNotNull(dialog.findViewById(R.id.ly_dialog_content_wrapper));
        dialog.findViewById(R.id.btn_posi).performClick();
        dialog.findViewById(R.id.btn_nega).performClick();
        // Each button reaches its own listener method, in click order.
        assertEquals(Arrays.asList("positive", "negative"), calls);
    }

    @Test
    public void withoutListenerAButtonDismisses() {
        // With a null listener, pressing the negative button closes the dialog.
        CustomDialog dialog = new CustomDialog(activity, "Message", null);
        dialog.show();

        dialog.findViewById(R.id.btn_nega).performClick();
        assertFalse(dialog.isShowing());
    }
}
