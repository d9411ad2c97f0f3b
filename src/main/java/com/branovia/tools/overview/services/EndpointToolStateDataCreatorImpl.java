/*
 * Persists calculated endpoint tool states into endpoint_tool_state using JDBC batch inserts on
 * one connection, taking each row's id from a database sequence. Rows are flushed in batches of
 * the configured size. When a batch fails and split-retry is on, the failed range is halved and
 * each half is reinserted recursively until single failing rows are isolated and logged. With
 * split-retry off, a failed batch is skipped and create returns false. The batch settings and the
 * skipped flag are instance fields, reset on each create call and read by the recursive helpers.
 */
package com.branovia.tools.overview.services;

import com.branovia.properties.BranoviaProperties;
import com.branovia.tools.overview.entities.EndpointToolStateRawData;
import com.branovia.tools.overview.entities.EndpointToolStateRawDataAndState;
import com.branovia.tools.overview.entities.ToolState;
import com.branovia.vmanage.server.persistence.DbConnectionRetriever;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @see EndpointToolStateDataCreator
 */
@Component
public class EndpointToolStateDataCreatorImpl implements EndpointToolStateDataCreator {

  private final Logger log = LoggerFactory.getLogger(getClass());
  @Autowired
  private DbConnectionRetriever connectionRetriever;
  @Autowired
  private BranoviaProperties properties;

  private static final String INSERT = "insert into endpoint_tool_state (ID, ENDPOINT_ID, ENDPOINT_NAME, ENDPOINT_IPS, ENDPOINT_OS, ENDPOINT_DISCOVERY_ID, ENDPOINT_POWER, ENDPOINT_STATUS, CONNECTOR_STATUS, CONNECTOR_STATE, TOOL_ID, TOOL_NAME, EXCEPTION_SEVERITY, INSTALLATION_VERSION, INSTALLATION_STATUS, TOOL_STATE, TOOL_TYPE) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  private static final String NEXT_ID ="select nextval('ENDPOINT_TOOL_STATE_SEQ')";

  /**
   * These are defaults only; create overwrites batchSize and useSplitRetry from BranoviaProperties
   * before any insert.
   */
  private int batchSize = 1000;
  private boolean useSplitRetry = false;
  /**
   * Set by splitRetry when a failed batch is dropped without retry; create returns its negation.
   */
  private boolean batchSkipped;

  @Override
  public boolean create(List<EndpointToolStateRawDataAndState> stateRawData) {
    // An empty list counts as success and no connection is opened.
    if (stateRawData.isEmpty())
      return true;

    batchSize = properties.getEndpointToolStateBatchSize();
    useSplitRetry = properties.getEndpointToolStateSplitRetry();
    batchSkipped = false;

    // An SQLException that escapes, from the connection, an id fetch, statement preparation or
    // binding, makes the call return false; executeBatch failures are handled inside and never
    // reach this catch.
    try (Connection connection = connectionRetriever.getConnection()) {
      executeInBatchWithSplitRetry(stateRawData, 0, stateRawData.size(), connection);
    } catch (SQLException e) {
      log.error("Error during persisting a batch, skipping the batch", e);
      return false;
    }
    return !batchSkipped;
  }

  /**
   * Inserts num items starting at index start, executing the batch every batchSize rows and once
   * more at the end for the remainder.
   */
  private void executeInBatchWithSplitRetry(List<EndpointToolStateRawDataAndState> stateRawData, int start, int num, Connection connection) throws SQLException {
    if (num <= 0)
      return;

    try (PreparedStatement statement = connection.prepareStatement(INSERT)) {
      int count = 0;
      int i = start;

      while (count < num) {
        EndpointToolStateRawDataAndState dataAndState = stateRawData.get(i);
        // Every row gets a fresh sequence value, including rows added again during a split retry,
        // so retried rows receive new ids.
        long id = getNextId(connection);

        updateStatement(statement, id, dataAndState.getRawData(), dataAndState.getToolState());
        statement.addBatch();
        count++;

        // When a full batch fails, the last batchSize rows added, starting at start + count -
        // batchSize, go to splitRetry.
        if (count % batchSize == 0 && !executeBatch(statement)) {
          splitRetry(stateRawData, start, count, batchSize, connection);
        }
        i++;
      }
      if (!executeBatch(statement)) {
        // The final batch holds the count % batchSize leftover rows; for example, start 0, 2500
        // rows and batchSize 1000 give 500 rows starting at 2000.
        int numItemsInBatch = count % batchSize;
        splitRetry(stateRawData, start, count, numItemsInBatch, connection);
      }
    }
  }

