/*
 * Makes all vais rows that share a tool_name point at one tool_id. The first row seen for each
 * name keeps its tool_id, and every later row with that name is updated to that id. toolsMap
 * carries the first id per name through the scan, and getConfirmationMessage reports the distinct
 * ids it kept.
 */
package com.branovia.upgrade.changes.v3_2_0;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import liquibase.exception.CustomChangeException;

public final class UpgradeVaisPerToolName extends UpgradeParent {

	private static final String SELECT_VAIS = "SELECT id,tool_name,tool_id FROM vais";
	private static final String UPDATE_TOOL_FK = "UPDATE vais SET tool_id = ? WHERE id = ?";

	/**
	 * Maps each tool_name to the tool_id of the first row read with that name; only doUpgrade
	 * fills it.
	 */
	private Map<String, Long> toolsMap;

	public UpgradeVaisPerToolName() {
		this.toolsMap = new HashMap<>();
	}

	@Override
	protected void doUpgrade() throws CustomChangeException {
    	Connection connection = getConnection();
    	
    	try (Statement selectStatement = connection.createStatement();
    		 ResultSet selectVais = selectStatement.executeQuery(SELECT_VAIS);
    		 PreparedStatement updateToolFkStatement = connection.prepareStatement(UPDATE_TOOL_FK);
    		) {
    		while (selectVais.next()) {
    			Long id = selectVais.getLong("id");
    			String toolName = selectVais.getString("tool_name");
    			Long toolId = selectVais.getLong("tool_id");
    			
    			// The select has no ORDER BY, so the first row is whichever the database returns
    			// first; rows (1,'scan',7) then (2,'scan',9) leave row 2 with tool_id 7.
    			if (this.toolsMap.get(toolName) == null) {
    				this.toolsMap.put(toolName, toolId);
    			} else {
        			updateToolFkStatement.setLong(1, this.toolsMap.get(toolName));
        			updateToolFkStatement.setLong(2, id);
        			updateToolFkStatement.executeUpdate();
    			}
    		}
    		connection.commit();
    	} catch (SQLException e) {
    		rollback();
    		throw new CustomChangeException("Upgrade failed", e);
    	}
	}

	public String getConfirmationMessage() {
		// Copied into a set because several names can map to the same id.
		Set<Long> values = new HashSet<>(this.toolsMap.values());
		return "Grouped tools: " + values;
	}
}
