/*
 * Defines string keys as public static constants, grouped by constant-name prefix: servers,
 * library, logs, rule base, account rule base, health, jobs management, activities, backends and
 * compliance. It declares no instance fields or methods, so an instance carries no state despite
 * implementing Serializable. Several constants in different groups share one value, and since
 * strings compare by content, code matching on a shared value cannot tell which constant it came
 * from; changing one of them splits it from the others.
 */
package com.branovia.vmanage.server.shared;

import java.io.Serializable;

public class ColumnKeyRegistry implements Serializable	{
	
	/**
	 * Fixed so serialized instances stay compatible across rebuilds; with no instance fields,
	 * nothing beyond the class identity is written.
	 */
	private static final long serialVersionUID = 1877806291111572303L;
	/**
	 * Same value as SERVERS_AGENTS_KEY, LIBRARY_VAGENTS_KEY, LOGS_AGENT_KEY and
	 * JOBS_MANAGEMENT_PRODUCT, so the string "agent" stands for all five.
	 */
	public static final String AGENT_COLUMN_KEY = "agent";

	/**
	 * Server keys: the value, not the constant name, is the key, and the two often differ, e.g.
	 * SERVERS_MANAGED_KEY is "vlinkStatus", SERVERS_VHOST_KEY is "hostLabel" and
	 * SERVERS_GUEST_OS_KEY is "osFullName".
	 */
	public static final String SERVERS_STATUS_KEY = "status";
	public static final String SERVERS_MANAGED_KEY = "vlinkStatus";
	public static final String SERVERS_VNWARE_STATUS_KEY = "vmware_status";
	public static final String SERVERS_LAST_STATUS_COLLECTED_KEY = "lastStatusCollected";
	public static final String SERVERS_DISCOVERY_TIME_KEY = "initialDiscoveredTime";
	public static final String SERVERS_MACHINE_TYPE_KEY = "machineType";
	/**
	 * Shares "name" with BACKENDS_NAME.
	 */
	public static final String SERVERS_NAME_KEY = "name";
	/**
	 * Shares "ip" with JOBS_MANAGEMENT_IP.
	 */
	public static final String SERVERS_IP_KEY = "ip";
	public static final String SERVERS_CIDR_KEY = "cidr";
	public static final String SERVERS_DNS_NAME_KEY = "dnsname";
	public static final String SERVERS_HOST_NAME_KEY = "hostname";
	public static final String SERVERS_VHOST_KEY = "hostLabel";
	public static final String SERVERS_VMX_PATH_KEY = "vmxPath";
	public static final String SERVERS_GUEST_OS_KEY = "osFullName";
	public static final String SERVERS_AGENTS_KEY = "agent";    
	/**
	 * Shares "packageName" with JOBS_MANAGEMENT_PACKAGE.
	 */
	public static final String SERVERS_PACKAGES_KEY = "packageName";
	/**
	 * One string made of two names joined by a comma, the second equal to SERVERS_TAGS_NAME;
	 * nothing here splits it, so it compares equal only to the whole "source,tagName".
	 */
	public static final String SERVERS_TAGS_KEY = "source,tagName";
	public static final String SERVERS_TAGS_NAME = "tagName";
	public static final String SERVERS_PROPERTY_KEY = "property";   
	public static final String SERVERS_POWER_STATE_KEY = "powerState";
	public static final String SERVERS_TOOLS_STATUS_KEY = "toolsRunningStatus";
	public static final String SERVERS_TOOLS_VERSION_KEY = "toolsVersion";
	public static final String SERVERS_VLINK_VERSION_KEY = "vlinkVersion";
	public static final String SERVERS_CPU_KEY = "cpuCount";
	public static final String SERVERS_CPU_UTILIZATION_KEY = "cpuUtilizationMedian";
	/**
	 * Same value as AgentPropertyKeys.MEMORY.
	 */
	public static final String SERVERS_MEM_KEY = "memory";
	public static final String SERVERS_MEM_UTILIZATION_KEY = "memoryUtilizationMedian";
	public static final String SERVERS_STORAGE_KEY = "storage";
	public static final String SERVERS_STORAGE_UTILIZATION_KEY = "storageUtilization";
	public static final String SERVERS_PROTOCOL_IN_USE_KEY = "protocolInUse";
	public static final String SERVERS_INSTANCE_UUID_KEY = "instanceUuid";
	public static final String SERVERS_CORE_SERVER_ID_KEY = "coreid";
	public static final String SERVERS_DISCOVERY_SOURCE_KEY = "discoverySource";
	public static final String SERVERS_ACCOUNT_KEY = "assignedAccount";
	public static final String SERVER_AWS_PUBLIC_DNS_NAME_KEY = "awsPublicDnsName";
	public static final String SERVER_AWS_PUBLIC_IP_ADDRESS_KEY = "awsPublicIpAddress";
	public static final String SERVER_AWS_REGION_KEY = "awsRegion";
	public static final String SERVER_AWS_ZONE_KEY = "awsZone";
	public static final String SERVER_AWS_INSTANCE_TYPE_KEY = "awsInstanceType";
	public static final String SERVER_AWS_VIRTUALIZATION_KEY = "awsVirtualzation";
	public static final String SERVER_AWS_LAUNCH_TIME_KEY = "awsLaunchTime";
	public static final String SERVER_DATACENTER_KEY = "dataCenterName";
	public static final String SERVER_CLUSTER_KEY = "clusterName";
	public static final String SERVERS_OS_NAME_KEY = "osName";
	/**
	 * Like SERVERS_TAGS_KEY, a single string holding two comma-joined names.
	 */
	public static final String SERVERS_ATTR_KEY = "attName,attValue";

