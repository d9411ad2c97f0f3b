/*
 * Fills endpoint_tool_state with rows for endpoint and tool pairs, then derives each row's
 * tool_state through a fixed sequence of set-based updates. doUpgrade streams READ_QUERY and takes
 * a fresh id from the sequence via getNextId for each row. It binds the row with
 * updateInsertStatement and inserts in batches. The updates run only after the last batch, because
 * they act on the rows just inserted. Everything is committed once, and count, the number of rows
 * batched, feeds getConfirmationMessage.
 */
package com.branovia.upgrade.changes.v3_3_0;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import liquibase.exception.CustomChangeException;

import org.apache.commons.lang3.StringUtils;

public class InsertInitialDataToEndpointToolStateTable extends UpgradeParent {

	/**
	 * Pairs every endpoint_server with every tool except 'vlink' without a join condition, so 10
	 * servers and 4 tools give 40 pairs. It then left-joins the agent matching server id and tool
	 * name, and any OPEN exceptions whose package agent name equals the tool name. A row is kept
	 * if any of the three tools_overview_last_updated values is 0.
	 */
	private final String READ_QUERY = "SELECT server_tool.server_id, server_tool.server_name, server_tool.ip, server_tool.os_name, server_tool.discovery_source_id, server_tool.power_state, "
		+ "server_tool.status, server_tool.vlink_state, server_tool.vlink_status, server_tool.tool_id, server_tool.tool_name, exc.severity, agent.agent_version, agent.actual_status "
			+ "FROM (select server.id as server_id, server.name as server_name, server.ip, server.os_name, server.discovery_source_id, server.power_state, server.status, server.vlink_state, server.vlink_status, server.tools_overview_last_updated, tool.id as tool_id, tool.name as tool_name from endpoint_server  server, tools tool where tool.name != 'vlink') server_tool "
		+ "left join endpoint_vagent agent on server_tool.server_id = agent.endpoint_server_id and server_tool.tool_name = agent.agent_name "
		+ "left join (select exp.severity as severity, exp.endpoint_id, exp.tools_overview_last_updated, pack.agent_name as agent_name from compliance_exceptions exp, compliance_rules rule, agent_package pack where exp.rule_id = rule.id and rule.agent_package_id = pack.id and status = 'OPEN' ) exc on server_tool.server_id = exc.endpoint_id and exc.agent_name = server_tool.tool_name "
		+ "WHERE agent.tools_overview_last_updated = 0 or server_tool.tools_overview_last_updated = 0 or exc.tools_overview_last_updated = 0";

	private final String INSERT = "insert into endpoint_tool_state (ID, ENDPOINT_ID, ENDPOINT_NAME, ENDPOINT_IPS, ENDPOINT_OS, ENDPOINT_DISCOVERY_ID, ENDPOINT_POWER, ENDPOINT_STATUS, CONNECTOR_STATE, "
			+ "CONNECTOR_STATUS, TOOL_ID, TOOL_NAME, EXCEPTION_SEVERITY, INSTALLATION_VERSION, INSTALLATION_STATUS) "
			+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Runs first, so powered-off endpoints lose their severity before any state is chosen; they
	 * then skip ERROR and WARNING and end up NO_DATA.
	 */
	private final String UPDATE_NO_EXCEPTIONS_ON_POWERED_OFF_MACHINES = "update endpoint_tool_state set installation_version = null, installation_status = null, exception_severity = null where endpoint_power = 'OFF'";

	private final String UPDATE_ERROR = "update endpoint_tool_state set tool_state = 'ERROR' where exception_severity = '2'";
	private final String UPDATE_WARN = "update endpoint_tool_state set tool_state = 'WARNING' where exception_severity in ('0', '1')";
	private final String UPDATE_NO_DATA = "update endpoint_tool_state set tool_state = 'NO_DATA', installation_version = null, installation_status = null where tool_state is null and "
			+ "(endpoint_power = 'OFF' or endpoint_status in ('UNKNOWN', 'UNACCESSIBLE', 'INVALID_CREDENTIALS', 'BLOCKED_BY_QUESTION') or connector_state in ('NOT_CONNECTED', 'CONNECTOR_DOWN'))";
	private final String UPDATE_MISSING = "update endpoint_tool_state set tool_state = 'MISSING' where tool_state is null and (installation_status is null or installation_status = 'NONE')";
	/**
	 * A null installation_status never matches != in SQL, but MISSING has already claimed those
	 * rows, so NOT_RUNNING covers the other non-RUNNING statuses.
	 */
	private final String UPDATE_NOT_RUNNING = "update endpoint_tool_state set tool_state = 'NOT_RUNNING' where installation_status != 'RUNNING' and tool_state is null";
	private final String UPDATE_OK = "update endpoint_tool_state set tool_state = 'OK' where installation_status = 'RUNNING' and tool_state is null";

	private final String NEXT_ID = "select nextval('sequence_uid')";
	
	/**
	 * Rows are sent every 1000 additions, so 2500 rows go out as batches of 1000, 1000 and a final
	 * 500 from the call after the loop.
	 */
	private final int batchSize = 1000;
	private int count = 0;

