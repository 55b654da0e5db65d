// Stand-in for the maker's native GL read-back (a JNI library, not available here): see below.
package com.elvaren.android.engine.video.jni;

import android.opengl.GLES20;

import com.elvaren.android.engine.video.FFmpeg;

import java.nio.ByteBuffer;

/**
 * STAND-IN for the app maker's native GL helper (a JNI library, not available here):
 * glReadPixels into a native address, which in this build is a frame address of the FFmpeg
 * stand-in's video pool.
 */
public class NativeGL {
    private NativeGL() {
    }

    public static void glReadPixels(int x, int y, int width, int height, int format, int type, long address) {
        ByteBuffer target = FFmpeg.bufferAt(address);
        if (target == null) {
            return;
        }
        target.clear();
        GLES20.glReadPixels(x, y, width, height, format, type, target);
    }
}
