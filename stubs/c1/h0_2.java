// Stand-in for media3 MediaItem (obfuscated c1.h0_2).
package c1;

public final class h0_2 {
    public final b0 clippingConfiguration;
    public final e0_2 localConfiguration;

    /**
     * Media id, live configuration, metadata and request metadata are dropped here; media3's
     * MediaItem keeps each one as a field.
     */
    public h0_2(String mediaId, b0 clipping, e0_2 localConfiguration, d0_2 liveConfiguration,
            k0_2 mediaMetadata, f0_2 requestMetadata) {
        this.clippingConfiguration = clipping;
        this.localConfiguration = localConfiguration;
    }
}
