/*
 * Pairs an input stream with a string id. Single-byte reads and close are forwarded to the wrapped
 * stream. Equality and hash use only the id, so two wrappers with equal ids are equal even over
 * different streams.
 */
package com.ellelia.flowanalysis.common.language.models;

import java.io.IOException;
import java.io.InputStream;

/**
 * Model input stream wrapper.
 */
public class ModelInputStreamWrapper extends InputStream {

    private final String _sId;
    private final InputStream _inputStream;

    public ModelInputStreamWrapper(String sId, InputStream inputStream) {
        _sId = sId;
        _inputStream = inputStream;
    }

    public String getId() {
        return _sId;
    }

    public InputStream getInputStream() {
        return _inputStream;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ModelInputStreamWrapper)) {
            return false;
        }

        return _sId.equals(((ModelInputStreamWrapper)obj)._sId);
    }

    @Override
    public int hashCode() {
        return _sId.hashCode();
    }

    /**
     * Only this single-byte read is forwarded. Bulk reads use InputStream's default, which loops
     * over this method.
     */
    @Override
    public int read() throws IOException {
        return _inputStream.read();
    }

    @Override
    public void close() throws IOException {
        _inputStream.close();
    }
}
