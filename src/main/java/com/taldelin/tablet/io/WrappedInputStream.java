package com.taldelin.tablet.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/** An input stream handed on to another, so decoders and copiers see only the InputStream API. */
public class WrappedInputStream extends FilterInputStream {

    /**
     * Every call passes straight to in, and closing this stream closes in.
     */
    public WrappedInputStream(InputStream in) {
        super(in);
    }
}
