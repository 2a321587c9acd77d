// Stand-in for Tika's AbstractExternalProcessParser: a() is its shutdown hook, which forcibly ends
// the external processes still tracked.
package org.apache.tika.parser;

import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractExternalProcessParser {
    protected static final ConcurrentHashMap<String, Process> PROCESS_MAP = new ConcurrentHashMap<>();

    public static void a() {
        PROCESS_MAP.forEachValue(1, Process::destroyForcibly);
    }
}
