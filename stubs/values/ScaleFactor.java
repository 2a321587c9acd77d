// Stand-in for lottie's ScaleXY (a horizontal and vertical scale); the code only creates one.
package values;

public class ScaleFactor {
}
