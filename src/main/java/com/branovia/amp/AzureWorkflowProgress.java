/*
 * Plain in-memory tally of task outcomes, attached to a workflow through its unstored progress
 * field. Every counter starts at zero and changes only when a caller sets it.
 */
package com.branovia.amp;

public class AzureWorkflowProgress {
	/**
	 * Each counter is replaced as a whole by its setter rather than incremented.
	 */
	private int failedTasks;
	private int cancelledTasks;
	private int completedTasks;
	private int inProgressTasks;
	
	/**
	 * A breakdown of failures by cause; nothing here ties these counts to failedTasks, so their
	 * sum need not match it.
	 */
	private int failedBadCredentials;
	private int failedPoweredOff;
	private int failedUnsupportedOs;
	
	public void setFailedTasks(int failedTasks) {
		this.failedTasks = failedTasks;
	}
	public int getFailedTasks() {
		return failedTasks;
	}
	public void setCancelledTasks(int canceledTasks) {
		this.cancelledTasks = canceledTasks;
	}
	public int getCancelledTasks() {
		return cancelledTasks;
	}
	public void setCompletedTasks(int completedTasks) {
		this.completedTasks = completedTasks;
	}
	public int getCompletedTasks() {
		return completedTasks;
	}
	public void setInProgressTasks(int inProgressTasks) {
		this.inProgressTasks = inProgressTasks;
	}
	public int getInProgressTasks() {
		return inProgressTasks;
	}
	public int getFailedBadCredentials() {
		return failedBadCredentials;
	}
	public void setFailedBadCredentials(int failedBadCredentials) {
		this.failedBadCredentials = failedBadCredentials;
	}
	public int getFailedPoweredOff() {
		return failedPoweredOff;
	}
	public void setFailedPoweredOff(int failedPoweredOff) {
		this.failedPoweredOff = failedPoweredOff;
	}
	public int getFailedUnsupportedOs() {
		return failedUnsupportedOs;
	}
	public void setFailedUnsupportedOs(int failedUnsupportedOs) {
		this.failedUnsupportedOs = failedUnsupportedOs;
	}
	
	
}
