package com.fendalin.client;

import java.util.Collections;
import java.util.Set;

import kotlin.collections.SetsKt;

public final class MainActivityKt {
    /**
     * The display zoom for [cameraId] on device [model]: `0.6` for camera `2` on
     * [peridot], otherwise [sensorCropRatio] unchanged.
     */
    public static final double androidCameraDisplayZoom(String model, String cameraId, float sensorCropRatio) {
        // String.equals on model makes a null model throw; matching is exact and case-sensitive.
        if (!model.equals("peridot") || !cameraId.equals("2")) {
            return sensorCropRatio;
        } else {
            return 0.6;
        }
    }

    /**
     * Additional back camera ids to enumerate for [model]: `2` and `3` on [zorn],
     * `2` on [peridot], none elsewhere.
     */
    public static final Set<String> extraBackCameraIds(String model) {
        // Same exact, case-sensitive model match as androidCameraDisplayZoom.
        if (model.equals("zorn")) {
            return SetsKt.setOf("2", "3");
        } else if (model.equals("peridot")) {
            return Collections.singleton("2");
        } else {
            return SetsKt.emptySet();
        }
    }
}
