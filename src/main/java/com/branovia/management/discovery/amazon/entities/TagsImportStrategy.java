/*
 * Holds the tag import choice for a source; it is stored by constant name, so renaming a constant
 * breaks saved rows.
 */
package com.branovia.management.discovery.amazon.entities;

public enum TagsImportStrategy {
  ALL,
  SPECIFIC,
  NONE,
}
