package com.branovia.amp.controllers;

/**
 * Only the meaning of AUTH_ERROR is documented; the other values carry no description here.
 */
public enum AmpConnectionStatusDto {
  NONE,

  SUCCESS,

  /**
   * We managed to reach Azure but authentication failed.
   */
  AUTH_ERROR,

  OTHER_ERROR
}
