/*
 * Links vais rows to operating system ids by inserting pairs into VAIS_OS. Every WINDOWS vai gets
 * one id, and LINUX vais get an id for each supported OS token they carry. doUpgrade opens all six
 * selects at once, passes each result set with its fixed id to inserVaiOsRelation, and commits
 * once after all inserts.
 */
package com.branovia.upgrade.changes.v3_3_0;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.exception.CustomChangeException;

public final class UpgradeVaisToSupportedOsMapping extends UpgradeParent {

	/**
	 * These ids are written as the second VAIS_OS value; each one is paired with exactly one
	 * select below.
	 */
	private static final long ALL_WINDOWS_ID = 3;
	private static final long ALL_LINUX_ID = 24;
	private static final long LINUX_RED_HAT_ENTERPRISE_ID = 29;
	private static final long LINUX_SUSE_ID = 43;
	private static final long LINUX_UBUNTU_ID = 36;
	private static final long LINUX_CENTOS_ID = 25;

	private static final String SELECT_WINDOWS = "SELECT id FROM vais where OS_FAMILY = 'WINDOWS'";
	private static final String SELECT_ALL_LINUX = "SELECT id FROM vais where OS_FAMILY = 'LINUX' and SUPPORTED_OS = 'ALL'";
	/**
	 * LIKE with % on both sides matches the token anywhere, so a vai whose SUPPORTED_OS holds both
	 * RHEL and CENTOS gets two VAIS_OS rows, with ids 29 and 25. 'ALL' has to match exactly.
	 */
	private static final String SELECT_RED_HAT = "SELECT id FROM vais where OS_FAMILY = 'LINUX' and SUPPORTED_OS like '%RHEL%'";
	private static final String SELECT_SUSE = "SELECT id FROM vais where OS_FAMILY = 'LINUX' and SUPPORTED_OS like '%SUSE%'";
	private static final String SELECT_UBUNTU = "SELECT id FROM vais where OS_FAMILY = 'LINUX' and SUPPORTED_OS like '%UBUNTU%'";
	private static final String SELECT_CENTOS = "SELECT id FROM vais where OS_FAMILY = 'LINUX' and SUPPORTED_OS like '%CENTOS%'";

	/**
	 * There is no column list, so the two values follow VAIS_OS's own column order: vai id first,
	 * OS id second.
	 */
	private static final String INSERT_VAI_OS_RELATION = "INSERT INTO VAIS_OS VALUES (?,?)";

	@Override
	protected void doUpgrade() throws CustomChangeException {
    	Connection connection = getConnection();
    	
    	// Each query has its own Statement so that all six result sets stay open together;
    	// re-executing one JDBC Statement closes its earlier ResultSet.
    	try (Statement selectWindowsVaisStatement = connection.createStatement();
    		 Statement selectAllLinuxVaisStatement = connection.createStatement();
    		 Statement selectRedHatVaisStatement = connection.createStatement();
    		 Statement selectSuseVaisStatement = connection.createStatement();
    		 Statement selectUbuntuStatement = connection.createStatement();
    		 Statement selectCentosVaisStatement = connection.createStatement();
    		 
    		 ResultSet windowsVais = selectWindowsVaisStatement.executeQuery(SELECT_WINDOWS);
    		 ResultSet allLinuxVais = selectAllLinuxVaisStatement.executeQuery(SELECT_ALL_LINUX);
    		 ResultSet redHatVais = selectRedHatVaisStatement.executeQuery(SELECT_RED_HAT);    		 
    		 ResultSet suseVais = selectSuseVaisStatement.executeQuery(SELECT_SUSE);
    		 ResultSet ubuntuVais = selectUbuntuStatement.executeQuery(SELECT_UBUNTU);
    		 ResultSet centosVais = selectCentosVaisStatement.executeQuery(SELECT_CENTOS);
    		 
    		 PreparedStatement insertVaiStatement = connection.prepareStatement(INSERT_VAI_OS_RELATION)) {

    		inserVaiOsRelation(insertVaiStatement, windowsVais, ALL_WINDOWS_ID);
    		inserVaiOsRelation(insertVaiStatement, allLinuxVais, ALL_LINUX_ID);
    		inserVaiOsRelation(insertVaiStatement, redHatVais, LINUX_RED_HAT_ENTERPRISE_ID);
    		inserVaiOsRelation(insertVaiStatement, suseVais, LINUX_SUSE_ID);
    		inserVaiOsRelation(insertVaiStatement, ubuntuVais,LINUX_UBUNTU_ID);
    		inserVaiOsRelation(insertVaiStatement, centosVais, LINUX_CENTOS_ID);
    		
    		connection.commit();
    	} catch (SQLException e) {
    		rollback();
    		throw new CustomChangeException("Upgrade failed", e);
    	}
	}

	public String getConfirmationMessage() {
		return null;
	}
	
	/**
	 * Inserts one row for each id left in the result set, consuming it as it goes; a result set
	 * with no rows inserts nothing.
	 */
	private void inserVaiOsRelation(PreparedStatement insertVaiStatement, ResultSet osNames, long osId) 
			throws SQLException {
		while (osNames.next()) {
			Long id = osNames.getLong("id");
			insertVaiStatement.setLong(1, id);
			insertVaiStatement.setLong(2, osId);
			insertVaiStatement.executeUpdate();
		}
	}
}
