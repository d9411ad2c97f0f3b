/*
 * Rebuilds a scratch table holding one compliance exception per endpoint and tool, then runs two
 * queries that pair every endpoint server with every tool other than vlink, and collects the rows
 * into a map keyed by endpoint and tool id. fetchRawData must drop and recreate ex_tmp before
 * either query runs, because both queries join it. The first query covers tools created before the
 * timestamp whose agent, native agent, server or exception rows changed at or after it. The second
 * covers every pair for tools created at or after it. When a key repeats, the row with the higher
 * managed installation version wins, and each SQL call opens and closes its own connection.
 */
package com.branovia.tools.overview.services;

import com.google.common.base.Strings;
import com.branovia.core.agents.entities.ToolType;
import com.branovia.tools.overview.entities.EndpointToolStateRawData;
import com.branovia.vmanage.server.persistence.DbConnectionRetriever;
import com.dalranex.utils.string.TextNumberComparator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The implementation of {@link EndpointToolStateDataRetriever} that actual executes the direct SQL required to fetch the raw data.
 */
@Component
public class EndpointToolStateDataRetrieverImpl implements EndpointToolStateDataRetriever {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Every SQL call asks this for a new connection, so the scratch table must be a real table
     * that outlives the connection that created it.
     */
    @Autowired
    private DbConnectionRetriever connectionRetriever;

    /**
     * The self-join keeps only exceptions for which no other exception of the same endpoint and
     * tool has a greater status, and it drops rows with a null endpoint. row_number then keeps one
     * of those rows, the one with the latest tools_overview_last_updated. The result has at most
     * one row per endpoint and tool, so the later left joins do not multiply rows.
     */
    private final String CREATE_EXCEPTION_TMP_TABLE_SQL = "CREATE TABLE ex_tmp as ( WITH cte AS ( SELECT *, row_number() OVER(PARTITION BY endpoint_id, management_tool_name_snapshot ORDER BY tools_overview_last_updated desc) AS rn\n" +
            " FROM ( SELECT a.endpoint_id, a.management_tool_name_snapshot, a.status, a.severity, a.tools_overview_last_updated FROM compliance_exceptions a LEFT JOIN compliance_exceptions b ON a.endpoint_id = b.endpoint_id AND a.management_tool_name_snapshot = b.management_tool_name_snapshot AND a.status < b.status WHERE b.id IS NULL AND a.endpoint_id IS NOT NULL ) as exp ) " +
            " SELECT * FROM cte WHERE rn = 1 )";

    /**
     * IF EXISTS lets the first run succeed when no table is left over from an earlier call.
     */
    private final String DROP_EXCEPTION_TMP_TABLE_SQL = "DROP TABLE IF EXISTS ex_tmp";

    /**
     * The fragment has no join keyword of its own, so both queries place it directly after "left
     * join".
     */
    private final String MOST_UPDATED_EXCEPTION = " ex_tmp on server_tool.server_id = ex_tmp.endpoint_id and ex_tmp.management_tool_name_snapshot = server_tool.tool_name ";

    /**
     * The comma join of endpoint_server and tools builds the full cross product, and the left
     * joins keep pairs that have no agent, no native agent or no exception, with nulls in those
     * columns. All five placeholders get the same timestamp. createFrom reads columns by position:
     * 12 and 13 are exception status and severity, and 14 to 17 are the agent and native agent
     * version and status.
     */
    private final String QUERY_SERVERS_ITERATION = "SELECT server_tool.server_id, " +
            "server_tool.server_name, " +
            "server_tool.ip, " +
            "server_tool.os_name, " +
            "server_tool.discovery_source_id, " +
            "server_tool.power_state, " +
            "server_tool.status, " +
            "server_tool.vlink_state, " +
            "server_tool.vlink_status, " +
            "server_tool.tool_id, " +
            "server_tool.tool_name, " +
            "ex_tmp.status, " +
            "ex_tmp.severity, " +
            "agent.agent_version, " +
            "agent.actual_status, " +
            "native_agent.agent_version as native_version, " +
            "native_agent.actual_status as native_status " +
            "FROM (select server.id as server_id, " +
            "server.name as server_name, " +
            "server.ip, " +
            "server.os_name, " +
            "server.discovery_source_id, " +
            "server.power_state, " +
            "server.status, " +
            "server.vlink_state, " +
            "server.vlink_status, " +
            "server.tools_overview_last_updated, " +
            "tool.id as tool_id, " +
            "tool.name as tool_name, " +
            "tool.created_on as tool_created_on from endpoint_server  server, tools tool where tool.name != 'vlink') server_tool " +
            "left join endpoint_vagent agent on server_tool.server_id = agent.endpoint_server_id and server_tool.tool_name = agent.agent_name " +
            "left join endpoint_native_agent native_agent on server_tool.server_id = native_agent.endpoint_server_id and server_tool.tool_name = native_agent.agent_name " +
            "left join " + MOST_UPDATED_EXCEPTION +
            "WHERE server_tool.tool_created_on < ? and (agent.tools_overview_last_updated >= ? or native_agent.tools_overview_last_updated >= ? or server_tool.tools_overview_last_updated >= ? or ex_tmp.tools_overview_last_updated >= ?)";