  /**
   * Retries a failed batch, which is the last numItemsInBatch of the count rows after start, by
   * splitting it into two halves; each half goes through executeInBatchWithSplitRetry and is split
   * again if it fails.
   */
  private void splitRetry(List<EndpointToolStateRawDataAndState> stateRawData, int start, int count, int numItemsInBatch, Connection connection) throws SQLException {
    if (useSplitRetry) {
      if (numItemsInBatch > 1) {
        int firstChunkSize = numItemsInBatch / 2;
        int failedBatchStart1 = start + count - numItemsInBatch;

        // The second half takes the odd leftover row: 5 failed rows at index 2000 split into 2
        // rows at 2000 and 3 rows at 2002.
        int secondChunkSize = firstChunkSize + numItemsInBatch % 2;
        int failedBatchStart2 = failedBatchStart1 + firstChunkSize;
        log.info("Splitting the batch, 1:(start, num)=({}, {}) 2:(start, num)=({}, {})",
                failedBatchStart1, firstChunkSize,
                failedBatchStart2, secondChunkSize);

        executeInBatchWithSplitRetry(stateRawData, failedBatchStart1, firstChunkSize, connection);
        executeInBatchWithSplitRetry(stateRawData, failedBatchStart2, secondChunkSize, connection);
      } else {
        // Recursion stops at one row; that row is dropped without setting batchSkipped, so create
        // can still return true.
        log.info("batch execution failed for a single record, see previous SQLException");
      }
    } else {
      log.warn("Batch split-retry is disabled, the batch is being skipped");
      batchSkipped = true;
    }
  }

  /**
   * Returns false instead of throwing, so the caller chooses between split retry and skipping; the
   * full stack trace is logged only when no retry follows.
   */
  private boolean executeBatch(PreparedStatement statement) {
    try {
      statement.executeBatch();
      return true;
    } catch (SQLException e) {
      if (useSplitRetry) {
        log.warn("Error during persisting a batch: {}", e.getMessage());
      } else {
        log.error("Error during persisting a batch", e);
      }
      return false;
    }
  }

  private long getNextId(Connection connection) throws SQLException {
    long id = 0L;
    try (PreparedStatement statementId = connection.prepareStatement(NEXT_ID)) {
      ResultSet resultSet = statementId.executeQuery();
      // Keeps the nextval of the last row read; when the query yields no row, 0 is returned.
      while (resultSet.next()) {
        id = resultSet.getLong("nextval");
      }
    }
    return id;
  }

  /**
   * Binds all 17 INSERT parameters for one row, writing SQL NULL for absent optional values.
   */
  private void updateStatement(PreparedStatement statement, long id, EndpointToolStateRawData stateRawData, ToolState calculatedState) throws SQLException {
    statement.setLong(1, id);
    statement.setLong(2, stateRawData.getEndpointId());
    statement.setString(3, stateRawData.getEndpointName());

    if (stateRawData.getEndpointIps() == null)
      statement.setNull(4, Types.VARCHAR);
    else
      statement.setString(4, stateRawData.getEndpointIps());

    if (stateRawData.getEndpointOs() == null)
      statement.setNull(5, Types.VARCHAR);
    else
      statement.setString(5, stateRawData.getEndpointOs());

    if (stateRawData.getEndpointDiscoveryId() == null)
      statement.setNull(6, Types.BIGINT);
    else
      statement.setLong(6, stateRawData.getEndpointDiscoveryId());

    statement.setString(7, stateRawData.getEndpointPower().name());
    statement.setString(8, stateRawData.getEndpointStatus().name());

    if (stateRawData.getConnectorStatus() == null)
      statement.setNull(9, Types.VARCHAR);
    else
      statement.setString(9, stateRawData.getConnectorStatus().name());

    if (stateRawData.getConnectorState()  == null)
      statement.setNull(10, Types.VARCHAR);
    else
      statement.setString(10, stateRawData.getConnectorState().name());

    statement.setLong(11, stateRawData.getToolId());
    statement.setString(12, stateRawData.getToolName());

    // For NO_DATA, severity, installation version, installation status and tool type are stored as
    // NULL regardless of the raw data.
    if (calculatedState == ToolState.NO_DATA) {
      statement.setNull(13, Types.INTEGER);
      statement.setNull(14, Types.VARCHAR);
      statement.setNull(15, Types.VARCHAR);
      statement.setNull(17, Types.VARCHAR);
    } else {
      // Severity is stored as its enum ordinal, so reordering ComplianceSeverity changes the
      // meaning of stored values.
      if (stateRawData.getExceptionSeverity() == null)
        statement.setNull(13, Types.INTEGER);
      else
        statement.setInt(13, stateRawData.getExceptionSeverity().ordinal());

        // A managed installation version wins and sets TOOL_TYPE to MANAGED; otherwise a native
        // version is stored with UNMANAGED, and when neither exists both columns are NULL.
        if (stateRawData.getInstallationVersion() == null) {
            if (stateRawData.getNativeInstallationVersion() == null) {
                statement.setNull(14, Types.VARCHAR);
                statement.setNull(17, Types.VARCHAR);
            } else {
                statement.setString(14, stateRawData.getNativeInstallationVersion());
                statement.setString(17, "UNMANAGED");
            }
        } else {
            statement.setString(14, stateRawData.getInstallationVersion());
            statement.setString(17, "MANAGED");
        }

        // The managed installation status is preferred, then the native status name, otherwise
        // NULL.
        if (stateRawData.getInstallationStatus() == null) {
            if (stateRawData.getNativeInstallationStatus() == null)
                statement.setNull(15, Types.VARCHAR);
            else
                statement.setString(15, stateRawData.getNativeInstallationStatus().name());
        }
        else
            statement.setString(15, stateRawData.getInstallationStatus().name());

    }
    // The calculated state is stored by name, so calculatedState must not be null here.
    statement.setString(16, calculatedState.name());
  }
}
