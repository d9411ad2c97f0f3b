package com.branovia.config;

/**
 * Interface for JMX exposed MXBean for overriding configuration values.
 * This interface is implemented by SystemConfigBase.
 * 
 */
public interface SystemConfigMXBean {
	/**
	 * Set a value to override the system configuration
	 */
	public void setOverrideValue(String key, String val);

	/**
	 * Set a value to override the system configuration
	 */
	public void setOverrideValue(String key, Integer val);

	/**
	 * Set a value to override the system configuration
	 */
	public void setOverrideValue(String key, Long val);

	/**
	 * Set a value to override the system configuration
	 */
	public void setOverrideValue(String key, Boolean val);

	/**
	 * Remove an overriding value for the system configuration
	 */
	public void removeOverrideValue(String key);

	/**
	 * get a configuration value from configuration file
	 */
	public String getConfString(String key);

}