	@Override
	protected void doUpgrade() throws CustomChangeException {
		Connection connection = getConnection();


		try (Statement readStatement = connection.createStatement();
			 PreparedStatement insertStatement = connection.prepareStatement(INSERT);
			 PreparedStatement noExceptionsOnPoweredOffMachines = connection.prepareStatement(UPDATE_NO_EXCEPTIONS_ON_POWERED_OFF_MACHINES);
			 PreparedStatement errorStatement = connection.prepareStatement(UPDATE_ERROR);
			 PreparedStatement warnStatement = connection.prepareStatement(UPDATE_WARN);
			 PreparedStatement noDataStatement = connection.prepareStatement(UPDATE_NO_DATA);
			 PreparedStatement missingStatement = connection.prepareStatement(UPDATE_MISSING);
			 PreparedStatement notRunningStatement = connection.prepareStatement(UPDATE_NOT_RUNNING);
			 PreparedStatement okStatement = connection.prepareStatement(UPDATE_OK);
			 ResultSet resultSet = readStatement.executeQuery(READ_QUERY);
		) {
			while (resultSet.next()) {
				long id = getNextId(connection);
				updateInsertStatement(insertStatement, id, resultSet);
				insertStatement.addBatch();
				if (++count % batchSize == 0) {
					insertStatement.executeBatch();
				}
			}
			// Sends the remainder below batchSize; this call is also reached with an empty batch
			// when count is zero or a multiple of 1000.
			insertStatement.executeBatch();
			// The insert leaves tool_state unset, and every update from NO_DATA on touches only
			// rows whose tool_state is still null, so earlier states win. A severity '2' row stays
			// ERROR even when its endpoint status is UNKNOWN.
			noExceptionsOnPoweredOffMachines.executeUpdate();
			errorStatement.executeUpdate();
			warnStatement.executeUpdate();
			noDataStatement.executeUpdate();
			missingStatement.executeUpdate();
			notRunningStatement.executeUpdate();
			okStatement.executeUpdate();
			connection.commit();
			
		} catch (SQLException e) {
			rollback();
			throw new CustomChangeException("Upgrade failed", e);
		}
	}
	
	/**
	 * Reads the next sequence_uid value; it returns 0 if the query yields no row, and the last
	 * value if it yields several.
	 */
	private long getNextId(Connection connection) throws SQLException {
		long id = 0L;
		
		try (PreparedStatement statementId = connection.prepareStatement(NEXT_ID)) {
			ResultSet resultSet = statementId.executeQuery();
			while (resultSet.next()) {
				id = resultSet.getLong(1);
			}
		}
		return id;
	}
	
	/**
	 * Copies the 14 READ_QUERY columns in order into insert parameters 2 to 15, with parameter 1
	 * being the new id. Null or empty strings are written as SQL NULL through StringUtils.isEmpty,
	 * so "" and null are stored the same way.
	 */
	private void updateInsertStatement(PreparedStatement statement, long id, ResultSet resultSet) throws SQLException {
		statement.setLong(1, id);
		statement.setLong(2, resultSet.getLong(1));
		statement.setString(3, resultSet.getString(2));
		String ips = resultSet.getString(3);
		if (StringUtils.isEmpty(ips)) {
			statement.setNull(4, Types.VARCHAR);
		} else {
			statement.setString(4, ips);
		}
		String os = resultSet.getString(4);
		if (StringUtils.isEmpty(os)) {
			statement.setNull(5, Types.VARCHAR);
		} else {
			statement.setString(5, os);
		}
		// getLong yields 0 for SQL NULL, so a discovery id that is missing or stored as 0 is
		// written as NULL.
		long discoveryId = resultSet.getLong(5);
		if (discoveryId == 0) {
			statement.setNull(6, Types.BIGINT);
		} else {
			statement.setLong(6, discoveryId);
		}
		// Power state and status are copied as read, without the empty-to-NULL mapping, and the
		// later updates compare against these values.
		statement.setString(7, resultSet.getString(6));
		statement.setString(8, resultSet.getString(7));
		String connectorState = resultSet.getString(8);
		if (StringUtils.isEmpty(connectorState)) {
			statement.setNull(9, Types.VARCHAR);
		} else {
			statement.setString(9, connectorState);
		}
		String connectorStatus = resultSet.getString(9);
		if (StringUtils.isEmpty(connectorStatus)) {
			statement.setNull(10, Types.VARCHAR);
		} else {
			statement.setString(10, connectorStatus);
		}
		statement.setLong(11, resultSet.getLong(10));
		statement.setString(12, resultSet.getString(11));
		String severity = resultSet.getString(12);
		if (StringUtils.isEmpty(severity)) {
			statement.setNull(13, Types.VARCHAR);
		} else {
			statement.setString(13, severity);
		}
		String installationVersion = resultSet.getString(13);
		if (StringUtils.isEmpty(installationVersion)) {
			statement.setNull(14, Types.VARCHAR);
		} else {
			statement.setString(14, installationVersion);
		}
		String installationStatus = resultSet.getString(14);
		if (StringUtils.isEmpty(installationStatus)) {
			statement.setNull(15, Types.VARCHAR);
		} else {
			statement.setString(15, installationStatus);
		}
	}

	public String getConfirmationMessage() {
		return "Done inserting " + count + " entries";
	}
}
