// Stand-in for AUSBC's AspectRatioTextureView (obfuscated y8.a_2): the camera's preview surface.
package y8;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class a_2 extends TextureView {
    /** Width/height ratio to keep; -1 keeps none. */
    public double a = -1.0;

    public a_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
