/*
 * Carries one endpoint's row for the readiness report: identity, group, a set of readiness check
 * results held as strings, the last report time and an overall readiness number. Setters return
 * void except setHostname and setIp, which return this for chaining.
 */
package com.branovia.reports.dto;

import java.util.Date;

public class EPReadinessReportDto {

	/**
	 * Marker strings for a check's result; the check fields are plain String, so nothing here
	 * limits them to these three values.
	 */
	public static final String UNKNOWN = "?";
	public static final String READY = "V";
	public static final String NOT_READY = "X";

	/**
	 * Boxed Boolean, null until set; isConnectorSupported returns it boxed, so unboxing an unset
	 * value to boolean throws a NullPointerException.
	 */
	private Boolean connectorSupported;
	private String epName;
	private String ip;
	private String epGroup;
	private String connectorCommunication;
	private String advReady;
	private String packagesSupport;
	private String repoConfigured;
	private String subscription;
	private String psVersion;
	private String wuaComm;
	private String wsusAutomaticUpdate;
	private String psPolicy;
	/**
	 * Date is mutable and is stored and returned as the same instance, so changes made on either
	 * side show up here.
	 */
	private Date lastReported;
	/**
	 * Primitive short defaulting to 0, kept apart from the string markers above.
	 */
	private short epReady;
	private String hostname;

	public Boolean isConnectorSupported() {
		return connectorSupported;
	}

	public void setConnectorSupported(Boolean connectorSupported) {
		this.connectorSupported = connectorSupported;
	}

	public String getEpName() {
		return epName;
	}

	public void setEpName(String epName) {
		this.epName = epName;
	}

	public String getEpGroup() {
		return epGroup;
	}

	public void setEpGroup(String epGroup) {
		this.epGroup = epGroup;
	}

	public String getConnectorCommunication() {
		return connectorCommunication;
	}

	public void setConnectorCommunication(String connectorCommunication) {
		this.connectorCommunication = connectorCommunication;
	}

	public String getAdvReady() {
		return advReady;
	}

	public void setAdvReady(String advReady) {
		this.advReady = advReady;
	}

	public String getPackagesSupport() {
		return packagesSupport;
	}

	public void setPackagesSupport(String packagesSupport) {
		this.packagesSupport = packagesSupport;
	}

	public String getRepoConfigured() {
		return repoConfigured;
	}

	public void setRepoConfigured(String repoConfigured) {
		this.repoConfigured = repoConfigured;
	}

	public String getSubscription() {
		return subscription;
	}

	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}

	public String getPsVersion() {
		return psVersion;
	}

	public void setPsVersion(String psVersion) {
		this.psVersion = psVersion;
	}

	public String getWuaComm() {
		return wuaComm;
	}

	public void setWuaComm(String wuaComm) {
		this.wuaComm = wuaComm;
	}

	public String getWsusAutomaticUpdate() {
		return wsusAutomaticUpdate;
	}

	public void setWsusAutomaticUpdate(String wsusAutomaticUpdate) {
		this.wsusAutomaticUpdate = wsusAutomaticUpdate;
	}

	public String getPsPolicy() {
		return psPolicy;
	}

	public void setPsPolicy(String psPolicy) {
		this.psPolicy = psPolicy;
	}

	public Date getLastReported() {
		return lastReported;
	}

	public void setLastReported(Date lastReported) {
		this.lastReported = lastReported;
	}

	public short getEpReady() {
		return epReady;
	}

	public void setEpReady(short epReady) {
		this.epReady = epReady;
	}

	public String getHostname() {
		return hostname;
	}

	/**
	 * Returns this, like setIp, so these two setters can be chained while the others cannot.
	 */
	public EPReadinessReportDto setHostname(String hostname) {
		this.hostname = hostname;
		return this;
	}

	public String getIp() {
		return ip;
	}

	public EPReadinessReportDto setIp(String ip) {
		this.ip = ip;
		return this;
	}
}