    /**
     * The select list and joins match the servers query, so createFrom's column positions hold for
     * both. The single placeholder picks tools created at or after the timestamp, with no filter
     * on update times, so a newly created tool gets a row for every server.
     */
    private final String QUERY_TOOLS_ITERATION = "SELECT server_tool.server_id, " +
            "server_tool.server_name, " +
            "server_tool.ip, " +
            "server_tool.os_name, " +
            "server_tool.discovery_source_id, " +
            "server_tool.power_state, " +
            "server_tool.status, " +
            "server_tool.vlink_state, " +
            "server_tool.vlink_status, " +
            "server_tool.tool_id, " +
            "server_tool.tool_name, " +
            "ex_tmp.status, " +
            "ex_tmp.severity, " +
            "agent.agent_version, " +
            "agent.actual_status, " +
            "native_agent.agent_version as native_version, " +
            "native_agent.actual_status as native_status " +
            "FROM (select server.id as server_id, " +
            "server.name as server_name, " +
            "server.ip, " +
            "server.os_name, " +
            "server.discovery_source_id, " +
            "server.power_state, " +
            "server.status, " +
            "server.vlink_state, " +
            "server.vlink_status, " +
            "server.tools_overview_last_updated, " +
            "tool.id as tool_id, " +
            "tool.name as tool_name, " +
            "tool.created_on as tool_created_on from endpoint_server  server, tools tool where tool.name != 'vlink') server_tool " +
            "left join endpoint_vagent agent on server_tool.server_id = agent.endpoint_server_id and server_tool.tool_name = agent.agent_name " +
            "left join endpoint_native_agent native_agent on server_tool.server_id = native_agent.endpoint_server_id and server_tool.tool_name = native_agent.agent_name " +
            "left join " + MOST_UPDATED_EXCEPTION +
            "WHERE server_tool.tool_created_on >= ? ";

    /* (non-Javadoc)
     * @see com.branovia.tools.overview.services.EndpointToolStateDataRetriever#fetchRawData(long)
     */
    @Override
    public Collection<EndpointToolStateRawData> fetchRawData(long timestamp) {

        if (logger.isDebugEnabled()) {
            logger.debug("Fetching new data for: {}", timestamp);
        }
        // Keys look like "endpointId-toolId", so endpoint 42 with tool 7 gives "42-7".
        Map<String, EndpointToolStateRawData> higherVersionMap = new HashMap<>();

        // The drop must come before the create, because CREATE TABLE fails when ex_tmp already
        // exists. The table is left in place after the run and rebuilt on the next call.
        dropExceptionTmpTable();
        createExceptionTmpTable();
        // The two queries split tools on created_on < ? versus >= ?, so they never return the same
        // pair. Repeated keys can only come from one query returning several rows for a pair, for
        // example several agent rows with the same name.
        addServersFrom(higherVersionMap, timestamp);
        addToolsFrom(higherVersionMap, timestamp);

        if (logger.isDebugEnabled()) {
            logger.debug("Done fetching {} candidates", higherVersionMap.values().size());
        }
        return higherVersionMap.values();
    }

    /**
     * Adds all the servers and tools (full join) changes made after the given timestamp
     *
     * @param higherVersionMap The map to add the results (assumes they are the latest)
     * @param timestamp        The minimum timestamp to filter
     */
    private void addServersFrom(Map<String, EndpointToolStateRawData> higherVersionMap, long timestamp) {
        // The 5 must match the number of placeholders in QUERY_SERVERS_ITERATION.
        addFrom(higherVersionMap, timestamp, QUERY_SERVERS_ITERATION, 5);
    }

    /**
     * Adds all the tools and servers (full join) changes made after the given timestamp
     *
     * @param higherVersionMap The map to add the results (assumes they are the latest)
     * @param timestamp        The minimum timestamp to filter
     */
    private void addToolsFrom(Map<String, EndpointToolStateRawData> higherVersionMap, long timestamp) {
        // The tools query has a single placeholder, the creation cutoff.
        addFrom(higherVersionMap, timestamp, QUERY_TOOLS_ITERATION, 1);
    }

