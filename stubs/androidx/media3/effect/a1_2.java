// Stand-in for the obfuscated androidx.media3.effect.a1_2, which here is media3's
// AudioCapabilitiesReceiver: its audio attributes (j), routed device (i) and the supported
// encodings it last took (a).
package androidx.media3.effect;

import java.util.Arrays;

public class a1_2 {
    public Object j;
    public Object i;
    public int[] capabilities;

    public void a(int[] encodings) {
        if (!Arrays.equals(encodings, capabilities)) {
            capabilities = encodings;
        }
    }
}
