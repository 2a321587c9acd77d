// Stand-in for the address of the engine's native image generator a decode reports to.
package decoder;

public class TextureRef {
    public final long address;

    public TextureRef(long address) {
        this.address = address;
    }
}
