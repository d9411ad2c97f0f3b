package com.branovia.model;

import org.apache.commons.lang3.StringUtils;

/***
 * This represents a group status. Note the enum values below are in priority order (first is highest priority)
 */
public enum GroupStatus {
	/**
	 * Declaration order is the priority order used by byPriority. Reordering, inserting or
	 * removing constants changes which status wins.
	 */
	DELETE_FAILED("Deletion Failed", "Deletion Failed"), CREATE_FAILED("Creation Failed", "Creation Failed"), UPDATE_FAILED("Update Failed", "Update Failed"), SYNC_FAILED("Synchronize Failed", "Synchronize Failed"), DELETING("Deleting Group", "Deleting Group"), DELETED("Deleted", "Deleted"), CREATING("Creating Group","Creating Group"), UPDATING("Updating","Updating Endpoint"), SYNCHRONIZING("Synchronizing Group","Synchronizing Endpoint"), READY("Created", "Assigned");

	/**
	 * Enum constants are single shared instances, so setMessage changes the message for every user
	 * of that constant.
	 */
	private String message;

	private String smartGroupStatusDisplayName;

	private String endpointGroupStatusDisplayName;
	
	private GroupStatus(String smartGroupStatusDisplayName, String endpointGroupStatusDisplayName) {
		this.smartGroupStatusDisplayName = smartGroupStatusDisplayName;
		this.endpointGroupStatusDisplayName = endpointGroupStatusDisplayName;
	}
	
	private GroupStatus() {
		this(null);
	}

	private GroupStatus(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public GroupStatus setMessage(String message) {
		this.message = message;
		return this;
	}

	/***
	 * Returns the highest priority group status
	 * @param s1 a status
	 * @param s2 a second status
	 * @return the higher priority status
	 */
	public static GroupStatus byPriority(GroupStatus s1, GroupStatus s2) {
		if (s1 == null) {
			return s2;
		}
		if (s2 == null) {
			return s1;
		}
		// The lower ordinal wins. byPriority(READY, DELETING) returns DELETING. If both arguments
		// are null, the result is null.
		return s1.ordinal() < s2.ordinal() ? s1 : s2;
	}
	
	/**
	 * @param enumName the enum value name
	 * @return null or the enum value according to name
	 */
	public static GroupStatus nullSafeValueOf(String enumName) {
		 // Blank input gives null. Any other text must match a constant name exactly, or valueOf
		 // throws IllegalArgumentException; for example, " READY" throws.
		 return StringUtils.isNotBlank(enumName) ? GroupStatus.valueOf(enumName) : null;
	}

	public String getSmartGroupStatusDisplayName() {
		return smartGroupStatusDisplayName;
	}

	public String getEndpointGroupStatusDisplayName() {
		return endpointGroupStatusDisplayName;
	}
	
	
}
