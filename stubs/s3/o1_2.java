// Stand-in for media3 Transformer.Listener (obfuscated s3.o1_2).
package s3;

public interface o1_2 {
    void onCompleted(o_2 composition, u0_2 exportResult);

    void onError(o_2 composition, u0_2 exportResult, s0_2 exportException);

    void onFallbackApplied(o_2 composition, m1_2 originalRequest, m1_2 fallbackRequest);
}
