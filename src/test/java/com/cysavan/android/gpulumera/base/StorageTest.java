/*
 * Robolectric tests of where the camera screen stores pictures. Each test opens the camera screen
 * on a prepared device with mounted storage. It then drives the screen through its menu and
 * settings list, a system folder picker result, a lifecycle replay or a media broadcast. Each test
 * checks the save path kept in AppState and in the shared preferences. The static settings and
 * findText helpers open the settings list and find rows by their text.
 */
package com.cysavan.android.gpulumera.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavan.android.gpulumera.ShadowPlayServices;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.camera.CameraScreenTest;
import com.cysavan.android.gpulumera.filter.AppState;
import com.teacorp.foodcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

/** The save folder of the camera screen: SAF pick, refusal, storage check on resume, card removal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPlayServices.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StorageTest {
    /**
     * Kept so a test can replay lifecycle steps, such as the pause and resume below.
     */
    private ActivityController<ActivityCameraInternal> controller;
    private ActivityCameraInternal activity;

    @Before
    public void setUp() throws Exception {
        CameraScreenTest.setUpDevice();
        // Storage is mounted before the screen opens, so each test starts with storage present;
        // one test removes it later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(ActivityCameraInternal.class);
        activity = CameraScreenTest.open(controller);
    }

    /** Opens the settings panel from the menu; its rows, once loaded, laid out. */
    public static RecyclerView settings(Activity activity) throws Exception {
        activity.findViewById(R.id.btn_menu).performClick();
        // Idling for a full second lets tasks delayed by up to a second run before the next click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_setting).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.lv_navigation);
        // The rows are loaded, not present at once, so the test waits until the adapter reports at
        // least one.
        CameraScreenTest.await(() -> list.getAdapter().getItemCount() > 0);
        // An exact height of 4000 pixels makes the list lay out every row, not only those a 640dp
        // screen would show, so findText can reach rows further down.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    /** Taps the settings panel's "custom folder" row and answers the system folder picker with the tree. */
    private void pick(String relativePath) throws Exception {
        // Since the list is a RecyclerView, findText returns the whole row here, and the row
        // receives the click.
        findText(settings(activity), activity.getString(R.string.setting_save_path_custom)).performClick();

        // The tap must start the system folder picker for a result; its intent is reused when
        // answering it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // A tree URI of the external storage documents provider; the document id
        // "primary:DCIM/Picked" names that path on the primary shared volume.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + relativePath);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The TextView showing text; in a list, the row holding it. */
    public static View findText(View view, String text) {
        // startsWith also matches text that carries more after the wanted label; the first match
        // in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i), found = findText(child, text);
                // When the parent is a RecyclerView, the match is replaced by the list's direct
                // child, which is the row itself.
                if (found != null) return view instanceof RecyclerView ? child : found;
            }
        }
        return null;
    }

    @Test
    public void pickedFolderGetsTheCapture() throws Exception {
        final File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Picked");
        // mkdirs returns false when the folder already exists, so the test needs a fresh
        // directory.
        assertTrue(folder.mkdirs());
        pick("DCIM/Picked");
        assertEquals(folder.getAbsolutePath(), AppState.galleryPath);
        assertEquals(folder.getAbsolutePath(), activity.getSharedPreferences("pictail_pref", 0).getString("imageSavePath", null));

        activity.findViewById(R.id.btn_shot).performClick();
        // The capture is saved later, not at once, so the test waits until a saved picture path
        // exists.
        CameraScreenTest.await(() -> CameraScreenTest.savedPicture(activity) != null);
        assertEquals(folder, new File(CameraScreenTest.savedPicture(activity)).getParentFile());
    }

    @Test
    public void folderThatCannotBeWrittenIsRefused() throws Exception {
        String before = AppState.galleryPath;
        // DCIM/Gone is never created, so the picked folder does not exist and the stored path must
        // stay as it was.
        pick("DCIM/Gone");
        assertEquals(before, AppState.galleryPath);
        assertEquals(before, activity.getSharedPreferences("pictail_pref", 0).getString("imageSavePath", null));
    }

    @Test
    public void resumeWithTheStorageGoneShowsTheClearStorageDialog() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Pausing and then resuming makes the screen check storage again, now with the card
        // removed.
        controller.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(findText(dialog.getWindow().getDecorView(), activity.getString(R.string.clear_storage_alert)) != null);
    }

    @Test
    public void removedCardAfterThePanelClosedFallsBackToTheDefaultFolder() throws Exception {
        settings(activity);
        activity.findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the panel is closed, the stored path is moved onto a removable volume, and then a
        // media removal broadcast is sent for that volume's root.
        activity.getSharedPreferences("pictail_pref", 0).edit().putString("imageSavePath", "/storage/1234-5678/DCIM").commit();
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(new File("/storage/1234-5678"))));
        shadowOf(Looper.getMainLooper()).idle();
        // Both the in-memory path and the preference must fall back to AppState.photoDirectory.
        assertEquals(AppState.photoDirectory, AppState.galleryPath);
        assertEquals(AppState.photoDirectory, activity.getSharedPreferences("pictail_pref", 0).getString("imageSavePath", null));
    }
}
