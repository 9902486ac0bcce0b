package com.norlerio.platform.client;

import java.io.OutputStream;

/**
 * For implementation by objects which can write their contents to an output stream.
 * 
 */
public interface DelayedStreamable {
    /**
     * Writes the object to the output stream supplied
     * 
     * @param os
     *            the output stream to write onto
     */
    void write(OutputStream os);
}