	/**
	 * Another constant with the value "agent".
	 */
	public static final String LIBRARY_VAGENTS_KEY = "agent";
	/**
	 * Library keys use snake_case values; name and version carry an "ap_" prefix, while the rest
	 * use the bare field words.
	 */
	public static final String LIBRARY_NAME_KEY = "ap_name";
	public static final String LIBRARY_PACKAGE_VERSION_KEY = "ap_version";
	public static final String LIBRARY_CREATE_DATE_KEY = "create_date";
	public static final String LIBRARY_UPDATE_DATE_KEY = "update_date";
	public static final String LIBRARY_CREATE_BY_KEY = "create_by";
	public static final String LIBRARY_INSTALLED_VMS_KEY = "installed_vms";
	public static final String LIBRARY_COMMENTS_KEY = "comments";

	/**
	 * Shares "actions" with BACKENDS_ACTIONS, whereas the rule base, account rule base, health and
	 * compliance action keys carry their group prefix and so stay distinct from it and from each
	 * other.
	 */
	public static final String LIBRARY_ACTIONS_KEY = "actions";

	/**
	 * Log keys: the type, date-time and description keys map to "level", "timestamp" and
	 * "message".
	 */
	public static final String LOGS_TYPE_KEY = "level";
	public static final String LOGS_DATE_TIME_KEY = "timestamp";
	/**
	 * Shares "action" with JOBS_MANAGEMENT_TASK_NAME and ACTIVITIES_DESCRIPTION_NAME.
	 */
	public static final String LOGS_TASK_KEY ="action";
	/**
	 * Shares "ticketId" with JOBS_MANAGEMENT_TICKET_ID.
	 */
	public static final String LOGS_TICKET_ID_KEY = "ticketId";
	public static final String LOGS_AGENT_KEY = "agent";
	public static final String LOGS_VM_KEY = "vmName";
	public static final String LOGS_DESCRIPTION_KEY = "message";
	/**
	 * Shares "user" with JOBS_MANAGEMENT_INITIATED_BY and ACTIVITIES_INITIATED_BY.
	 */
	public static final String LOGS_USER_KEY = "user";
	public static final String LOGS_DETAILS_KEY = "details";


	/**
	 * Rule base keys, apart from RULEBASE_EDIT_PRIORITY_KEY, carry an "r_" prefix (the edit keys
	 * "r_edit_"), which keeps them apart from same-named keys elsewhere.
	 */
	public static final String RULEBASE_Id_KEY = "r_id";
	
