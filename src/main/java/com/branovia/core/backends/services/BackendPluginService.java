/*
 * Contract for storing plugins from a manifest plus image, reading their parts by id, and deleting
 * them.
 */
package com.branovia.core.backends.services;

import com.branovia.core.backends.entities.BackendPluginDescriptor;

import java.io.File;
import java.io.InputStream;

public interface BackendPluginService {
    /**
     * Two overloads accept the image as a file or a stream.
     */
    Long create(String pluginManifest, File image);

    Long create(String pluginManifest, InputStream image);

    String readNameById(Long pluginId);

    String readArgumentsDefinitionById(Long pluginId);

    BackendPluginDescriptor readDescriptorById(Long pluginId);

    byte[] readImageById(Long pluginId);

    byte[] readPluginById(Long pluginId);

    void delete(Long pluginId);
}
