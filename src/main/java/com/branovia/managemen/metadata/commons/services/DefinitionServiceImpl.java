/*
 * Loads a definition resource from the classpath by name and type, and parses it into the caller's
 * class with the injected Jackson ObjectMapper.
 */
package com.branovia.managemen.metadata.commons.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.management.metadata.commons.entities.DefinitionType;
import com.branovia.management.metadata.commons.services.DefinitionService;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
final public class DefinitionServiceImpl implements DefinitionService {

  @Autowired
  private ObjectMapper objectMapper;

  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public <T> T read(String name, DefinitionType type, Class<T> definition) {
    // The lower-cased type name sets both the folder and the extension; for example, name "order"
    // with a constant FORM resolves to metadata/forms/order.form.
    String lowerCasedType = type.name().toLowerCase();
    try (
        InputStream stream = getClass().getClassLoader()
            .getResourceAsStream("metadata/" + lowerCasedType + "s/" + name + "." + lowerCasedType)
    ) {
      // A missing resource returns null instead of throwing, so callers must check the result.
      return stream != null
          ? objectMapper.readValue(stream, definition)
          : null;
    } catch (IOException ex) {
      // Read and parse failures become unchecked, with the type and name in the message.
      throw new IllegalStateException("Failed to load " + lowerCasedType + " definition: " + name, ex);
    }
  }

}
