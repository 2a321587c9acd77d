// Stand-in for lottie's LottieComposition: a parsed animation, handed from a load to its view.
package app.util;

public class Composition {
}
