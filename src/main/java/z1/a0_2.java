/*
 * Interface extending d1_2 that declares eight operations, most taking a long position; it defines
 * signatures only.
 */
package z1;

public interface a0_2 extends d1_2 {

    long c(long position, j1.k1_2 parameters);

    void e(z handler, long position);

    long p();

    j1_2 q();

    long f(c2.v_2[] selections, boolean[] retainFlags, b1_2[] streams, boolean[] resetFlags, long position);

    void k();

    long l(long position);

    void t(long position, boolean flag);
}
