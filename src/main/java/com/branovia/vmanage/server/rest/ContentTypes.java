/*
 * Holds the vendor media type strings of the REST API as constants. Full types include the
 * application/ prefix; the _SUB_TYPE and other suffix-only constants omit it and pair with
 * CONTENT_MAIN_TYPE. For example, application, then a slash, then TASK_CONTENT_SUB_TYPE gives
 * exactly TASK_CONTENT_TYPE.
 */
package com.branovia.vmanage.server.rest;

public class ContentTypes {

	public static final String CONTENT_MAIN_TYPE = "application";
	
	/**
	 * Generic type for API bodies; the +json suffix marks a JSON body within the vnd. vendor tree.
	 */
	public static final String CONTENT_TYPE = "application/vnd.branovia.vmanager+json";
	public static final String TASK_CONTENT_TYPE = "application/vnd.branovia.vmanager.Task+json";
	/**
	 * TASK_CONTENT_SUB_TYPE is the part of TASK_CONTENT_TYPE after the slash.
	 */
	public static final String TASK_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.Task+json";
	public static final String CONFIG_PACKAGE_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.ConfigPackage+json";
	public static final String CONFIG_PACKAGES_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.ConfigPackages+json";
	public static final String HEALTH_SCRIPT_SUB_TYPE = "vnd.branovia.vmanager.HealthScript+json";
	public static final String HEALTH_SCRIPT_IN_CONFIG_PACKAGE_SUB_TYPE = "vnd.branovia.vmanager.HealthScriptInConfigPackage+json";
	public static final String VAGENT_VAIS_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.Vai+json";
	public static final String VAGENTS_VAIS_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.Vais+json";
	public static final String VAGENT_INSTANCE_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.VAgentInstance+json";
	public static final String VAGENT_INSTANCES_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.VAgentInstances+json";
	public static final String TASKS_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.Tasks+json";
	public static final String SERVER_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.Server+json";
	public static final String SERVERS_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.Servers+json";
    public static final String CREDENTIALS_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.Credentials+json";
	public static final String USER_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.User+json";
    public static final String CREDENTIALS_LIST_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.CredentialsList+json";
    public static final String HEALTH_SCRIPT_IN_CONFIG_PACKAGE_LIST_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.HealthScriptInConfigPackageList+json";    
    public static final String CONNECTOR_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.Connector+json";    
    public static final String CUSTOM_PROPERTY_LIST_CONTENT_SUB_TYPE = "vnd.branovia.vmanager.CustomPropertyDtoList+json";    
    
    /**
     * Error bodies use a complete type, not a subtype, so no main type needs adding.
     */
    public static final String ERROR_CONTENT_TYPE = "application/vnd.branovia.vmanager.Error+json";	

    /**
     * Although their names lack SUB or CONTENT, these three are subtypes like the ones above and
     * have no application/ prefix.
     */
    public static final String VERIFICATION_SCRIPT_TYPE = "vnd.branovia.vmanager.VerificationScript+json";
    
    public static final String DISCOVERY_RESOURCE_TYPE = "vnd.branovia.vmanager.DiscoveryResourceType+json";
    public static final String DISCOVERY_RESOURCES_TYPE = "vnd.branovia.vmanager.DiscoveryResourcesType+json";
    
    /**
     * GENERIC_CONTENT_TYPE equals CONTENT_TYPE with its application/ prefix removed.
     */
    public static final String GENERIC_CONTENT_TYPE = "vnd.branovia.vmanager+json";
}
