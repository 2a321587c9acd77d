// Stand-in for a Flutter plugin binding's configuration (made-up name config.AuthConfig): the asset
// path resolver, and a refresh that records when it last ran.
package config;

import android.os.SystemClock;

public class AuthConfig {
    public final Object resolver;
    public volatile long refreshedAt;

    public AuthConfig(Object resolver) {
        this.resolver = resolver;
    }

    public void refresh() {
        refreshedAt = SystemClock.uptimeMillis();
    }
}
