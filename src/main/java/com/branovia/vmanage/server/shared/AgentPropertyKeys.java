package com.branovia.vmanage.server.shared;

/**
 * simple helper class to have shared place to put in frequently used keys for Agent Properties
 * 
 *
 */
public final class AgentPropertyKeys{

	// servers
	public static final String CPU = "cpu";
	public static final String MEMORY = "memory";

	// Performance Monitor
	public static final String CPU_UTILIZ_BELOW = "cpu_utiliz_below";
	public static final String CPU_UTILIZ_MAX = "cpu_utiliz_max";
	public static final String CPU_UTILIZ_PERIOD = "cpu_utiliz_period";
	public static final String CPU_DISENGAGE_PERIOD = "cpu_disengage_period";
	public static final String MEM_UTILIZ_BELOW = "mem_utiliz_below";
	public static final String MEM_UTILIZ_RESTARTS = "mem_utiliz_restarts";

	// Agent log level
	public static final String LOG_LEVEL = "log_level";

	// Agent Health restart property
	public static final String PM_RESTART_AGENT_ON_FAIL = "pm_restart_agent_on_fail";
	public static final String PM_ALERT_ON_AGENT_FAIL = "pm_alert_on_agent_fail";

	public static final String MEMORY_AND_CPU_SELECTION = "memory_and_cpu_selection";
	
	/**
	 * Names and values differ: the new type is stored under "ENCRYPTED_PASSWORD" and the old one
	 * under "PASSWORD". Changing a value changes the key used to read and write the property.
	 */
	public static final String NEW_PASSWORD_TYPE_KEY = "ENCRYPTED_PASSWORD";
	public static final String OLD_PASSWORD_TYPE_KEY = "PASSWORD";

	/**
	 * Holds only constants and is never instantiated.
	 */
	private AgentPropertyKeys(){

	}

}
