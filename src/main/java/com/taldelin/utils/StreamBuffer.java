package com.taldelin.utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamBuffer {

    private InputStream inputStream;

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public StreamBuffer() {}

    public StreamBuffer(InputStream buffer) {
        this.inputStream = buffer;
        try {
            // The whole input is read up front; a read error drops what was read so far, so the
            // buffer is empty rather than holding a truncated part.
            readInput();
        } catch (IOException e) {
            this.buffer.reset();
        }
    }

    @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
    private int readInput() throws IOException {
        byte[] buf = new byte[1024];
        int len = 0;
        int size = 0;
        while (-1 != (len = inputStream.read(buf))) {
            // Adds the full buffer length, not len, so the count overshoots on a short read:
            // reading 1500 bytes gives 2048.
            size += buf.length;
            buffer.write(buf, 0, len);
        }
        return size;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(buffer.toByteArray());
    }

    public byte[] toByteArray() {
        // Returns a new copy of the buffered bytes on every call.
        return buffer.toByteArray();
    }

}
