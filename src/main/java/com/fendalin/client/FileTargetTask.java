package com.fendalin.client;

import java.io.File;

/** Delivers a file to a result callback. */
public final class FileTargetTask implements Runnable {

    public final int kind;
    public final o9.p_2 target;
    public final File file;

    public FileTargetTask(o9.p_2 target, File file, int kind) {
        this.kind = kind;
        this.target = target;
        this.file = file;
    }

    @Override
    public final void run() {
        // Kind 0 goes to replyFilePath. Every other kind, not only 1, goes to replyTemporaryFile.
        switch (kind) {
            case 0: MainActivity.replyFilePath(target, file); break;
            default: MainActivity.replyTemporaryFile(target, file); break;
        }
    }

}
