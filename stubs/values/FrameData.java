// Stand-in for lottie's LottieFrameInfo: the frame a dynamic value is asked for.
package values;

public class FrameData {
}
