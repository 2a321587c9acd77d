/*
 * Holds shared constants: boxed float values, several reusable PointF objects, an empty color
 * filter, integer array and path, the default typeface, a one-pixel alpha-only bitmap and a fixed
 * text key.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;

import values.ScaleFactor;

public interface DefaultValues {
    /**
     * Interface fields are implicitly static and final, so only the reference is fixed; these
     * points are single shared instances whose coordinates stay mutable.
     */
    PointF scratchPointA = new PointF();
    PointF scratchPointB = new PointF();

    Float fontSize15 = 15f;
    Float fontSize16 = 16f;
    Float fontSize17 = 17f;

    PointF scratchPointF = new PointF();
    PointF scratchPointG = new PointF();

    Float zeroFloat = 0f;

    PointF scratchPointI = new PointF();
    ScaleFactor shapeFactory = new ScaleFactor();

    Float oneFloat = 1f;
    /**
     * Both aliases refer to the same boxed zero as zeroFloat; neither creates a new object.
     */
    Float defaultZero = zeroFloat;
    Float defaultZeroCopy = defaultZero;

    Float twoFloat = 2f;
    Float threeFloat = 3f;
    Float fourFloat = 4f;
    Float fiveFloat = 5f;
    Float sixFloat = 6f;
    Float sevenFloat = 7f;
    Float eightFloat = 8f;
    Float nineFloat = 9f;
    Float tenFloat = 10f;
    Float elevenFloat = 11f;
    Float twelveFloat = 12f;
    Float twelvePointOneFloat = 12.1f;
    Float thirteenFloat = 13f;
    Float fourteenFloat = 14f;

    Float defaultFontSize = fontSize15;
    Float defaultFontSizeSixteen = fontSize16;
    Float defaultFontSizeSeventeen = fontSize17;

    Float eighteenFloat = 18f;

    ColorFilter emptyColorFilter = new ColorFilter();
    Integer[] emptyIntegerArray = new Integer[0];

    Typeface defaultTypeface = Typeface.DEFAULT;
    /**
     * The 1x1 ALPHA_8 bitmap is created once, when the interface is initialized.
     */
    Bitmap blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    String dynamicTextKey = createDynamicTextKey();

    static String createDynamicTextKey() {
        return "dynamic_text";
    }

    Path emptyPath = new Path();
}
