/*
 * Declares the contract for reading, counting, deleting and writing log entries. Read methods
 * select entries by a limit, by machine id, by categories with a date cutoff, or by a JsonQuery
 * for pages, column facets and total counts. Write methods differ in how the acting user is given:
 * passed in as an AppUser, or chosen by the system-user, logged-in-user and current-user variants.
 */
package com.branovia.core.auditing.services;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentTaskLogEntry;
import com.branovia.model.AppUser;
import com.branovia.model.LogEntry;
import com.branovia.model.LogPortion;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;
import com.branovia.queryengine.entities.JsonQuery;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public interface LogService {

    List<LogEntry> readAllByLimit(int limit);

    List<LogEntry> readAllByMachineId(MachineId machineId);

    /**
     * This is the only method here declared with the checked IOException, so every caller must
     * catch or propagate it.
     */
    LogPortion readManagerLog(long startFrom) throws IOException;

    List<AgentTaskLogEntry> readByPageQuery(JsonQuery pageQuery);

    List<ColumnFacet> readColumnFacetList(JsonQuery totalCountQuery, List<String> columnIds);

    Long readTotalCountByFilter(JsonQuery jsonQuery);

    /**
     * Takes several categories at once, plus a Date cutoff and an int limit; the List<LogEntry> it
     * returns has the same type that delete accepts.
     */
    List<LogEntry> readByCategoryAndOlderThanCreationDate(List<String> categoriesToTruncate,
                                                          Date creationDate,
                                                          int limit);

    void delete(List<LogEntry> entries);

    LogEntry logServerStartup();

    LogEntry auditByLoggedInUser(String message);

    LogEntry auditByLoggedInUser(String category, String message);

    LogEntry log(LogLevel logLevel, String logCategory, String message, AppUser user);

    LogEntry log(LogLevel logLevel, String category, MachineId machineId, String message, String details, AppUser user);

    LogEntry logBySystemUser(LogLevel logLevel, String category, MachineId machineId, String message, String details);

    /**
     * This is the widest log overload: the parameter lists of the shorter log overloads are
     * subsets of this one.
     */
    LogEntry log(LogLevel logLevel, String logCategory, String message, AppUser user, String userActionType, AgentTaskAction type, Agent agent, String detailsTypeDescription, MachineId machineId, String systemError);

    LogEntry logEventFromConnector(LogLevel logLevel, String logCategory, MachineId machineId, String bugInfoDetailsID, String text, Date date, String fileName);

    long countLogins();

    long count();

    /**
     * This method and logByCurrentUser return void, unlike the other write methods, so the caller
     * gets no LogEntry back.
     */
    void logBySystemUser(LogLevel logLevel, String logCategory, String message);

    void logByCurrentUser(LogLevel logLevel, String logCategory, String message);
}
