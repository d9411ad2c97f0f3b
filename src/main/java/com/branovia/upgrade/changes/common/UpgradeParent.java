/*
 * Base for the Liquibase custom upgrade tasks. execute takes the JDBC connection from the
 * Liquibase database and switches autocommit off if it was on. It then runs the subclass's
 * doUpgrade and afterwards restores autocommit whatever the outcome. The subclasses shown use
 * getConnection for their statements, commit on success and call rollback on SQLException.
 */
package com.branovia.upgrade.changes.common;

import java.sql.Connection;
import java.sql.SQLException;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public abstract class UpgradeParent implements CustomTaskChange {

  /**
   * Set by initConnection at the start of each execute and null before then, so getConnection and
   * rollback only work from inside doUpgrade.
   */
  private Connection connection;
  private boolean autoCommitWasChanged;

  public void execute(Database database) throws CustomChangeException {
    initConnection(database);
    try {
      doUpgrade();
    } finally {
      resetConnection();
    }
  }

  @Override
  public void setUp() throws SetupException {
    // Nothing to do
  }

  @Override
  public void setFileOpener(ResourceAccessor resourceAccessor) {
    // Nothing to do
  }

  @Override
  public ValidationErrors validate(Database database) {
    // Nothing to do
    return null;
  }

  public Connection getConnection() {
    return connection;
  }

  /**
   * Failures during rollback are swallowed so the caller can still throw its own
   * CustomChangeException carrying the original cause.
   */
  public void rollback() {
    try {
      connection.rollback();
    } catch (SQLException ignore) {
    }
  }

  protected abstract void doUpgrade() throws CustomChangeException;

  private void initConnection(Database database) throws CustomChangeException {
    try {
      // Assumes the Liquibase connection is a JdbcConnection; any other type fails this cast with
      // ClassCastException.
      connection = ((JdbcConnection)database.getConnection()).getUnderlyingConnection();
      if (connection.getAutoCommit()) {
        connection.setAutoCommit(false);
        autoCommitWasChanged = true;
      }
    } catch (SQLException ex) {
      throw new CustomChangeException("Failed to change connection autocommit mode", ex);
    }
  }

  private void resetConnection() {
    // Only undoes a change this class made: autocommit was switched from true to false, so
    // toggling the current value sets it back to true.
    if (autoCommitWasChanged) {
      try {
        connection.setAutoCommit(!connection.getAutoCommit());
      } catch (SQLException ignore) {
      }
    }
  }
}