    /**
     * Actually executes the query to retrieve the relevant data and adds it to the given map
     *
     * @param higherVersionMap The map to add the data to
     * @param timestamp        The timestamp to filter
     * @param query            actual query to perform
     * @param numberOfParams   number of parameters which are updated according to timestamp
     */
    private void addFrom(Map<String, EndpointToolStateRawData> higherVersionMap, long timestamp, String query, int numberOfParams) {
        // The try-with-resources closes the statement and then the connection; the ResultSet is
        // closed together with its statement.
        try (Connection connection = connectionRetriever.getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                updateQueryToUse(statement, timestamp, numberOfParams);
                ResultSet resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    EndpointToolStateRawData rawData = createFrom(resultSet);

                    String key = rawData.getEndpointId() + "-" + rawData.getToolId();
                    EndpointToolStateRawData existing = higherVersionMap.get(key);

                    if (existing == null) {
                        higherVersionMap.put(key, rawData);
                    } else {
                        //replace only when the current installation version is higher than the existing one
                        String currentVersion = Strings.isNullOrEmpty(rawData.getInstallationVersion()) ?
                                null : rawData.getInstallationVersion();
                        String existVersion = Strings.isNullOrEmpty(existing.getInstallationVersion()) ?
                                null : existing.getInstallationVersion();

                        if (currentVersion != null && new TextNumberComparator().compare(currentVersion, existVersion) > 0) {
                            higherVersionMap.put(key, rawData);
                        }
                    }

                }
            }
        } catch (SQLException e) {
            // The checked exception is wrapped, so a failed query aborts the whole fetchRawData
            // call.
            throw new IllegalStateException(e);
        }
    }


    /**
     * Updates the query to use the given timestamp.
     *
     * @param statement      The statement to update
     * @param timestamp      The timestamp to use
     * @param numberOfParams number of parameters which are updated according to timestamp
     * @throws SQLException
     */
    private void updateQueryToUse(PreparedStatement statement, long timestamp, int numberOfParams) throws SQLException {
        // JDBC parameters are 1-based, so numberOfParams 5 binds indices 1 to 5, all to the same
        // timestamp.
        for (int i = 0; i < numberOfParams; i++) {
            statement.setLong(i + 1, timestamp);
        }
    }

    /**
     * Builds a new {@link EndpointToolStateRawData} from the given {@link ResultSet} result row.
     *
     * @param resultSet The result set to build from
     * @return The newly created raw data
     * @throws SQLException In case there was any issue reading the data from the result set row
     */
    private EndpointToolStateRawData createFrom(ResultSet resultSet) throws SQLException {
        EndpointToolStateRawData endpointToolStateRawData = new EndpointToolStateRawData();

        // The two versions are read first because they also decide the tool type. A non-null agent
        // version gives MANAGED, otherwise a non-null native version gives UNMANAGED, and with
        // neither the type is null. An empty-string version still counts as non-null here.
        String virtualVersion = resultSet.getString(14);
        String nativeVersion = resultSet.getString(16);

        // getLong returns 0 for SQL NULL, so a server with no discovery source gets
        // endpointDiscoveryId 0.
        endpointToolStateRawData.setEndpointId(resultSet.getLong(1))
                .setEndpointName(resultSet.getString(2))
                .setEndpointIps(resultSet.getString(3))
                .setEndpointOs(resultSet.getString(4))
                .setEndpointDiscoveryId(resultSet.getLong(5))
                .setEndpointPower(resultSet.getString(6))
                .setEndpointStatus(resultSet.getString(7))
                .setConnectorState(resultSet.getString(8))
                .setConnectorStatus(resultSet.getString(9))
                .setToolId(resultSet.getLong(10))
                .setToolName(resultSet.getString(11))
                .setInstallationVersion(virtualVersion)
                .setInstallationStatus(resultSet.getString(15))
                .setNativeInstallationVersion(nativeVersion)
                .setNativeInstallationStatus(resultSet.getString(17))
                .setToolType(virtualVersion != null ? ToolType.MANAGED : nativeVersion != null ? ToolType.UNMANAGED : null);
        // Severity is set only when the exception status is not "CLOSED". A pair with no exception
        // has a null status and passes the check, but its severity is also null.
        if (!"CLOSED".equals(resultSet.getString(12))) {
            endpointToolStateRawData.setExceptionSeverity(resultSet.getString(13));
        }
        return endpointToolStateRawData;
    }

    private void createExceptionTmpTable() {
        executeSql(CREATE_EXCEPTION_TMP_TABLE_SQL);
    }

    private void dropExceptionTmpTable() {
        executeSql(DROP_EXCEPTION_TMP_TABLE_SQL);
    }

    /**
     * Runs one statement on its own connection and turns any SQLException into
     * IllegalStateException, which aborts fetchRawData before any query runs.
     */
    private void executeSql(String sql) {
        try (Connection connection = this.connectionRetriever.getConnection()) {
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
