/*
 * Declares a closeable transport that uploads a local file under a data type and an optional name,
 * and downloads a named resource of a type into a stream.
 */
package com.branovia.es.connector.channel;

import com.google.common.base.Optional;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface Channel extends Closeable {
    String send(File resource, DataType type, Optional<String> targetName) throws IOException;
    String receive(DataType type, String sourceName, OutputStream target, Long fileVersion) throws IOException;
}
