/*
 * Contract for creating an Executable from named input streams, and for reading or deleting one by
 * id.
 */
package com.branovia.core.executables.services;

import com.branovia.core.executables.entities.Executable;

import java.io.InputStream;
import java.util.Map;

public interface ExecutableService {
    Executable create(Map<String, InputStream> files);

    Executable read(Long id);

    void delete(Long id);
}
