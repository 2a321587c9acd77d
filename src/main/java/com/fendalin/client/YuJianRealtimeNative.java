package com.fendalin.client;

/**
 * YuJian JNI 出口。
 * <p>
 * - start/stop/submit 生命周期入口；
 * - 把 Java 侧的 logits 等数据交给 native 做后处理与区域评分，再取回 JSON 结果。
 */
public final class YuJianRealtimeNative {

    static {
        // Runs on first use of this class. If loading fails, class initialization fails and every
        // later use of the class fails too.
        System.loadLibrary("yujian_phone_runtime");
    }

    /**
     * INSTANCE carries no state; all entry points are static.
     */
    public static final YuJianRealtimeNative INSTANCE = new YuJianRealtimeNative();

    private YuJianRealtimeNative() {}

    public static final native boolean nativeStart(
        Object processor,
        String configPath,
        double fps
    );

    /**
     * Takes the same parameters as nativeSubmitNv21, but array holds RGBA pixels of four bytes
     * each.
     */
    public static final native boolean nativeSubmitRgba(
        byte[] array,
        int width,
        int height,
        long frameIndex,
        double seconds,
        long captureTimeUs
    );

    /** 提交一帧 NV21 数据。 */
    public static final native boolean nativeSubmitNv21(
        byte[] array,
        int width,
        int height,
        long frameIndex,
        double seconds,
        long captureTimeUs
    );

    public static final native String nativeStop(String reason);

    /**
     * 把 Java 侧解码得到的 serve_logits / end_logits 展平交给 native 后端做 logits 后处理。
     */
    public static final native String nativeProcessPredictions(
        String modelConfigPath,
        double fps,
        long[] anchorFrames,
        double[] anchorSecs,
        float[] serveLogitsFlat,
        float[] endLogitsFlat,
        int serveClassCount,
        int endClassCount,
        boolean emitEvents
    );

    /**
     * 把发球区域名批量交给 native 逐区域评分，返回含 scores 的 JSON。
     */
    public static final native String nativeScoreRegions(
        String[] regions
    );
}
