/*
 * Checks that calling FaceStickerData.setBitmaps again with fewer bitmaps leaves exactly one
 * texture per new bitmap, 2 rather than 3 or 5, on Robolectric's GLES20.
 */
package com.elvaren.android.engine.face;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A sticker's bitmaps turned into GL textures, on Robolectric's GLES20 (ids, no pixels). */
@RunWith(RobolectricTestRunner.class)
public class FaceStickerDataTest {

    @Test
    public void newBitmapsReplaceTheOldTextures() {
        FaceStickerData sticker = new FaceStickerData();
        sticker.setBitmaps(bitmaps(3), 1);

        sticker.setBitmaps(bitmaps(2), 1);

        assertEquals(2, sticker.getTextures().size());
    }

    /**
     * Returns count separate blank 4x4 bitmaps; their pixels do not matter because no pixels are
     * drawn.
     */
    private static ArrayList<Bitmap> bitmaps(int count) {
        ArrayList<Bitmap> list = new ArrayList<Bitmap>();
        for (int i = 0; i < count; i++) {
            list.add(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }
        return list;
    }
}
