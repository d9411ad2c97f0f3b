/*
 * Contract for a row that can report whether it is a group row and can supply its CAgentService.
 */
package com.branovia.vmanage.server.client.model;

public interface ManagementTool {

    boolean isGroupRow();

    CAgentService getAgentService();
}
