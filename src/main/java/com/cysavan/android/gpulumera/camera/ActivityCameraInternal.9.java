package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cysavan.android.gpulumera.config.ImageSaver;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.base.device.DeviceCapabilities;
import com.elvaren.android.engine.video.CandyPreviewRecorder;
import com.elvaren.android.engine.video.record.MuxParams;
import com.elvaren.android.engine.video.record.PreviewFramePool;
import com.elvaren.android.engine.video.record.RecordOption;
import com.elvaren.android.engine.video.model.RecordingInfo;
import com.elvaren.android.engine.video.model.Rotation;
import com.elvaren.android.engine.video.record.VideoConfig;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.elvaren.base.util.log.Logger;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.teacorp.foodcam.R;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ActivityCameraInternal extends CameraBaseActivity implements ImageSaver.SaveCallback, SurfaceCameraView.BitmapPredicate {

    private static RecordingInfo recordingInfo;

    protected VideoShutterView videoShutter;
    protected RotateImageView beautyIcon;
    protected TextView beautyLabel;
    protected ScaleRelativeLayout filterPanel;
    protected ScaleRelativeLayout bottomLayout2;

    private RelativeLayout overlayLayout2;
    protected ScaleRotateImageView beautyButton;
    private ScaleRotateImageView modeButton;

    private int maxStorageMb;

    enum SizeFitMode {
        FIT_IN_OUTSIZE,
        MULTIPLE_OF_OUTSIZE,
        MIN_SIZE,
    }

    private class BitmapGroup {
        public boolean active = true;
        public Bitmap first;
        public Bitmap second;
        public Bitmap third;

        public BitmapGroup(Bitmap first, Bitmap second, Bitmap third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    private int collageCount = 1;
    private Queue<RecordOption> collageCommandQueue;


    public enum CaptureMode {
        CAMERA {
            @Override
            public boolean isVideo() {
                return false;
            }
        },
        VIDEO_FROM_CAMERA {
            @Override
            public boolean isVideo() {
                return true;
            }
        };

        public abstract boolean isVideo();
    }

    /**
     * Fades the top overlay in from 0 and the bottom bar in from 0.4 over 250 ms, then re-enables
     * the buttons, and sets the shutter to RESUME.
     */
    private void resumeControls() {
        ValueAnimator alphaAnimation = null;
        ValueAnimator bottomAnimation = null;

        alphaAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
        alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                if (overlayLayout2 != null) {
                    // Alpha only rises, so a view already more visible than the animated value is
                    // left alone rather than dimmed.
                    if (val > overlayLayout2.getAlpha()) {
                        overlayLayout2.setAlpha(val);
                    }
                }
            }
        });

        bottomAnimation = ValueAnimator.ofFloat(0.4f, 1.0f);
        bottomAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator enimation) {
                float val = (float) enimation.getAnimatedValue();
                if (bottomLayout2 != null) {
                    if (val > bottomLayout2.getAlpha()) {
                        bottomLayout2.setAlpha(val);
                    }
                }
            }
        });

        AnimatorSet visibleSet = new AnimatorSet();
        visibleSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (findViewById(R.id.ly_series) != null)
                    findViewById(R.id.ly_series).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (overlayLayout2 != null) {
                    overlayLayout2.setEnabled(true);
                }
                if (beautyButton != null) {
                    beautyButton.setEnabled(true);
                }
                if (modeButton != null) {
                    modeButton.setEnabled(true);
                }
                if (bottomLayout2 != null) {
                    bottomLayout2.setEnabled(true);
                }

            }
        });

        visibleSet.setDuration(250);

        // Both animators were just created, so this fallback is never taken; it sets the end state
        // directly.
        if (alphaAnimation == null || bottomAnimation == null) {
            if (overlayLayout2 != null) {
                overlayLayout2.setEnabled(true);
                overlayLayout2.setAlpha(1.0f);
            }
            if (beautyButton != null) {
                beautyButton.setEnabled(true);
            }
            if (modeButton != null) {
                modeButton.setEnabled(true);
            }
            if (bottomLayout2 != null) {
                bottomLayout2.setEnabled(true);
                bottomLayout2.setAlpha(1.0f);
            }
        } else {
            visibleSet.playTogether(alphaAnimation, bottomAnimation);
            visibleSet.start();
        }

        if(videoShutter != null) {
            videoShutter.changeMode(VideoShutterView.ShutterMode.RESUME, true);
        }
    }

    /**
     * The inverse of resumeControls: dims the top controls to 0 and the bottom bar to 0.4,
     * disables input at the start, and hides the filter panel at the end.
     */
    private void pauseControls() {
        ValueAnimator invisibleAnimation = null;
        ValueAnimator bottomAnimation = null;

        invisibleAnimation = ValueAnimator.ofFloat(1.0f, 0.0f);
        invisibleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                if (filterPanel != null) {
                    // Alpha only falls, so views already dimmer than the animated value are not
                    // brightened.
                    if (val < filterPanel.getAlpha()) {
                        filterPanel.setAlpha(val);
                    }
                }
                if (switchCamButton != null) {
                    if (val < switchCamButton.getAlpha()) {
                        switchCamButton.setAlpha(val);
                    }
                }
                if (extraButton != null) {
                    if (val < extraButton.getAlpha()) {
                        extraButton.setAlpha(val);
                    }
                }
                if(ratioButton != null) {
                    if (val  < ratioButton.getAlpha()) {
                        ratioButton.setAlpha(val);
                    }
                }
                if(overlayLayout2 != null){
                    if (val  < overlayLayout2.getAlpha()) {
                        overlayLayout2.setAlpha(val);
                    }
                }
            }
        });
        bottomAnimation = ValueAnimator.ofFloat(1.0f, 0.4f);
        bottomAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator enimation) {
                float val = (float) enimation.getAnimatedValue();
                if (bottomLayout2 != null) {
                    if (val < bottomLayout2.getAlpha()) {
                        bottomLayout2.setAlpha(val);
                    }
                }
            }
        });
        AnimatorSet invisibleSet = new AnimatorSet();
        invisibleSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Input is disabled when the fade starts, not when it ends, so nothing can be
                // tapped while the controls are fading out.
                if (filterPanel != null) {
                    filterPanel.setEnabled(false);
                }
                if (switchCamButton != null) {
                    switchCamButton.setEnabled(false);
                }
                if (extraButton != null) {
                    extraButton.setEnabled(false);
                }
                if(ratioButton != null) {
                    ratioButton.setEnabled(false);
                }
                if(overlayLayout2 != null){
                    overlayLayout2.setEnabled(false);
                }
                if(bottomLayout2 != null){
                    bottomLayout2.setEnabled(false);
                }
                if (beautyButton != null) {
                    beautyButton.setEnabled(false);
                }
                if (modeButton != null) {
                    modeButton.setEnabled(false);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (filterPanel != null) {
                    filterPanel.setVisibility(View.GONE);
                }
            }
        });

        invisibleSet.setDuration(250);
        if (invisibleAnimation == null || bottomAnimation == null) {
            if (filterPanel != null) {
                filterPanel.setEnabled(false);
                filterPanel.setAlpha(0f);
            }
            if (switchCamButton != null) {
                switchCamButton.setEnabled(false);
                switchCamButton.setAlpha(0.0f);
            }
            if (extraButton != null) {
                extraButton.setEnabled(false);
                extraButton.setAlpha(0.0f);
            }
            if(ratioButton != null) {
                ratioButton.setEnabled(false);
                ratioButton.setAlpha(0f);
            }
            if(overlayLayout2 != null){
                overlayLayout2.setEnabled(false);
                overlayLayout2.setAlpha(0.0f);
            }
            if (beautyButton != null) {
                beautyButton.setEnabled(false);
            }
            if (modeButton != null) {
                modeButton.setEnabled(false);
            }
            if(bottomLayout2 != null){
                bottomLayout2.setEnabled(false);
                bottomLayout2.setAlpha(0.4f);
            }
        } else {
            invisibleSet.playTogether(invisibleAnimation, bottomAnimation);
            invisibleSet.start();
        }

        if(videoShutter != null) {
            videoShutter.changeMode(VideoShutterView.ShutterMode.PAUSE, true);
        }
        // With focus locked, the panels are also hidden once the controls pause.
        if(focusLockedFlag){
            setPanelsVisible(false, true);
        }
    }

    /**
     * Fades the top controls in from 0 and the bottom bar from 0.4; the filter panel and series
     * layout are made visible at the start so the fade is seen, and buttons are enabled at the
     * end.
     */
    private void showControls(boolean fromTop) {

        ValueAnimator alphaAnimation = null;
        ValueAnimator bottomAnimation = null;

        alphaAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
        alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                if (filterPanel != null) {
                    if (val > filterPanel.getAlpha()) {
                        filterPanel.setAlpha(val);
                    }
                }
                if (switchCamButton != null) {
                    if (val > switchCamButton.getAlpha()) {
                        switchCamButton.setAlpha(val);
                    }
                }
                if(overlayLayout2 != null){
                    if (val  > overlayLayout2.getAlpha()) {
                        overlayLayout2.setAlpha(val);
                    }
                }
            }
        });
        bottomAnimation = ValueAnimator.ofFloat(0.4f, 1.0f);
        bottomAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator enimation) {
                float val = (float) enimation.getAnimatedValue();
                if (bottomLayout2 != null) {
                    if (val > bottomLayout2.getAlpha()) {
                        bottomLayout2.setAlpha(val);
                    }
                }
            }
        });

        AnimatorSet visibleSet = new AnimatorSet();
        visibleSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (findViewById(R.id.ly_series) != null)
                    findViewById(R.id.ly_series).setVisibility(View.VISIBLE);
                if (filterPanel != null) {
                    filterPanel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (filterPanel != null) {
                    filterPanel.setEnabled(true);
                }
                if (switchCamButton != null) {
                    switchCamButton.setEnabled(true);
                }
                if(overlayLayout2 != null){
                    overlayLayout2.setEnabled(true);
                }
                if (beautyButton != null) {
                    beautyButton.setEnabled(true);
                }
                if (modeButton != null) {
                    modeButton.setEnabled(true);
                }
                if(bottomLayout2 != null){
                    bottomLayout2.setEnabled(true);
                }
            }
        });

        visibleSet.setDuration(250);
        if (alphaAnimation == null || bottomAnimation == null) {
            if (overlayLayout2 != null) {
                overlayLayout2.setEnabled(true);
                overlayLayout2.setAlpha(1.0f);
            }

            if (beautyButton != null) {
                beautyButton.setEnabled(true);
            }
            if (modeButton != null) {
                modeButton.setEnabled(true);
            }
            if(bottomLayout2 != null){
                bottomLayout2.setEnabled(true);
                bottomLayout2.setAlpha(1.0f);
            }
        } else {

            visibleSet.playTogether(alphaAnimation, bottomAnimation);
            visibleSet.start();
        }

        setControlsEnabled(true, fromTop);
    }

    RecordingInfo buildRecordingInfo(Rotation rot, int collageX, int collageY, boolean recordAudio, SizeFitMode sizeFitMode) {

        float screenRatio;
        boolean isMinDevice;
        boolean isInCollage;
        boolean isSideways;

        RecordingInfo recordingInfo = new RecordingInfo();
        // recordSize starts from the preview size at CW_0; the swap below and the collage scaling
        // both work on this object, so it must be a fresh RecordingInfo per call.
        recordingInfo.recordSize = CandyPreviewRecorder.calcPreviewSize(Rotation.CW_0, (picRatio == PictureRatio.PIC_FULL));
        // Width over height of the visible frame: full screen counts the navigation bar in the
        // height, 4:3 gives 0.75 and any other ratio is treated as square (1.0).
        screenRatio = (float) (picRatio == PictureRatio.PIC_FULL ?  ((float) AppState.screenSize.x) / (AppState.screenSize.y + AppState.navBarHeight) : (picRatio == PictureRatio.PIC_4X3 ? 0.75f : 1.0f));

        // Devices at or below API 17's predecessor (JELLY_BEAN, API 16) take the small fixed size
        // path when recording a collage.
        isMinDevice = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN);
        // A single cell is 1x1, so the sum is 2; any grid with more than one cell (2x1, 1x2, 2x2,
        // 4x4) gives a sum above 2.
        isInCollage = (collageX + collageY > 2);
        isSideways = (Rotation.isSideways(rot));

        // When the forced min size flag is on, the caller's fit mode is replaced with
        // FIT_IN_OUTSIZE, and the min-device branch below is also skipped.
        if (VideoConfig.collageForceMinSizeMode) {
            Logger.info("Coll:change collage mode to FIT_IN_OUTSIZE due to VideoGlobal.COLLAGE_FORCE_MIN_SIZE_MODE:true");
            sizeFitMode = SizeFitMode.FIT_IN_OUTSIZE;
        }

        // swap size if it is not sideways
        if (!isSideways) {
            int temp = recordingInfo.recordSize.width;
            recordingInfo.recordSize.width = recordingInfo.recordSize.height;
            recordingInfo.recordSize.height = temp;
        }

        // Base cell size: 640x360 for full screen, 480x360 otherwise. Note the MuxParams and
        // MIN_SIZE lines below put defaultHeight on the width side and defaultWidth on the height
        // side.
        final int defaultWidth = (picRatio == PictureRatio.PIC_FULL ? 640 : 480);
        final int defaultHeight = 360;
        if (isMinDevice && isInCollage && !VideoConfig.collageForceMinSizeMode) {
            Logger.info("Coll:this is minDevice, change to small size");
            // Replaces the swapped preview size entirely, giving a 360-wide cell (360x640 or
            // 360x480) regardless of the grid.
            recordingInfo.recordSize = new MuxParams(defaultHeight, defaultWidth);
        } else if (sizeFitMode == SizeFitMode.MULTIPLE_OF_OUTSIZE) {
            if (VideoConfig.restrictTooLarge) {
                if (recordingInfo.recordSize.width > defaultWidth
                        && isInCollage == true) {
                    Logger.info("Coll:restrict too large size due to irregular media player error");

                    // Keeps the cell's aspect ratio when shrinking it to 480 wide, e.g. a 720x1280
                    // cell becomes 480x853 (0.5625 would be the inverse; here 1280/720 * 480 =
                    // 853).
                    float recordScreenRatio = (float) recordingInfo.recordSize.height / recordingInfo.recordSize.width;

                    // Only reached for collages whose single cell is wider than defaultWidth; a
                    // 1x1 recording keeps its full preview size.
                    recordingInfo.recordSize.width = 480;
                    recordingInfo.recordSize.height = Math.round(recordScreenRatio * recordingInfo.recordSize.width);
                }
            }
            // The output frame is the cell size multiplied by the grid, e.g. a 480x853 cell in a
            // 2x1 grid gives 960x853.
            recordingInfo.recordSize.width *= collageX;
            recordingInfo.recordSize.height *= collageY;
        } else if (sizeFitMode == SizeFitMode.MIN_SIZE) {
            // MIN_SIZE ignores the preview size: a 2x2 grid in full screen gives 720x1280,
            // otherwise 720x960.
            recordingInfo.recordSize.width = collageX * defaultHeight;
            recordingInfo.recordSize.height = defaultWidth * collageY;
        }

        // One rect per collage cell, in the order the clips are added and later recorded.
        Rect[] drawRect = CandyPreviewRecorder.calcDrawRects(recordingInfo.recordSize, collageX, collageY, screenRatio, rot);
        // Cells 360 pixels wide or narrower turn off MediaCodec for this recording; only the first
        // rect is checked, so all cells are assumed to share its width.
        boolean forceUseFFmpeg = (drawRect[0].width() <= 360)? true : false;
        if(forceUseFFmpeg) {
            Logger.warn("forceUseFFmpeg = true");
            recordingInfo.useMediaCodec = false;
        } else {
            recordingInfo.useMediaCodec = VideoConfig.useMediaCodec;
        }
        Logger.info("Coll:outSize:" + recordingInfo.recordSize + " collX:" + collageX + " collY:" + collageY + " sizeMode:" + sizeFitMode
                + " mCollageSquare: USE_MEDIA_CODEC:" + VideoConfig.useMediaCodec);

        // In max duration mode only the first cell is recorded, straight to a timestamped mp4
        // under the public Movies directory, with no pcm audio path.
        if(VideoConfig.isMaxDuration()) {
            long timestamp = System.currentTimeMillis();
            String STORE_DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/Foodie";
            File mediaStorage = new File(STORE_DIRECTORY);
            // mkdirs result is not checked; a failure shows up only when the recorder opens the
            // output path.
            if (mediaStorage != null && !mediaStorage.exists()) {
                mediaStorage.mkdirs();
            }
            // The same path is also stored in VideoConfig.testOutputPath.
            String outputPath = VideoConfig.testOutputPath = STORE_DIRECTORY + "/" + ImageSaver.createImageName(timestamp) + ".mp4";
            recordingInfo.clips.add(new RecordOption(outputPath, null, drawRect[0], rot, recordAudio));
        } else {
            // Collage mode writes one mp4 and one pcm file per cell, named coll0, coll1 and so on;
            // the names repeat between recordings, so each new collage overwrites the last one's
            // files.
            for (int i = 0; i < drawRect.length; i++) {
                recordingInfo.clips.add(new RecordOption(VideoConfig.MOVIES_DIR + "/" + "coll" + i + ".mp4", VideoConfig.MOVIES_DIR + "/" + "coll" + i + ".pcm", drawRect[i], rot, recordAudio));
            }
        }

        return recordingInfo;
    }

    /**
     * Builds the collage layout for the current collageCount, queues one clip per cell and starts
     * the first. Returns true only if that first recording started.
     */
    private boolean prepareRecording(Rotation sensorRot, boolean recordAudio) {
        boolean isNextRecordingLaunched = false;
        boolean isCoordinatesIntegrity;
        // For collageCount 2 or 3 with a rotation other than CW_0 or CW_90, and for any count not
        // listed, recordingInfo is not reassigned and the previous static value (possibly null) is
        // used below.
        if (collageCount == 1) {
            recordingInfo = buildRecordingInfo(sensorRot, 1, 1, recordAudio, SizeFitMode.MULTIPLE_OF_OUTSIZE);
        } else if (collageCount == 2) {
            // Two cells sit side by side at CW_0 and stacked at CW_90; count 3 uses the opposite
            // arrangement.
            if (sensorRot == Rotation.CW_0) {
                recordingInfo = buildRecordingInfo(sensorRot, 2, 1, recordAudio, SizeFitMode.MULTIPLE_OF_OUTSIZE);
            } else if (sensorRot == Rotation.CW_90) {
                recordingInfo = buildRecordingInfo(sensorRot, 1, 2, recordAudio, SizeFitMode.MULTIPLE_OF_OUTSIZE);
            }
        } else if (collageCount == 3) {
            if (sensorRot == Rotation.CW_0) {
                recordingInfo = buildRecordingInfo(sensorRot, 1, 2, recordAudio, SizeFitMode.MULTIPLE_OF_OUTSIZE);
            } else if (sensorRot == Rotation.CW_90) {
                recordingInfo = buildRecordingInfo(sensorRot, 2, 1, recordAudio, SizeFitMode.MULTIPLE_OF_OUTSIZE);
            }
        } else if (collageCount == 4) {
            recordingInfo = buildRecordingInfo(sensorRot, 2, 2, recordAudio, SizeFitMode.MIN_SIZE);
        } else if (collageCount == 16) {
            recordingInfo = buildRecordingInfo(sensorRot, 4, 4, recordAudio, SizeFitMode.FIT_IN_OUTSIZE);
        }


        // A failed layout check stops here with a toast; no queue is built and nothing is
        // recorded.
        isCoordinatesIntegrity = recordingInfo.checkCoordinateIntegrity();

        if (isCoordinatesIntegrity == false) {
            Logger.error("mRecInfo.checkCoordinateIntegrity() failed");
            Toast.makeText(ActivityCameraInternal.this, "콜라주 좌표가 잘못 설정되었습니다. 녹화를 중지합니다", Toast.LENGTH_SHORT).show();
            isNextRecordingLaunched = false;
        } else {
            // A new queue per recording, so leftover clips from an earlier collage are dropped.
            collageCommandQueue = new ArrayDeque<>();
            for (int i = 0; i < recordingInfo.clips.size(); i++) {
                Logger.debug("command:add:videoPath:" + recordingInfo.clips.get(i).path);
                collageCommandQueue.add(recordingInfo.clips.get(i));
            }
            // The returned stats text is not used here.
            buildStatsText();
            isNextRecordingLaunched = startNextCommand();
        }
        return isNextRecordingLaunched;
    }


    /**
     * Starts recording the next queued clip. Returns false when free space is low, the queue is
     * empty or the recorder refuses to start.
     */
    private boolean startNextCommand() {
        boolean isNextCommandLaunched = false;
        // Free space is read from the collage output directory, even in max duration mode where
        // the file goes under the public Movies directory.
        int freeSpaceMB = (int)DeviceCapabilities.getFreeSpaceMb(new File(VideoConfig.MOVIES_DIR));
        if (freeSpaceMB < VideoConfig.minFreeSpaceMb) {
            // Too little space sends message 6051 to the handler and leaves the queue untouched,
            // so the clip can be tried again later.
            handler.sendEmptyMessage(6051);
        } else {
            // The size cap is the configured limit or 90 percent of free space, whichever is
            // smaller, e.g. 1000 MB free with a 500 MB limit gives 500; 300 MB free gives 270.
            maxStorageMb = Math.min(VideoConfig.maxTargetSizeMb, (int)(freeSpaceMB * 0.9));
            Logger.info("mTargetMaxSizeMB:" + maxStorageMb);
            CandyPreviewRecorder.setupFps();
            // peek before poll keeps an empty queue from passing null to startRecording.
            if (collageCommandQueue.peek() != null) {
                Logger.debug("command:consume:videoPath:" + collageCommandQueue.peek().path + " mUseMediaCodec:" + recordingInfo.useMediaCodec);
                isNextCommandLaunched = previewView.startRecording(collageCommandQueue.poll(), recordingInfo.useMediaCodec);
            } else {
                Logger.warn("mCollageCommandQueue is empty");
            }
        }

        return isNextCommandLaunched;
    }

    /**
     * Builds a debug text of the recording setup; width and height stay 0 when no recording has
     * been built, so Mem reads 0.
     */
    private String buildStatsText() {
        int width = 0, height = 0, numTex = 0, mem = 0;
        if (recordingInfo != null && recordingInfo.recordSize != null) {
            width = recordingInfo.recordSize.getWidth();
            height = recordingInfo.recordSize.getHeight();
        }

        numTex = PreviewFramePool.getInstance().getPreviewTextureId();
        // Approximate megabytes for numTex RGBA frames (4 bytes per pixel) at the record size,
        // e.g. 720x1280 with 3 textures is about 10 MB. The int product can overflow for very
        // large frames.
        mem = (width * height * 4 * numTex / 1024 / 1024);

        String statsText =
                "numTex:" + numTex + " Mem:" + mem
                        + "\nColNum:" + ((collageCount == 3) ? "2V" : "" + collageCount)
                        + " GL_THD:" + VideoConfig.glThreadCount + " FPS:" + VideoConfig.fps
                        + " MediaCodec:" + VideoConfig.useMediaCodec + "\n DLev:" + DeviceCapabilities.getDeviceLevel()
                        + "\nFLoss:In/Gap("
                        + (VideoConfig.frameLossStat % 1000) + '/'
                        + (VideoConfig.frameLossStat / 1000) + ") Enc TX" + VideoConfig.encTx + " TS" + VideoConfig.encTs;

        return statsText;
    }

    /**
     * Shows the given drawable and fades it out over 300 ms, then hides the view. clearAnimation
     * first stops any fade still running on the same view.
     */
    private void setImageFadingOut(final int image, final ImageView imageView) {
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(300);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //Empty intentionally
            }
        });

        if (imageView != null) {
            imageView.setImageDrawable(getResources().getDrawable(image));
            imageView.clearAnimation();
            imageView.startAnimation(fadeOut);
        }
    }
}
