package com.elvaren.android.engine.base.device;

import android.os.Build;

import java.io.File;

/**
 * What the device can do, judged from its CPU count, the app's heap limit, the GPU's largest
 * texture and the API level. Device level: 1 low, 2 middle, 3 high.
 */
public class DeviceCapabilities {
    /**
     * Bytes in a megabyte, for both the heap limit and free space.
     */
    private static final long MB = 1024L * 1024L;

    /**
     * 0 until setMaxTextureSize is called. getDeviceLevel skips the texture test while it is 0.
     */
    private static int maxTextureSize;

    private DeviceCapabilities() {
    }

    /** The GPU's GL_MAX_TEXTURE_SIZE, once read on a GL thread (0 = not known). */
    public static void setMaxTextureSize(int size) {
        maxTextureSize = size;
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    private static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    private static long getHeapLimitMb() {
        // The heap limit of this process, not the device's RAM. A 256 MB limit gives 256.
        return Runtime.getRuntime().maxMemory() / MB;
    }

    /** 1 low, 2 middle, 3 high. */
    public static int getDeviceLevel() {
        // Any one weak point makes the device low. For example, 8 CPUs with a 96 MB heap is still
        // level 1.
        if (getCpuCount() <= 2 || getHeapLimitMb() < 128 || (maxTextureSize > 0 && maxTextureSize < 4096)) {
            return 1;
        }
        // High needs all three conditions. A device that is not low and misses any of them is
        // middle.
        if (getCpuCount() >= 8 && getHeapLimitMb() >= 256 && getApiLevel() >= Build.VERSION_CODES.LOLLIPOP) {
            return 3;
        }
        return 2;
    }

    public static boolean isLowEndDevice() {
        return getDeviceLevel() == 1;
    }

    /** Too little memory for the largest picture quality. */
    public static boolean isLimitedDevice() {
        return isLowMemory();
    }

    public static boolean isLowMemory() {
        // 192 lies between the low (128) and high (256) heap limits, so a middle device can still
        // count as low on memory.
        return getHeapLimitMb() < 192;
    }

    public static boolean isLowCpuDevice() {
        return getCpuCount() <= 4;
    }

    public static boolean isHighPerformance() {
        return getDeviceLevel() >= 3;
    }

    /** MediaCodec with a Surface input and MediaMuxer (API 18). */
    public static boolean isEncoderSupported() {
        return getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** Recording without a length limit: the hardware encoder on a device above the low level. */
    public static boolean supportsLongDuration() {
        return isEncoderSupported() && getDeviceLevel() >= 2;
    }

    /** Record at the smaller encoder size (a weak CPU). */
    public static boolean useReducedEncoderSize() {
        return isLowCpuDevice();
    }

    /**
     * Free megabytes on the volume holding path (the nearest existing folder above it when it does
     * not exist yet).
     */
    public static long getFreeSpaceMb(File path) {
        File dir = path;
        // Walks up to the nearest existing folder, since getUsableSpace of a missing file reports
        // 0.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            // A relative path with no existing folder above it ends at null and reports no space.
            return 0;
        }
        return dir.getUsableSpace() / MB;
    }
}
