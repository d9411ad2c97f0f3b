package com.branovia.amp.controllers;

/**
 * Serves as both GET response and POST body; on POST, status and errorMessage are not read.
 */
class AzureMigrationVcenterDto {
  enum Status {
    /**
     * UI doesn't (and cannot yet) display any status
     */
    NA,

    OK,

    ERROR,

    /** User specified new settings, a test job is running against vcenter. */
    LOADING
  }

  public String hostname;
  public String username;
  public String password;
  public Status status;
  public String errorMessage;
}
