// Stand-in for media3 GlUtil.GlException (obfuscated f1.m_2).
package f1;

public final class m_2 extends Exception {
    public m_2(String message) {
        super(message);
    }
}
