package com.cysavan.android.gpulumera.config;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.base.util.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CsProbeImageSaverTest {
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Context c = RuntimeEnvironment.getApplication();
        File dir = new File(com.cysavan.android.gpulumera.filter.AppState.galleryPath);
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        final AtomicReference<Uri> uri = new AtomicReference<>();
        ImageSaver s = ImageSaver.getOrCreate(c, new MessageHandler(Looper.getMainLooper()));
        s.saveCaptured(b, c.getContentResolver(), "t1", 1700000000000L, null, dir.getAbsolutePath(), "t1.jpg",
                new ImageSaver.SaveCallback() {
                    public void onUriSaved(Uri u, boolean d) {}
                    public void onUriReady(Uri u) {}
                    public void onBitmapReady(Bitmap bm) {}
                    public void onUriAndBitmapReady(Uri u, Bitmap bm) { uri.set(u); }
                }, false, false, false, false, new CameraEngineView(new Filter()), 90, false, null, null, false);
        for (int i = 0; i < 100 && uri.get() == null; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        File f = new File(dir, "t1.jpg");
        System.out.println("PROBE uri=" + uri.get() + " exists=" + f.exists() + " len=" + f.length());
        byte[] head = new byte[4]; java.io.FileInputStream in = new java.io.FileInputStream(f); in.read(head);
        System.out.println("PROBE head=" + Integer.toHexString(head[0]&0xff) + Integer.toHexString(head[1]&0xff));
        Cursor cur = c.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        System.out.println("PROBE cursor=" + (cur == null ? "null" : cur.getCount()) + " dir=" + dir + " list=" + java.util.Arrays.toString(dir.list()));
        assertTrue(f.exists());
    }
}
