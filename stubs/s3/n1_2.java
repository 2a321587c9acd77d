// Stand-in for media3 Transformer.Builder (obfuscated s3.n1_2).
package s3;

import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class n1_2 {
    /** Audio MIME type of the output (AAC is what the renderer writes). */
    public String b;
    /** Video MIME type of the output (H.264 is what the renderer writes). */
    public String c;
    /** Listeners told of completion and errors. */
    public final Listeners i = new Listeners();
    /** Asset loader factory. */
    public androidx.appcompat.view.g_2 j;
    /** Encoder factory. */
    public v_2 m;

    public n1_2(Context context) {
    }

    /** build(): the transformer belongs to the calling thread's looper, else the main looper. */
    public p1_2 a() {
        Looper looper = Looper.myLooper();
        return new p1_2(looper != null ? looper : Looper.getMainLooper(), i.listeners, m);
    }

    /** Stand-in for media3 ListenerSet. */
    public static final class Listeners {
        final List<o1_2> listeners = new CopyOnWriteArrayList<>();

        /** add(listener) */
        public void a(o1_2 listener) {
            listeners.add(listener);
        }
    }
}
