// Stand-in for the obfuscated androidx.fragment.app.o_2: a callback the fragment library runs.
package androidx.fragment.app;

public interface o_2 extends Runnable {
}
