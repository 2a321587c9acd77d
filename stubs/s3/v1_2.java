// Stand-in for media3 VideoEncoderSettings (obfuscated s3.v1_2); -1 leaves a value to the encoder.
package s3;

public final class v1_2 {
    public final int bitrate;

    public v1_2(int bitrate, int bitrateMode, int profile, int level, float iFrameIntervalSeconds,
            int operatingRate, int priority, long repeatPreviousFrameIntervalUs, int maxBFrames,
            int numNonBidirectionalTemporalLayers, int numBidirectionalTemporalLayers) {
        this.bitrate = bitrate;
    }
}
