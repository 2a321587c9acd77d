// Stand-in for lottie's LottieValueCallback: supplies a dynamic property value per frame.
package values;

public abstract class ValueProvider {
    public abstract Object provide(FrameData frame);
}
