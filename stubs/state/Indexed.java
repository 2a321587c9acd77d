// Stand-in for a library object built from a small index (made-up name state.Indexed); the
// decompiled lazy factories only create it with an index 0..3.
package state;

public class Indexed {
    public final int index;

    public Indexed(int index) {
        this.index = index;
    }
}
