// Stand-in for media3 transformer ProgressHolder (obfuscated g1.m_2).
package g1;

public final class m_2 {
    /** Progress in percent, valid when getProgress answered PROGRESS_STATE_AVAILABLE (2). */
    public int a;

    public m_2(int progress) {
        this.a = progress;
    }
}
