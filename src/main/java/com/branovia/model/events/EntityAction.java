/*
 * Kinds of entity change an event reports: saved, updated or removed.
 */
package com.branovia.model.events;

public enum EntityAction {

  PERSIST, UPDATE, REMOVE;
}
