/*
 * Holds the recording engine's process-wide settings and counters as mutable static fields, plus
 * output paths under the public Movies folder. Values that depend on the device or on other fields
 * are computed once when the class loads. getTestOutputPath builds the output path lazily and
 * caches it in testOutputPath, which hasCurrentFile and getCurrentFile then read.
 */
package com.elvaren.android.engine.video.record;

import android.os.Environment;

import com.elvaren.android.engine.base.device.DeviceCapabilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoConfig {
    public static boolean enableLog = true;
    public static boolean enableTestOutput = true;
    public static boolean enableDebugFrames = true;

    /**
     * Read once at class load; the paths below are concatenated from it at that moment, so
     * reassigning MOVIES_DIR later leaves them unchanged.
     */
    public static String MOVIES_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    public static String CANDY_VIDEO_PATH = MOVIES_DIR + "/candy.mp4";
    public static String CANDY_PCM_PATH = MOVIES_DIR + "/candy.pcm";
    public static String PNG_DIR = MOVIES_DIR + "/png";
    public static String TEMP_AUDIO_PATH = MOVIES_DIR + "/temp_audio.mp4";
    public static String CHEER_VIDEO_PATH = MOVIES_DIR + "/cheer.mp4";
    /**
     * Computed the same way as MOVIES_DIR but held separately; saveDirectory copies its value at
     * load time, so later changes here do not reach it.
     */
    public static String MOVIES_ROOT = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    public static String testOutputPath = null;

    /**
     * The first call fixes the path for the rest of the process unless testOutputPath is reset to
     * null. With enableTestOutput it names a new timestamped file, otherwise a fixed file in
     * MOVIES_ROOT.
     */
    public static String getTestOutputPath() {
        if (VideoConfig.testOutputPath == null) {
            if (VideoConfig.enableTestOutput) {
                VideoConfig.testOutputPath = createOutputPath("/VIDEO_TEST_", ".mp4");
            } else {
                VideoConfig.testOutputPath = VideoConfig.MOVIES_ROOT + "/candy_post_done.mp4";
            }
        }
        return VideoConfig.testOutputPath;
    }

    public static String outputPath = null;

    /**
     * Four x,y pairs covering the whole clip space, in the order bottom-left, bottom-right,
     * top-left, top-right.
     */
    public static final float QUAD_VERTICES[] = {
            -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f,
    };

    /**
     * Picked once per process from DeviceCapabilities; isMaxDuration is true only when
     * recordDuration is set to exactly this value.
     */
    public static final long MAX_DURATION = DeviceCapabilities.supportsLongDuration() ? 9007199254740991L : 9000000L;

    public static int START_DELAY_MS = 200;
    public static long recordDuration = 3000L;
    public static int longRecordDuration = 6000;
    public static int splitCount = 2;
    public static int targetFps = 29;
    public static int maxFps = 9999;
    public static int microsPerSecond = 1000000;
    public static int audioSampleRate = 44100;
    public static int audioChannelCount = 1;

    public static boolean detectFaceOnRecordingOnly = true;
    public static boolean detectNoFaceForLong = true;
    public static boolean detectFaceAfterRecording = false;
    public static boolean detectFaceDoubleCheck = false;
    public static boolean useMeshDetection = true;
    public static boolean useMeshFilter = true;

    /**
     * Fixed at class load, so later DeviceCapabilities answers do not update it.
     */
    public static boolean highPerformanceMode = DeviceCapabilities.isHighPerformance() && !DeviceCapabilities.isLowMemory();
    public static int timeoutLong = 5000;
    public static int timeoutShort = 3900;
    public static int detectSkip = 100;
    public static int oomDepth = 0;
    public static int detectIncrement = 10;
    public static int regionSize = 256;
    public static int regionSizeSmall = 128;
    public static int meshSize = 256;
    public static int resultSize = 256;
    public static float meshSizeMultiplier = 2.0f;

    public static boolean disable3dResolve = false;

    public static boolean verboseLog = false;
    public static boolean debugFrameBuffers = true;
    public static int videoMuxCount = 0;
    public static int videoFrameCount = 0;
    public static int cameraFps = 0;

    public static boolean showMesh = false;
    public static boolean showMeshStrip = false;

    /** Frame rate of the recording, set by CandyPreviewRecorder.setupFps. */
    public static int fps = 30;
    public static boolean USE_AUDIO_THREAD = true;
    /** Framebuffers of the software encoder's GL pipeline. */
    public static int PIPELINE_DEPTH = 1;
    public static int droppedFrameCount = 0;
    public static int frameCountA = 0;
    public static int frameCountB = 0;
    public static boolean previewLogging = true;
    /** Record through MediaCodec (hardware); false: through the FFmpeg software encoder. */
    public static boolean useMediaCodec = false;
    /** Audio through the hardware AAC encoder; it exists only on the hardware path. */
    public static boolean hwAacEnabled = false;
    /** The settings every recorder's RecordConfig is made from. */
    public static RecordConfig recordSettings = new RecordConfig();

    /** The folder whose free space is watched while recording. */
    public static String saveDirectory = MOVIES_ROOT;
    public static String VIDEO_PATH = null;
    public static float videoScale = 1f;
    public static boolean collageForceMinSizeMode = false;
    public static boolean restrictTooLarge = false;
    /** Below this many free MB no recording starts, and a running one stops. */
    public static int minFreeSpaceMb = 50;
    public static int maxTargetSizeMb = 3900;
    public static int glThreadCount = 1;
    public static int frameLossStat = 0;
    public static long encTx = 0;
    public static long encTs = 0;

    /**
     * The file being recorded is the one at testOutputPath.
     */
    public static boolean hasCurrentFile() {
        return testOutputPath != null;
    }

    /**
     * Precondition: testOutputPath must be set, as after getTestOutputPath or when hasCurrentFile
     * is true; a null path makes the File constructor throw NullPointerException.
     */
    public static File getCurrentFile() {
        return new File(testOutputPath);
    }

    public static boolean isMaxDuration() {
        return recordDuration == MAX_DURATION;
    }

    /**
     * Creates the subfolder under Movies if absent, without checking whether mkdirs succeeds, then
     * appends target, the local time formatted yyyyMMdd_HHmmss, and ext; two calls within the same
     * second give the same path.
     */
    private static String createOutputPath(String target, String ext) {
        String outpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CandyCam";
        File outfile = new File(outpath);
        if (outfile != null && !outfile.exists())
            outfile.mkdirs();
        return outpath + target + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ext;
    }
}
