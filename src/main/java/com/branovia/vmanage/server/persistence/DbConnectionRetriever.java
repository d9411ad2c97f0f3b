/*
 * Opens a new JDBC connection through DriverManager on every getConnection call, using the URL,
 * user name and password from BranoviaProperties. The caller owns the returned connection and must
 * close it.
 */
package com.branovia.vmanage.server.persistence;

import com.branovia.properties.BranoviaProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DbConnectionRetriever {

    @Autowired
    private BranoviaProperties branoviaProperties;

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(branoviaProperties.getDbUrl(), getProperties());
    }

    private Properties getProperties() {
        // Built anew per call, so each connection uses the credentials the properties hold at that
        // moment.
        Properties properties = new Properties();
        properties.setProperty("user", branoviaProperties.getDbUsername());
        properties.setProperty("password", branoviaProperties.getDbPassword());
        return properties;
    }
}
