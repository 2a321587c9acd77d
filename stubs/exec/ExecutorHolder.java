// Stand-in for media3's NetworkTypeObserver: the executor its broadcasts are handled on and the
// network type it last read (0 unknown, 1 offline, 2 wifi, 3+ cellular/other).
package exec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ExecutorHolder {
    public final Object executor;
    public volatile int networkType;

    public ExecutorHolder(Object executor) {
        this.executor = executor;
    }

    public void update(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            networkType = 1;
        } else {
            networkType = info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 3;
        }
    }
}
