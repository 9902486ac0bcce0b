package com.norlerio.platform.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose content is what a DelayedStreamable writes. Nothing is written until the
 * stream is first read.
 */
public class DelayedInputStream extends InputStream {

    private DelayedStreamable myStreamable;
    private InputStream myContent;

    public DelayedInputStream(DelayedStreamable streamable) {
        myStreamable = streamable;
    }

    private InputStream getContent() {
        if (myContent == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            myStreamable.write(out);
            myContent = new ByteArrayInputStream(out.toByteArray());
        }
        return myContent;
    }

    public int read() throws IOException {
        return getContent().read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return getContent().read(b, off, len);
    }
}
