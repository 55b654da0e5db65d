package com.cysavan.android.gpulumera.filter;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;

import com.elvaren.android.engine.base.EngineConfig;

import java.util.ArrayList;

/**
 * Static state shared by the whole app; every field is global and read or written across screens
 * without synchronization.
 */
public class AppState extends EngineConfig {
    public enum Quality { HIGH, MEDIUM, NORMAL };

    /**
     * Opaque dark grey in ARGB form; the 0xff top byte is full alpha.
     */
    public static int defaultColor = 0xff454545;

	public enum Page {START_PAGE_MAIN, FILTER_CAMERA_BACK, BEAUTY_CAMERA_FRONT};
	public static Page currentPage = Page.START_PAGE_MAIN;      // 현재 페이지 타입

	public static String sourceName;

	public static boolean isInitialized = false;
	/** Set by ConfigManager: the installed package is debuggable; country KR. */
	public static boolean debugMode, isKoreanLocale;
	/** Remote config picQuality, stored as isPicQualityFromFirebase. */
	public static int picQuality;
    public static Quality qualityLevel = Quality.HIGH;
    public static boolean isCapturing;
	public static boolean locationEnabled;

	// App
	public static int cameraIndex = -1;
	public static boolean isPaused = false;
	public static boolean isResized;
	/**
	 * Preview sizes start at -1 so code can tell they are not measured yet; camera sizes start at
	 * zero.
	 */
	public static int cameraWidth, cameraHeight, previewWidth = -1, previewHeight = -1;
	public static boolean isLandscape = false;
	public static boolean isTablet = false;

	/**
	 * Set by ScreenLayout.updateLayoutSizes from the display aspect ratio.
	 */
	public static boolean needBottomResize = false;
	public static boolean isSmallScreen = false;
	public static int navBarHeight = 0;

    // Path
	public static String saveDir;
	/**
	 * Read from external storage when the class loads; galleryPath starts with the same value but
	 * can be reassigned.
	 */
	public static final String photoDirectory = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/Foodie";
	public static String galleryPath = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/Foodie";
	public static String videoPath;
	public static String lastPhotoPath;
	public static String tempPath;
	public static Uri lastImageUri;
	public static Uri lastVideoUri;

    // Image
	public static int captureRotation;
	public static Bitmap lastBitmap;
	public static Location lastLocation;
	public static ArrayList<String> pathList;

	public static String shareText;
	public static String tagText;

	public static int selectedIndex;

	//Camera
	public static float zoomLevel;
	public static boolean soundEnabled;
	public static boolean isRecording;

	// Camera screen
	/** Parameters of the open camera, read when it is set up. */
	public static float focalLength;
	public static String whiteBalance, iso, aperture;
	/** Front-camera pictures are saved mirrored, as the preview shows them (setting isFlipLeft). */
	public static boolean isFlipLeft;
	/** isFlipLeft when its setting was never stored. */
	public static boolean defaultFlipLeft = false;
	/** Continuous shooting (setting isConShot). */
	public static boolean isConShot;
	/** A tap on the rear preview focuses there and then shoots (setting isTouchShot). */
	public static boolean isTouchShot;
	public static boolean stopPreviewOnCapture;
	public static boolean captureEnabled;
	/** Capture without showing the captured frame in the preview. */
	public static boolean silentMode;
	public static boolean quickCapture;
	public static boolean showFps;
	/** Captured bitmaps stay in the saver's list after they are saved. */
	public static boolean keepCapturedBitmap;
	/** The capture thumbnail with its progress arc is shown after each shot. */
	public static boolean showSnapThumbnail = true;
	/** A finished video is reported with the video_saved toast (and the shutter freed for the next one). */
	public static boolean showSavedMessage = true;
	public static boolean autoHideControls;
	/** Back-camera captures through the frame path without the shutter. */
	public static boolean backCaptureFlag;
	/** Magnification of a capture taken from the preview frames. */
	public static int captureOption = 1;
	public static int savedCaptureRotation;
	public static boolean isGles3Supported;
	/** Height of the camera screen below its 3:4 top area, soft keys included. */
	public static int contentHeight;
}
