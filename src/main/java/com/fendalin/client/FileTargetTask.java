/*
 * Runnable carrying a Flutter MethodChannel result and a File so the reply can be run as a task;
 * kind 0 replies through MainActivity.replyFilePath and any other kind through replyTemporaryFile.
 */
package com.fendalin.client;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

/** Delivers a file to a result callback. */
public final class FileTargetTask implements Runnable {

    public final int kind;
    public final MethodChannel.Result target;
    public final File file;

    public FileTargetTask(MethodChannel.Result target, File file, int kind) {
        this.kind = kind;
        this.target = target;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: MainActivity.replyFilePath(target, file); break;
            default: MainActivity.replyTemporaryFile(target, file); break;
        }
    }

}
