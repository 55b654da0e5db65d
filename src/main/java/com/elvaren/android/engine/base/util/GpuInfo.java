package com.elvaren.android.engine.base.util;

import android.opengl.GLES20;

import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.device.DeviceCapabilities;

/**
 * The GPU of the current GL context; call {@link #detect()} on a GL thread.
 */
public class GpuInfo {
    /** 1 low, 2 middle, 3 high (DeviceCapabilities' scale); 0 before detect(). */
    public static int level = 0;
    public static int maxTextureSize;

    private GpuInfo() {
    }

    /** Reads the largest texture size of the current GL context and rates the device. */
    public static void detect() {
        int[] size = new int[1];
        // size[0] stays 0 if nothing is written, and a 0 leaves DeviceCapabilities as it was.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        maxTextureSize = size[0];
        if (maxTextureSize > 0) {
            DeviceCapabilities.setMaxTextureSize(maxTextureSize);
        }
        // The texture size is passed in first, so the level rating can take it into account.
        level = DeviceCapabilities.getDeviceLevel();
    }

    /**
     * Limits EngineConfig's image sizes to what the GPU can hold as one texture, and marks the
     * config as set.
     */
    public static void initConfig() {
        // Before detect(), or with a size of 0, the config sizes are left as they are.
        if (maxTextureSize > 0) {
            if (maxTextureSize < 4000) {
                // The editor's own limit (0) allows up to 4000 pixels a side.
                EngineConfig.maxImageSize = maxTextureSize;
            }
            // Each size can only be lowered, never raised. For example, maxPicSize 4096 with a
            // 2048 texture limit becomes 2048.
            EngineConfig.maxPicSize = Math.min(EngineConfig.maxPicSize, maxTextureSize);
            EngineConfig.maxPreviewSize = Math.min(EngineConfig.maxPreviewSize, maxTextureSize);
            EngineConfig.maxPictureSize = Math.min(EngineConfig.maxPictureSize, maxTextureSize);
            EngineConfig.maxResizeSize = Math.min(EngineConfig.maxResizeSize, maxTextureSize);
            EngineConfig.resizeSize = Math.min(EngineConfig.resizeSize, maxTextureSize);
        }
        // Falls back to 1 (low) when detect() has not run.
        EngineConfig.gpuConfig = level > 0 ? level : 1;
    }
}