	public static final String RULEBASE_EDIT_GROUP_KEY = "r_edit_group";

	public static final String RULEBASE_EDIT_PACKAGE_KEY = "r_edit_agent_package";
	public static final String RULEBASE_EDIT_PACKAGE_NAME_KEY = "r_edit_package_name";
	public static final String RULEBASE_EDIT_CREATE_DATE_KEY = "r_edit_create_date";
	public static final String RULEBASE_EDIT_LAST_MODIFIED_DATE_KEY = "r_edit_last_modified_date";
	public static final String RULEBASE_EDIT_COMMENT_KEY = "r_edit_comment";
	public static final String RULEBASE_EDIT_CREATE_USER_KEY = "r_edit_create_user";
	public static final String RULEBASE_EDIT_ACTIONS_KEY = "r_edit_actions";
	/**
	 * The one rule base key without the prefix; the account and compliance priority keys are
	 * prefixed, so the bare "priority" belongs to this constant alone.
	 */
	public static final String RULEBASE_EDIT_PRIORITY_KEY = "priority";

	/**
	 * Account rule base keys all start with "account_r_"; the per-platform account keys that
	 * follow differ only in the platform word.
	 */
	public static final String ACCOUNTS_RULEBASE_EDIT_PRIORITY_KEY = "account_r_priority";
	public static final String ACCOUNTS_RULEBASE_ACTIONS_KEY = "account_r_actions";
	public static final String ACCOUNTS_RULEBASE_LINUX_ACCOUNT_KEY = "account_r_linux_acnt";
	public static final String ACCOUNTS_RULEBASE_WINDOWS_ACCOUNT_KEY = "account_r_windows_acnt";
	public static final String ACCOUNTS_RULEBASE_SOLARIS_ACCOUNT_KEY = "account_r_solaris_acnt";
	public static final String ACCOUNTS_RULEBASE_AIX_ACCOUNT_KEY = "account_r_aix_acnt";
	public static final String ACCOUNTS_RULEBASE_MAC_ACCOUNT_KEY = "account_r_mac_acnt";
	/**
	 * Its value names only "aws", without the windows or admin parts of the constant name.
	 */
	public static final String ACCOUNTS_RULEBASE_AWS_WINDOWS_ADMIN_ACCOUNT_KEY = "account_r_aws_acnt";
	public static final String ACCOUNTS_RULEBASE_MODIFY_USER_KEY = "account_r_modifyUser";
	public static final String ACCOUNTS_RULEBASE_EDIT_LAST_MODIFIED_DATE_KEY = "account_r_edit_last_modified_date";
	public static final String ACCOUNTS_RULEBASE_COMMENTS = "account_r_comment";
	public static final String ACCOUNTS_RULEBASE_EDIT_GROUP_KEY = "account_r_edit_group";

	/**
	 * Health keys all start with "health_".
	 */
	public static final String HEALTH_NAME_KEY = "health_name";
	public static final String HEALTH_AGENT_KEY = "health_agent";
	public static final String HEALTH_PLATFORM_KEY = "health_platform";
	public static final String HEALTH_CREATOR_KEY = "health_creator";
	public static final String HEALTH_CREATION_DATE_KEY = "health_creation_date";
	public static final String HEALTH_COMMENT_KEY = "health_comment";
	public static final String HEALTH_ACTIONS_KEY = "health_actions";

