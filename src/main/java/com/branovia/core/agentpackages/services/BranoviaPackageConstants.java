/*
 * Property key names used on packages. Each constant's value is exactly its own identifier, so the
 * key text stored or sent matches the Java name character for character. The keys cover CPU engage
 * thresholds, server addresses, install paths for each operating system, hardware monitoring, peer
 * and host verification, and log-on credentials.
 */
package com.branovia.core.agentpackages.services;

public final class BranoviaPackageConstants
{
	/**
	 * There is one period key for engaging and one for disengaging, but a percentage key only for
	 * engaging.
	 */
	public static final String DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PERCENTAGE = "DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PERCENTAGE";
	public static final String DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PERIOD = "DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PERIOD";
	public static final String DEFAULT_DISENGAGE_TOTAL_CPU_MACHINE_PERIOD = "DEFAULT_DISENGAGE_TOTAL_CPU_MACHINE_PERIOD";
	public static final String CORE_SERVER_URL = "CORE_SERVER_URL";
	public static final String FALLBACK_SERVER_URL = "FALLBACK_SERVER_URL";

	/**
	 * One installation path key for each supported operating system: Windows, Linux, Solaris and
	 * AIX.
	 */
	public static final String INSTALLATION_PATH_WINDOWS = "INSTALLATION_PATH_WINDOWS";
	public static final String INSTALLATION_PATH_LINUX = "INSTALLATION_PATH_LINUX";
	public static final String INSTALLATION_PATH_SOLARIS = "INSTALLATION_PATH_SOLARIS";
	public static final String INSTALLATION_PATH_AIX = "INSTALLATION_PATH_AIX";

	public static final String AGGREGATED_CPU = "AGGREGATED_CPU";
	public static final String AGGREGATED_MEMORY = "AGGREGATED_MEMORY";
	public static final String HARDWARE_MONITORING_INTERVALS = "HARDWARE_MONITORING_INTERVALS";
	public static final String MEMORY_AND_CPU_SELECTION = "MEMORY_AND_CPU_SELECTION";
	/**
	 * VERIFY_PEER and VERIFY_HOST are two separate keys, so each can hold its own value.
	 */
	public static final String VERIFY_PEER = "VERIFY_PEER";
	public static final String VERIFY_HOST = "VERIFY_HOST";
	public static final String LOG_ON_ACCOUNT = "LOG_ON_ACCOUNT";
	/**
	 * Username and password keys for the connector's log-on, kept separate from the LOG_ON_ACCOUNT
	 * key.
	 */
	public static final String CONNECTOR_LOG_ON_USERNAME = "CONNECTOR_LOG_ON_USERNAME";
	public static final String CONNECTOR_LOG_ON_PASSWORD = "CONNECTOR_LOG_ON_PASSWORD";

	/**
	 * A private constructor keeps this constants holder from being instantiated.
	 */
	private BranoviaPackageConstants()
	{
	}
}
