// Stand-in for a mutable reference cell (made-up name refs.Holder).
package refs;

public class Holder {
    public Object value;

    public Holder(Object value) {
        this.value = value;
    }
}
