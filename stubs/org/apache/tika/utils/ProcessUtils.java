// Stand-in for Tika's ProcessUtils: a() is its shutdown hook, which forcibly ends the processes
// still tracked.
package org.apache.tika.utils;

import java.util.concurrent.ConcurrentHashMap;

public final class ProcessUtils {
    private static final ConcurrentHashMap<String, Process> PROCESS_MAP = new ConcurrentHashMap<>();

    private ProcessUtils() {
    }

    public static void a() {
        PROCESS_MAP.forEachValue(1, Process::destroyForcibly);
    }
}
