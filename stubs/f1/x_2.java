// Stand-in for media3 Size (obfuscated f1.x_2).
package f1;

public final class x_2 {
    public final int width;
    public final int height;

    public x_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
