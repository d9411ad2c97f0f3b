/*
 * Origins that can be stored as a status record's source.
 */
package com.branovia.patchgovernance.entities;

public enum ComputerUpdateStatusSource
{
  INSTALLATION,
  ENDPOINT,
  WSUS,
  VULNERABILITY_PARSER;
}
