// Stand-in for an in-memory key/value store (made-up name cache.Cache).
package cache;

import java.util.concurrent.ConcurrentHashMap;

public class Cache extends ConcurrentHashMap<Object, Object> {
}
