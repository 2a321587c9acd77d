package com.fendalin.client;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Frame grabbing through MediaMetadataRetriever.
 */
public abstract class FrameExtractor {

    /** Returns the frame closest to the given time, scaled to fit within 1280x1280. */
    public static Bitmap extractFrame(MediaMetadataRetriever retriever, long timeUs) {
        // OPTION_CLOSEST may decode a non-key frame, which is slower than seeking to a sync frame.
        return retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST, 1280, 1280);
    }

}
