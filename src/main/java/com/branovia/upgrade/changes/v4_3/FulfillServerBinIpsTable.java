/*
 * Copies the server IP lists of endpoint_server into SERVER_BIN_IP as converted values, as a
 * single upgrade step. doUpgrade runs three stages in order: it reads every server with a non-null
 * ip, expands each comma-separated list into one (server id, converted ip) pair per distinct
 * address, then batch-inserts those pairs. A SQLException from any stage triggers rollback and is
 * rethrown as a CustomChangeException.
 */
package com.branovia.upgrade.changes.v4_3;

import com.branovia.upgrade.changes.common.UpgradeParent;
import com.branovia.utils.Ip2BinConverter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import liquibase.exception.CustomChangeException;

import org.apache.commons.lang3.tuple.Pair;

public class FulfillServerBinIpsTable extends UpgradeParent {
    private Ip2BinConverter ip2BinConverter = new Ip2BinConverter();

    /**
     * The ip column holds a comma-separated list, so one server can yield several SERVER_BIN_IP
     * rows.
     */
    private final static String GET_SERVER_IPS = "Select id, ip from endpoint_server where ip is not NULL";
    private final static String INSERT_BIN_IPS = "Insert into SERVER_BIN_IP (ENDPOINT_SERVER_ID, BIN_IP) values (?,?)";

    @Override
    protected void doUpgrade() throws CustomChangeException {
        Connection con = getConnection();
        try {
            List<Pair<Long, String>> servers = getServers(con);
            List<Pair<Long, String>> ipBinRecords = generateIpBinRecords(servers);
            saveIpBinRecords(ipBinRecords, con);
        } catch (SQLException e) {
            // Undoes any rows already written before the failure is reported to Liquibase.
            rollback();
            throw new CustomChangeException("Upgrade failed", e);
        }
    }

    private void saveIpBinRecords(List<Pair<Long, String>> ipBinRecords, Connection con) throws SQLException {
        try (PreparedStatement statement = con.prepareStatement(INSERT_BIN_IPS)) {
            for (Pair<Long, String> record : ipBinRecords) {
                statement.setLong(1, record.getLeft());
                statement.setString(2, record.getRight());
                statement.addBatch();
            }
            // All inserts go to the database in one batch, only after every record is prepared.
            statement.executeBatch();
        }
    }

    private List<Pair<Long, String>> generateIpBinRecords(List<Pair<Long, String>> servers) {
        return servers.stream()
                .flatMap(server -> {
                    // The Set drops repeated addresses within one server, so "a,a" gives one row;
                    // the order of the resulting rows is unspecified. split also drops trailing
                    // empty entries, so "a," gives only "a".
                    Set<String> ips = Stream.of(server.getRight().split(",")).collect(Collectors.toSet());
                    return ips.stream()
                            .map(ip -> ip2BinConverter.ip2bin(ip))
                            .map(ip -> Pair.of(server.getLeft(), ip));
                })
                .collect(Collectors.toList());
    }


    private List<Pair<Long, String>> getServers(Connection con) throws SQLException {
        List<Pair<Long, String>> servers = new ArrayList<>();
        try (Statement statement = con.createStatement()) {
            // Closing the Statement at the end of the try block also closes this ResultSet, per
            // JDBC.
            ResultSet rs = statement.executeQuery(GET_SERVER_IPS);
            while (rs.next()) {
                servers.add(Pair.of(rs.getLong("id"), rs.getString("ip")));
            }
        }

        return servers;
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }
}
