/*
 * Rewrites the filter and filter_name_check columns of every saved_filters row. The filter becomes
 * a JSON-like object built from that row's dynamic_filter entries, and the name check comes from
 * the row's type and creator. doUpgrade walks all saved filters on one cursor and calls
 * resolveFilter, which runs the per-group query and joins one fragment per condition through
 * resolveSingleFilterCondition. It also calls resolveNameCheck, then updates the row by id. All
 * updates commit together at the end, and any SQLException rolls back the whole batch.
 */
package com.branovia.upgrade.changes;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.exception.CustomChangeException;

public class UpgradeSavedFilters extends UpgradeParent {

  private final String SELECT_SAVED_FILTERS = "select * from saved_filters";
  /**
   * Joins each dynamic filter of group ? to its column key; resolveSingleFilterCondition reads the
   * columns by position, so key must stay first and filter_value second.
   */
  private final String SELECT_DYNAMIC_FILTERS_BY_GROUP = "select c.key, f.filter_value from saved_filters s, dynamic_filter f, column_configuration c where s.id=? and f.group_id = s.id and f.column_id = c.id";
  private final String UPDATE_FILTER = "update saved_filters set filter=?, filter_name_check=? where id=?";

  private StringBuilder report = new StringBuilder("Upgrade SAVED_FILTERS filter definitions:\n");

  @Override
  protected void doUpgrade() throws CustomChangeException {
    Connection connection = getConnection();
    // Both prepared statements are reused for every saved filter, with their parameters rebound on
    // each pass; the connection comes from UpgradeParent with autocommit off, so no update is
    // visible until the commit below.
    try (PreparedStatement selectDynamicFilterStatement = connection.prepareStatement(SELECT_DYNAMIC_FILTERS_BY_GROUP)
            ;PreparedStatement updateFilterStatement = connection.prepareStatement(UPDATE_FILTER)
            ;Statement statement = connection.createStatement()
            ;ResultSet resultSet = statement.executeQuery(SELECT_SAVED_FILTERS)) {
      while (resultSet.next()) {
        final String filter = resolveFilter(resultSet, selectDynamicFilterStatement);
        final Long nameCheck = resolveNameCheck(resultSet);
        final Long filterId = resultSet.getLong("id");

        updateFilterStatement.setString(1, filter);
        updateFilterStatement.setLong(2, nameCheck);
        updateFilterStatement.setLong(3, filterId);
        updateFilterStatement.executeUpdate();
      }
      connection.commit();
    } catch (SQLException ex) {
      rollback();
      throw new CustomChangeException("Upgrade failed", ex);
    }
  }

  /**
   * Joins the filter's conditions with commas inside braces, so a filter with no dynamic_filter
   * rows becomes "{}". Example: a quoted status row and a list owner row give
   * {"status":"OPEN","owner":{"$in":[1,2]}}.
   */
  private String resolveFilter(ResultSet resultSet, PreparedStatement selectDynamicFilterStatement) throws SQLException {
    final Long filterId = resultSet.getLong("id");
    selectDynamicFilterStatement.setLong(1, filterId);
    StringBuilder builder = new StringBuilder("{");
    try (ResultSet filtersResultSet = selectDynamicFilterStatement.executeQuery()) {
      boolean firstTime = true;
      while (filtersResultSet.next()) {
        if (firstTime) {
          firstTime = false;
        } else {
          builder.append(",");
        }
        builder.append(resolveSingleFilterCondition(filtersResultSet));
      }
    }
    builder.append("}");
    return builder.toString();
  }

  private String resolveSingleFilterCondition (ResultSet resultSet) throws SQLException {
    String key = resultSet.getString(1);
    final String value = resultSet.getString(2);
    StringBuilder filter = new StringBuilder()
            .append('"')
            .append(key)
            .append('"')
            .append(':');
    // A value that already starts with a double quote is used as is, as a single literal; anything
    // else, such as [1,2], is wrapped as {"$in":[1,2]}. The key is put between quotes without
    // escaping.
    if (value.startsWith("\"")) {
      filter.append(value);
    } else {
      filter.append('{')
            .append("\"$in\":")
            .append(value)
            .append('}');
    }
    return filter.toString();
  }

  private long resolveNameCheck(ResultSet resultSet) throws SQLException {
    final String type = resultSet.getString("type");
    // Only PRIVATE filters are tied to their creator_id; every other type, including a null type,
    // gets -1.
    return "PRIVATE".equals(type) ? resultSet.getLong("creator_id") : -1L;
  }

  @Override
  public String getConfirmationMessage() {
    return report.toString();
  }

}
