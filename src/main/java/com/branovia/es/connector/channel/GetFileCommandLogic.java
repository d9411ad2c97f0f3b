/*
 * Receives a named resource of a data type from a channel with no known version, so the file is
 * always downloaded. The result goes either into a new in-memory buffer or into a stream the
 * caller supplies.
 */
package com.branovia.es.connector.channel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GetFileCommandLogic {
    public ByteArrayOutputStream getByteArrayOutputStream(Channel channel, DataType dataType, String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        channel.receive(dataType, fileName, out, null);
        out.close(); // no change expected
        return out;
    }

    /**
     * Closes the caller's stream after receiving, so the caller must not write to it afterwards.
     */
    public void getByteArrayOutputStream(Channel channel, DataType dataType, String fileName, OutputStream out) throws IOException {
        channel.receive(dataType, fileName, out, null);
        out.close();
    }
}
