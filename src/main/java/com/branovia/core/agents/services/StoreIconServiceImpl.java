/*
 * Base class for icon services. It loads the classpath resource "directory/fileName" into a byte
 * array, returns null when the resource does not exist, and wraps read failures in
 * IllegalStateException.
 */
package com.branovia.core.agents.services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class StoreIconServiceImpl
{
  protected byte[] readFromIconsStore(String directory, String fileName)
  {
    byte[] result = null;
    // getResourceAsStream returns null for a missing resource; try-with-resources skips closing a
    // null resource and closes the stream otherwise. getClass() resolves to the concrete
    // subclass's class loader.
    try (InputStream image = getClass().getClassLoader().getResourceAsStream(directory + "/" + fileName))
    {
      if (image != null)
      {
        result = IOUtils.toByteArray(image);
      }
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Failed to load " + fileName + " from the file system: " + e.getMessage());
    }
    return result;
  }

}
