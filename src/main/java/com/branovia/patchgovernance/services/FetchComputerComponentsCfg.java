/*
 * Fluent flags for fetching a computer's parser and update statuses; both start false and each
 * setter returns this for chaining.
 */
package com.branovia.patchgovernance.services;

public class FetchComputerComponentsCfg {
	boolean parser = false;
	boolean updateStatuses = false;

	public FetchComputerComponentsCfg setParser(boolean parser) {
		this.parser = parser;
		return this;
	}

	public FetchComputerComponentsCfg setUpdateStatuses(boolean updateStatuses) {
		this.updateStatuses = updateStatuses;
		return this;
	}
}
