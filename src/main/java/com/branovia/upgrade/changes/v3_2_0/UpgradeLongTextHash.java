/*
 * Computes a hash of each LONG_TEXT row's content and stores it in that row's HASH column, one
 * update per row, with all updates committed together at the end. doUpgrade walks the whole table
 * and counts each updated row in count, which getConfirmationMessage then reports.
 */
package com.branovia.upgrade.changes.v3_2_0;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.exception.CustomChangeException;

public final class UpgradeLongTextHash extends UpgradeParent {

	private static final String SELECT_LONG_TEXT = "SELECT * FROM LONG_TEXT";
	private static final String UPDATE_HASH = "UPDATE LONG_TEXT SET HASH = ? WHERE ID = ?";

	private int count;

	@Override
	protected void doUpgrade() throws CustomChangeException {
    	Connection connection = getConnection();

    	try (Statement selectStatement = connection.createStatement();
    		 ResultSet selectedTexts = selectStatement.executeQuery(SELECT_LONG_TEXT);
    		 PreparedStatement updateHashStatement = connection.prepareStatement(UPDATE_HASH);
    		) {
    		while (selectedTexts.next()) {
    			Long id = selectedTexts.getLong("id");
    			String content = selectedTexts.getString("content");
    			// String.hashCode gives an int, which is widened to long here; for content "ab" it
    			// is 97*31+98 = 3105.
    			updateHashStatement.setLong(1, content.hashCode());
    			updateHashStatement.setLong(2, id);
    			updateHashStatement.executeUpdate();
    			count++;
    		}
    		connection.commit();
    	} catch (SQLException e) {
    		// Calls the inherited rollback() first, then wraps the SQLException as a Liquibase
    		// CustomChangeException.
    		rollback();
    		throw new CustomChangeException("Upgrade failed", e);
    	}
	}
	
	public String getConfirmationMessage() {
		return "Added hashes to " + this.count + " records.";
	}
}
