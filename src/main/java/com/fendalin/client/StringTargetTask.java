package com.fendalin.client;

/** Delivers a string to a result callback. */
public final class StringTargetTask implements Runnable {

    public final int kind;
    public final o9.p_2 target;
    public final String text;

    public StringTargetTask(o9.p_2 target, String text, int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
    }

    @Override
    public final void run() {
        // Unlisted kinds, negatives included, fall to replyAnalysisResult. text reaches each
        // handler unchanged.
        switch (kind) {
            case 0: MainActivity.replyString(target, text); break;
            case 1: MainActivity.replyTemporaryPath(target, text); break;
            case 2: MainActivity.replyStatisticsPdfPath(target, text); break;
            default: MainActivity.replyAnalysisResult(target, text); break;
        }
    }

}
