/*
 * Lists the three definition kinds that, with a name, select which definition DefinitionService
 * reads.
 */
package com.branovia.management.metadata.commons.entities;

public enum DefinitionType {
  WIDGET,
  GRID,
  FILTER
}
