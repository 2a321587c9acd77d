// Stand-in for androidx.lifecycle's LiveData (obfuscated x_2): a lock (a), the value posted from
// another thread until the main thread takes it (f, k when none) and setValue (d).
package androidx.lifecycle;

public class x_2 {
    public static final Object k = new Object();
    public final Object a = new Object();
    public volatile Object f = k;
    public volatile Object e = k;

    public void d(Object value) {
        e = value;
    }
}