	/**
	 * Jobs keys mostly reuse plain camelCase values, several shared with server, log and activity
	 * keys; only JOBS_MANAGEMENT_DETAILS has a group-specific prefix.
	 */
	public static final String JOBS_MANAGEMENT_JOB_ID = "jobId";
	public static final String JOBS_MANAGEMENT_TASK_NAME = "action";
	/**
	 * Distinct from JOBS_MANAGEMENT_SERVER_NAME, whose value is "serverRealName".
	 */
	public static final String JOBS_MANAGEMENT_SERVER = "serverName";
	public static final String JOBS_MANAGEMENT_SERVER_NAME = "serverRealName";
	public static final String JOBS_MANAGEMENT_IP = "ip"; 
	public static final String JOBS_MANAGEMENT_PRODUCT = "agent";
	public static final String JOBS_MANAGEMENT_PROGRESS = "agentTaskItemStatus";
	public static final String JOBS_MANAGEMENT_TICKET_ID = "ticketId";
	public static final String JOBS_MANAGEMENT_PACKAGE = "packageName";
	public static final String JOBS_MANAGEMENT_START_TIME = "startDate";
	/**
	 * Shares "endDate" with ACTIVITIES_END_TIME, though the activity start key is "createDate"
	 * rather than "startDate".
	 */
	public static final String JOBS_MANAGEMENT_END_TIME = "endDate";
	public static final String JOBS_MANAGEMENT_INITIATED_BY = "user";
	public static final String JOBS_MANAGEMENT_DETAILS = "jobs_management_details";
	
	/**
	 * Differs from JOBS_MANAGEMENT_PROGRESS, which is "agentTaskItemStatus".
	 */
	public static final String ACTIVITIES_STATUS = "agentTaskStatus";
	public static final String ACTIVITIES_DESCRIPTION_NAME = "action";
	/**
	 * The three activity-specific keys are prefixed with "activities_".
	 */
	public static final String ACTIVITIES_SERVERS = "activities_servers";
	public static final String ACTIVITIES_SERVERS_NAMES = "activities_servers_names";
	public static final String ACTIVITIES_TASK_DETAILS = "activities_task_details";
	
	public static final String ACTIVITIES_INITIATED_BY = "user";
	public static final String ACTIVITIES_START_TIME = "createDate";
	public static final String ACTIVITIES_END_TIME = "endDate";
	/**
	 * No other constant here uses "id".
	 */
	public static final String ACTIVITIES_TASK_ID = "id";
	
	
	
	/**
	 * Backend keys are camelCase; name and actions are shared with the server and library groups.
	 */
	public static final String BACKENDS_NAME = "name";
	public static final String BACKENDS_TOOL = "tool";
	public static final String BACKENDS_END_POINT_SERVER = "endPointServerName";
	public static final String BACKENDS_CREATED_BY = "createdBy";
	public static final String BACKENDS_ACTIONS = "actions";
	public static final String BACKENDS_DISCOVERY_REPORT_LAST_RUN_DATE = "lastDiscoveryRunDate";
	
	
	//Compliance Management
	public static final String COMPLIANCE_RULES_NAME_KEY = "compliance_r_name";
	/**
	 * Compliance keys all start with "compliance_r_"; the modify-user key's value ends in
	 * "modify".
	 */
	public static final String COMPLIANCE_RULES_SMART_GROUP_KEY = "compliance_r_smartGroup";
	public static final String COMPLIANCE_RULES_SERVICE_KEY = "compliance_r_service";
	public static final String COMPLIANCE_RULES_TOOL_KEY = "compliance_r_tool";
	public static final String COMPLIANCE_RULES_CONDITION_KEY = "compliance_r_condition";
	public static final String COMPLIANCE_RULES_ENABLED_KEY = "compliance_r_isEnabled";
	public static final String COMPLIANCE_RULES_AUTO_REMEDIATION_KEY = "compliance_r_autoRemediation";
	public static final String COMPLIANCE_RULES_OWNER_KEY = "compliance_r_owner";
	public static final String COMPLIANCE_RULES_MODIFY_USER_KEY = "compliance_r_modify";
	public static final String COMPLIANCE_RULES_SEVERITY_KEY = "compliance_r_severity";
	public static final String COMPLIANCE_RULES_PRIORITY_KEY = "compliance_r_priority";
	
	public static final String COMPLIANCE_RULES_ACTIONS_KEY = "compliance_r_actions";
	public static final String COMPLIANCE_RULES_MODIFIED_DATE_KEY = "compliance_r_modifiedDate";
	
}
