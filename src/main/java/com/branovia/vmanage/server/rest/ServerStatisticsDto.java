/*
 * Holds one row of server statistics: how many servers fall under a status label and what share of
 * the total they make up, as a percentage. All fields are boxed, so each may be null until set.
 */
package com.branovia.vmanage.server.rest;

public class ServerStatisticsDto {

	private Long id;
	private Integer numberOfServers;
	private ServerStatus statusLabel;
	private Float percentage;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getNumberOfServers() {
		return numberOfServers;
	}

	public void setNumberOfServers(Integer numberOfServers) {
		this.numberOfServers = numberOfServers;
	}

	public ServerStatus getStatusLabel() {
		return statusLabel;
	}

	public void setStatusLabel(ServerStatus statusLabel) {
		this.statusLabel = statusLabel;
	}

	public Float getPercentage() {
		return percentage;
	}

	public void setPercentage(Float percentage) {
		this.percentage = percentage;
	}

}
