/*
 * Runnable whose kind picks one of three static no-argument calls: MainActivity.closeLiveTrackNet
 * for kind 0, AbstractExternalProcessParser.a for kind 1, and ProcessUtils.a for any other kind.
 */
package com.fendalin.client;

import org.apache.tika.parser.AbstractExternalProcessParser;
import org.apache.tika.utils.ProcessUtils;

public final class ProcessRunnable implements Runnable {
    public final int kind;

    public ProcessRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.closeLiveTrackNet();
                return;
            case 1:
                AbstractExternalProcessParser.a();
                return;
            default:
                ProcessUtils.a();
        }
    }
}
