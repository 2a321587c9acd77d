// Stand-in for media3 VideoFrameProcessingException (obfuscated c1.m1_2).
package c1;

public class m1_2 extends Exception {
    public m1_2(Throwable cause, long presentationTimeUs) {
        super("Frame at " + presentationTimeUs + " us failed", cause);
    }
}
