package com.branovia.vmanage.server.client.model.commons;

/**
 * Describes an object that is one way or another represented on the UI part of the application.
 * The object can define if it is required to have its representation in the application UI.
 *
 */
public interface IsUiRepresented {

  /**
   * Is the entity required by the application to have its representation on the UI.
   */
  boolean isRequired();

}
