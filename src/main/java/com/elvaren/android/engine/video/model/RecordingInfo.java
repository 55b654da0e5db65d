package com.elvaren.android.engine.video.model;

import android.graphics.Rect;

import com.elvaren.android.engine.video.record.MuxParams;
import com.elvaren.android.engine.video.record.RecordOption;

import java.util.ArrayList;
import java.util.List;

/**
 * One recording as the camera screen plans it: the output size, the encoder to use and the clips
 * (one per collage cell) recorded one after another.
 */
public class RecordingInfo {
    public MuxParams recordSize;
    public boolean useMediaCodec;
    public List<RecordOption> clips = new ArrayList<>();

    /**
     * True when there is at least one clip and every clip's rectangle is non-empty and lies
     * inside the output size.
     */
    public boolean checkCoordinateIntegrity() {
        if (recordSize == null || clips.isEmpty()) {
            return false;
        }
        // Rect.contains accepts a clip that touches or equals the output's edges; in a 720x1280
        // output, (0, 0, 720, 640) passes and (0, 0, 721, 640) fails.
        Rect frame = new Rect(0, 0, recordSize.getWidth(), recordSize.getHeight());
        for (RecordOption clip : clips) {
            // isEmpty is true when left >= right or top >= bottom.
            if (clip.outputRect == null || clip.outputRect.isEmpty() || !frame.contains(clip.outputRect)) {
                return false;
            }
        }
        return true;
    }
}
