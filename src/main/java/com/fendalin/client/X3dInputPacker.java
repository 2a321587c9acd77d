package com.fendalin.client;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import kotlin.jvm.functions.Function1;

/**
 * 将帧窗口（按像素交错的 3 通道字节）打包为 X3D 输入张量（float32）。
 *
 * 每个字节按通道查表：v = (p * pixelScale - mean[c]) / std[c]。
 *
 * 张量布局：每个窗口为 `(3, T, H, W)` contiguous row-major，窗口按 syncId 依次排列。
 */
public final class X3dInputPacker {

    /**
     * plane is one scratch array shared by every putWindow call on this instance, so calls must
     * not overlap.
     */
    private final int width;
    private final int height;
    private final int frames;
    private final float[][] lut;          // [c][byte value] -> float
    private final int windowFloats;
    private final int hw;
    private final float[] plane;

    /**
     * @param width  X3D 输入宽
     * @param height X3D 输入高
     * @param frames 时序窗口帧数
     * @param pixelScale 单像素缩放
     * @param mean 各通道均值
     * @param std 各通道标准差
     */
    public X3dInputPacker(int width, int height, int frames,
                          double pixelScale, double[] mean, double[] std) {
        this.width = width;
        this.height = height;
        this.frames = frames;
        this.hw = width * height;
        // For example, a 4x2 input with 16 frames gives hw = 8 and windowFloats = 16 * 3 * 8 = 384
        // floats per window.
        this.windowFloats = frames * 3 * hw;
        this.plane = new float[hw];
        float[][] table = new float[3][256];
        for (int c = 0; c < 3; c++) {
            float[] tbl = new float[256];
            for (int u = 0; u < 256; u++) {
                // Built once, so packing is one table lookup per byte. For example, pixelScale
                // 1/255, mean 0.45 and std 0.225 map byte 255 to (1 - 0.45) / 0.225 ≈ 2.44.
                tbl[u] = (float) ((u * pixelScale - mean[c]) / std[c]);
            }
            table[c] = tbl;
        }
        this.lut = table;
    }

    public int getWindowFloats() {
        return windowFloats;
    }

    /**
     * 把整个 window 的 frames 帧打包写入 [out] 的 [syncId] 段。
     *
     * @param out  大缓冲（limit ≥ syncId*windowFloats + windowFloats），ByteOrder 由调用方管理
     * @param syncId 窗口序号
     * @param frameReader (index) -> 按像素交错的 3 通道字节 (hw*3)
     */
    public void putWindow(FloatBuffer out, int syncId, Function1<Integer, byte[]> frameReader) {
        // The bound uses long arithmetic so it cannot overflow int. On failure nothing is written.
        if (syncId < 0 || out.limit() < (syncId + 1L) * windowFloats) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // prealloc planar channel buffers
        float[] perChanHw = plane;
        for (int t = 0; t < frames; t++) {
            byte[] src = (byte[]) frameReader.invoke(t);
            int pixelCount = hw;
            // A length mismatch stops packing, but the planes of earlier frames in this window
            // stay written.
            if (src.length != pixelCount * 3) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            for (int c = 0; c < 3; c++) {
                float[] tbl = lut[c];
                int idx = 0;
                for (int p = 0; p < pixelCount; p++) {
                    // Pixel p, channel c is byte p * 3 + c of the interleaved frame.
                    int u = src[idx++ * 3 + c] & 0xFF;
                    perChanHw[p] = tbl[u];
                }
                // 写入位置 = ((syncId * 3 + c) * frames + t) * hw
                int base = ((syncId * 3 + c) * frames + t) * hw;
                ((Buffer) out).position(base);
                // 写 hw 个 float，直接到绝对位置
                out.put(perChanHw, 0, pixelCount);
            }
        }
    }
}
