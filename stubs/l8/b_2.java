// Stand-in for AUSBC's ICameraStateCallBack (obfuscated l8.b_2): camera opened, closed or failed.
package l8;

public interface b_2 {
    void onCameraState(k8.d_2 self, a_2 code, String msg);
}
