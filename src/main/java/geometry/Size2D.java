/*
 * Immutable pair of double dimensions with value equality, a matching hash, a copying clone and a
 * truncated text form.
 */
package geometry;

public final class Size2D {
    public final double width;
    public final double height;
    
    public Size2D(double width, double height) {
        this.width = width;
        this.height = height;
    }
    
    @Override
    public final Object clone() {
        return new Size2D(this.width, this.height);
    }
    
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Size2D)) {
            return false;
        }
        Size2D size = (Size2D) other;
        // Primitive != means distinct instances holding NaN never compare equal.
        if (this.width != size.width) {
            return false;
        }
        if (this.height != size.height) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        long heightBits = Double.doubleToLongBits(this.height);
        long widthBits = Double.doubleToLongBits(this.width);
        // Folds each 64-bit pattern to 32 bits by XORing its halves, then combines height, scaled
        // by 31, with width.
        return 31 * (31 + ((int) ((heightBits >>> 32) ^ heightBits))) + ((int) ((widthBits >>> 32) ^ widthBits));
    }

    @Override
    public final String toString() {
        // Casts truncate toward zero, so 2.9 by 3.5 prints as 2x3.
        return "" + ((int) this.width) + "x" + ((int) this.height);
    }
}
