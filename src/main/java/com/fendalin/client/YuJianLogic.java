/*
 * Bridges Java-side model outputs and the native runtime. postprocess reads class counts from a
 * JSON model config, turns each window's anchor time into a frame number, flattens every window's
 * serve and end logits into two float arrays, and hands them to YuJianRealtimeNative, parsing the
 * JSON it returns. scoreRegions passes region names to native and extracts the scores array. The
 * class holds no state, so the single INSTANCE can be shared.
 */
package com.fendalin.client;

import java.io.File;
import java.io.IOException;
import java.util.List;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * YuJian 端侧逻辑:
 * - serve/end logits 后处理 → postprocess
 * - 区域评分 → scoreRegions(仅返回 native 计算的得分)
 */
public final class YuJianLogic {

    public static final YuJianLogic INSTANCE = new YuJianLogic();

    private YuJianLogic() {}

    /** 按模型配置的类别数展平各窗口的 logits,交给 native 做后处理。 */
    public JSONObject postprocess(
        String modelConfigPath,
        double fps,
        List<? extends JSONObject> windowOutputs
    ) throws IOException, JSONException {
        // The config is reread on every call; a missing file raises IOException, and a missing
        // classes, serve_class_names or end_class_names key raises JSONException.
        JSONObject config = new JSONObject(FilesKt.readText(new File(modelConfigPath), Charsets.UTF_8));
        JSONObject classes = config.getJSONObject("classes");
        int serveClasses = classes.getJSONArray("serve_class_names").length();
        int endClasses = classes.getJSONArray("end_class_names").length();

        int numWindows = windowOutputs.size();
        double[] anchorSecs = new double[numWindows];
        for (int i = 0; i < numWindows; i++) {
            anchorSecs[i] = windowOutputs.get(i).getDouble("anchorSec");
        }
        long[] anchorFrames = new long[numWindows];
        for (int i = 0; i < numWindows; i++) {
            double scaledFrame = anchorSecs[i] * fps;
            // A NaN anchor or fps aborts the whole call with IllegalArgumentException.
            if (Double.isNaN(scaledFrame)) {
                throw new IllegalArgumentException("Cannot round NaN value.");
            }
            // Rounds half up: anchorSec 1.25 at 30 fps gives 37.5, stored as frame 38; native gets
            // both these frames and the raw seconds.
            anchorFrames[i] = Math.round(scaledFrame);
        }
        // 把每个窗口的 logits 平铺为 [numWindows * serveClasses] / [numWindows * endClasses]
        float[] serveFlat = new float[numWindows * serveClasses];
        // With no windows both arrays are empty and native is still called, with zero windows.
        float[] endFlat = new float[numWindows * endClasses];
        int w = 0;
        for (JSONObject window : windowOutputs) {
            JSONArray serveLogits = window.getJSONArray("serve_logits");
            JSONArray endLogits = window.getJSONArray("end_logits");
            // If any window's logit count disagrees with the config, the call throws
            // IllegalArgumentException and nothing reaches native.
            if (serveLogits.length() != serveClasses || endLogits.length() != endClasses) {
                throw new IllegalArgumentException("模型输出与配置类别数不一致");
            }
            for (int i = 0; i < serveClasses; i++) {
                // Row-major by window: with 3 serve classes, window 2 fills indices 6 to 8, and w
                // follows the same order as the anchors, keeping logits aligned with anchorFrames.
                serveFlat[w * serveClasses + i] = (float) serveLogits.getDouble(i);
            }
            for (int i = 0; i < endClasses; i++) {
                endFlat[w * endClasses + i] = (float) endLogits.getDouble(i);
            }
            w++;
        }
        // emitEvents is passed as true on every call, and the returned string must parse as a JSON
        // object or the constructor below throws JSONException.
        String out = YuJianRealtimeNative.nativeProcessPredictions(
            modelConfigPath,
            fps,
            anchorFrames,
            anchorSecs,
            serveFlat,
            endFlat,
            serveClasses,
            endClasses,
            true
        );
        return new JSONObject(out);
    }

    public JSONArray scoreRegions(String[] regions) {
        try {
            String json = YuJianRealtimeNative.nativeScoreRegions(regions);
            // Throws JSONException if the native string has no scores array; that checked
            // exception leaves this method unchanged through rethrow.
            return new JSONObject(json).getJSONArray("scores");
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    // 不声明受检异常,原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so javac asks for no throws clause,
        // yet the checked exception itself propagates; the throw in scoreRegions is only there to
        // satisfy the compiler.
        throw (T) thrown;
    }
}
