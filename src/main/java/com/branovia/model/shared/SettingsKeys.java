/*
 * Names the settings keys, each with a display name. Constants given a string use that string as
 * their display name, while bare constants fall back to their own constant name. Renaming a
 * constant changes what name() and valueOf use, whereas editing its string changes only the label
 * returned by getDisplayName.
 */
package com.branovia.model.shared;

public enum SettingsKeys {
 	/**
 	 * Bare constants like this one use the no-argument constructor, so getDisplayName returns
 	 * "info_log_alert_option" exactly as written.
 	 */
 	info_log_alert_option,
 	audit_log_alert_option,
 	warning_log_alert_option,
 	error_log_alert_option,
	snmp_version,
 	snmp_community_name,
 	snmp_manager_ip,
	snmp_manager_port,
	snmp_enablement,
 	vmsUpdateInterval("vms update interval (seconds)"),
	vmsDisconnectionTimeMinutes("vms disconnection time (minutes)"),
	strategyType("strategy type"),
	syslogIp("sys log ip"),
	syslogPort("sys log port"),
	syslogEnabled("sys log enabled"),
	sessionTimeout("session timeout (seconds)"),
	csConsumerSize("cs consumer size"),
	csConcurrentOpsPerHost("cs concurrent opsPerHost"),
	vhostConstraint("vhost constraint"),
	heavyLoadConstraint("heavy load constraint"),
	concurrentWebConnectionsConstraint("concurrent web connections constraint"),
	restoreStandaloneAgent("restore standalone agent"),
	useConfigFilesForPackages("use config files for packages"),


	mailSmtpHost("mail smtp host"),
	mailSmtpPort("mail slmtp port"),
	mailUseSsl("mail use Ssl"),
	mailSslCertificateCheck("mail Ssl certificate check"),
	mailDomainName("mail domainName"),
	mailUsername("mail username"),
	mailPassword("mail password"),
	mailEnabled("mail enabled"),
	coreServerURL("core server URL"),
	forceStandaloneVlink("force standalone Branovia"),
	connectorCommunication("connector communication"),
	useTicketIdReferenceForActivities("use ticket Id reference for activities"),
	createExceptionsForPlatformMismatch("create compliance exceptions for platform mismatch"),
	mailLogEmail("mail log emails list"),
	mailLogEnabled("mail log enabled"),
	followLdapReferrals("follow Ldap referrals"),
	standaloneLinuxConnectorPath("standalone linux connector path"),
	standaloneWindowsConnectorPath("standalone windows connector path"),
	numberOfRulesLimit("number of rules limit"),
	engageTotalCpuMachinePrecentage("engage total cpu machine precentage"),
	engageTotalCpuMachinePeriod("engage total cpu machine period"),
	disengageTotalCpuMachinePeriod("disengage total cpu machine period"),
	installVlinkCommandArgs("install vLink command args"),
	isPolicyAutomaticRemediationEnabled("enable policy automatic remediation"),
	retryStrategyModerate("retry strategy moderate"),
	retryStrategyAggressive("retry strategy aggressive"),
	maxManagerTasksToProcess("default max number of manager tasks to process"),

	/**
	 * Bare constants can appear anywhere in the list; eula_agreed and zipPasswordChangedTime also
	 * take their constant names as display names.
	 */
	eula_agreed,
	zipEncryptionPassword("Zip password"),
	mailAttachmentEncryptEnabled("encrypt zip attachment"),
	zipPasswordChangedTime,
	wsusCommunicationDelayCriteriaMin("WSUS communication delay criteria"),
	repoNotMatchExemption("exempt if repository don't match"),
	checkSubscription("check subscription"),
	subscriptionExceptions("don't check subscription for listed"),
	readinessCheckDelayReadyMin("check readiness delay for ready endpoint"),
	readinessCheckDelayNotReadyMin("check readiness delay for not ready endpoint"),
	readinessScriptTimeoutMin("readiness script timeout"),
	patchingReadinessEnabled("patching readiness enabled"),
	useRequestedCompliance("Use requested compliance"),
	/**
	 * The lone semicolon ends the constant list, and the trailing comma before it is legal Java.
	 */
	;



	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Set only in the two constructors, so each constant's label is fixed once the enum is loaded.
	 */
	private String displayName;

	private SettingsKeys(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The Enum superclass constructor has already stored the constant's name when this body runs,
	 * so name() returns it here, for example "snmp_version".
	 */
	private SettingsKeys() {
		displayName = name();
	}
}
