package com.ellelia.flowanalysis.common.util;

import java.io.Writer;

/**
 * Writer that discards everything written to it.
 */
public final class NullWriter extends Writer {

    /**
     * Shared instance; it keeps no state, so it may be used by many threads at once.
     */
    public static final NullWriter NULL_WRITER = new NullWriter();

    /**
     * The constructor is private, so NULL_WRITER is the only instance.
     */
    private NullWriter() {
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        // discarded
    }

    @Override
    public void write(int c) {
        // discarded
    }

    @Override
    public void write(String str, int off, int len) {
        // discarded
    }

    @Override
    public void flush() {
        // nothing buffered
    }

    /**
     * Unlike most writers, this one keeps accepting writes after close, so closing the shared
     * instance affects no other user.
     */
    @Override
    public void close() {
        // nothing to release; the shared instance stays usable
    }
}
