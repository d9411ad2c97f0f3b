/*
 * Declares one generic lookup that takes a name and a definition kind and returns the result typed
 * as the caller's requested class.
 */
package com.branovia.management.metadata.commons.services;

import com.branovia.management.metadata.commons.entities.DefinitionType;

public interface DefinitionService {
  <T> T read(String name, DefinitionType definitionType, Class<T> definitionClass);
}
