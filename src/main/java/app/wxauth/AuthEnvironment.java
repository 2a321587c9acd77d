/*
 * Groups the auth config and Android context with a new ResolveInvoker bound to this environment
 * and a new Cache, both created once per instance.
 */
package app.wxauth;

import android.content.Context;

import cache.Cache;

import com.fendalin.client.ResolveInvoker;

import config.AuthConfig;

public final class AuthEnvironment implements AuthComponent {
    public final AuthConfig config;
    public final Context context;
    public final ResolveInvoker handler;
    public final Cache store;

    public AuthEnvironment(AuthConfig cf, Context c) {
        config = cf;
        context = c;
        handler = new ResolveInvoker(this, 4);
        store = new Cache();
    }
}
