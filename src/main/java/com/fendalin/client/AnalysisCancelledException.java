package com.fendalin.client;

/** Thrown to cancel a running analysis. */
final class AnalysisCancelledException extends RuntimeException {
    /**
     * Unchecked, so it passes through callers that declare no exceptions.
     */
    public AnalysisCancelledException() {}
}
