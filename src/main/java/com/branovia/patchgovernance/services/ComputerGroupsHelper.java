/*
 * Contract that exposes the ComputerGroupsService and computes a GroupDifferences between the
 * stored collection of groups and a new one.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.ComputerGroup;

import java.util.Collection;

public interface ComputerGroupsHelper {
	public ComputerGroupsService getService();
	public GroupDifferences calculateOperations(Collection<ComputerGroup> computerGroupsDBState, Collection<ComputerGroup> computerGroupsNewState);
}
