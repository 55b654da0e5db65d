/*
 * Keeps one ARGB pixel array in row-major order (index y * width + x) plus its size. Each
 * transform swaps in a new array and size, so calls chain before getBitmap or getBitmapAndFree
 * reads the result out. Once getBitmapAndFree has nulled the array, every transform returns at
 * once and getBitmap gives null. glTexImage2D is static and needs only a GL context current on the
 * calling thread.
 */
package com.cysavan.android.jni;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * The app's image library: holds a copy of a bitmap's pixels, scales and rotates that copy and gives
 * it back as a bitmap; uploads bitmaps to GL textures.
 */
public class ImageNativeLibrary {

    public enum ScaleMethod {NearestNeighbour, BilinearInterpolation}

    private int[] pixels;
    private int width;
    private int height;

    /**
     * Copies the bitmap's pixels, so the bitmap may be recycled right after.
     */
    public ImageNativeLibrary(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void scaleBitmap(int newWidth, int newHeight, ScaleMethod method) {
        if (pixels == null || newWidth <= 0 || newHeight <= 0) {
            return;
        }
        int[] out = new int[newWidth * newHeight];
        // Source pixels per target pixel on each axis; e.g. 4 wide to 2 wide gives xRatio 2, so in
        // the nearest-neighbour branch target x = 1 reads source x = 2.
        float xRatio = (float) width / newWidth;
        float yRatio = (float) height / newHeight;
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                if (method == ScaleMethod.NearestNeighbour) {
                    int sx = Math.min(width - 1, (int) (x * xRatio));
                    int sy = Math.min(height - 1, (int) (y * yRatio));
                    out[y * newWidth + x] = pixels[sy * width + sx];
                } else {
                    // Maps target pixel centres onto source centres and clamps negatives to 0;
                    // e.g. 2 wide to 4 wide gives ratio 0.5, so x = 1 lands at 0.25: x0 = 0, x1 =
                    // 1, dx = 0.25. At the right edge x1 is clamped to x0, so both samples are one
                    // pixel.
                    float fx = Math.max(0f, (x + 0.5f) * xRatio - 0.5f);
                    float fy = Math.max(0f, (y + 0.5f) * yRatio - 0.5f);
                    int x0 = Math.min(width - 1, (int) fx);
                    int y0 = Math.min(height - 1, (int) fy);
                    int x1 = Math.min(width - 1, x0 + 1);
                    int y1 = Math.min(height - 1, y0 + 1);
                    float dx = fx - x0;
                    float dy = fy - y0;
                    out[y * newWidth + x] = blend(pixels[y0 * width + x0], pixels[y0 * width + x1],
                            pixels[y1 * width + x0], pixels[y1 * width + x1], dx, dy);
                }
            }
        }
        pixels = out;
        width = newWidth;
        height = newHeight;
    }

    /**
     * Interpolates each of the four 8-bit channels, alpha included, on its own: along dx on the
     * top and bottom rows, then along dy between them. E.g. values 0 and 255 with dx 0.25, dy 0
     * give 63.75, rounded to 64.
     */
    private static int blend(int c00, int c10, int c01, int c11, float dx, float dy) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            float top = ((c00 >>> shift) & 0xff) * (1 - dx) + ((c10 >>> shift) & 0xff) * dx;
            float bottom = ((c01 >>> shift) & 0xff) * (1 - dx) + ((c11 >>> shift) & 0xff) * dx;
            int v = Math.round(top * (1 - dy) + bottom * dy);
            result |= (Math.min(255, v) & 0xff) << shift;
        }
        return result;
    }

    public void rotateClockwise90() {
        if (pixels == null) return;
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Source (x, y) goes to row x, column height - 1 - y of an image that is height
                // pixels wide; e.g. a 2 x 1 row puts its left pixel on top.
                out[x * height + (height - 1 - y)] = pixels[y * width + x];
            }
        }
        // The sizes are swapped only now, because the loops above index with the old width and
        // height.
        swapSize(out);
    }

    public void rotateCounterClockwise90() {
        if (pixels == null) return;
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Source (x, y) goes to row width - 1 - x, column y; e.g. a 2 x 1 row puts its
                // right pixel on top.
                out[(width - 1 - x) * height + y] = pixels[y * width + x];
            }
        }
        swapSize(out);
    }

    public void rotate180() {
        if (pixels == null) return;
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            out[pixels.length - 1 - i] = pixels[i];
        }
        pixels = out;
    }

    private void swapSize(int[] out) {
        pixels = out;
        int w = width;
        width = height;
        height = w;
    }

    public Bitmap getBitmap() {
        if (pixels == null) {
            return null;
        }
        // Builds a new immutable bitmap from the array's values, so later transforms leave a
        // bitmap already returned as it is.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public Bitmap getBitmapAndFree() {
        Bitmap bitmap = getBitmap();
        pixels = null;
        return bitmap;
    }

    /**
     * Uploads the bitmap into a GL_TEXTURE_2D of the current context: a new texture when textureId
     * is -1, else the given one. Returns the texture id.
     */
    public static int glTexImage2D(Bitmap bitmap, int textureId) {
        int[] textures = new int[1];
        // -1 means no texture yet: a new one is generated with linear filtering and edge clamping,
        // and it gets storage sized to the bitmap.
        if (textureId == -1) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            // Reuses the texture by overwriting it from its origin, so its storage must already be
            // at least the bitmap's size; the texture stays bound in both branches.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            textures[0] = textureId;
        }
        return textures[0];
    }

    /**
     * The key of the app's encrypted shader files: a hidden resource, not served here.
     */
    public static byte[] loadFilterStringKey() {
        return null;
    }

    /**
     * The block table of the app's scrambled filter images: a hidden resource, not served here.
     */
    public static int[] loadCandyFilters() {
        return new int[0];
    }
}
