/*
 * Contract for watching the database host's resolved IP from server startup onwards.
 */
package com.branovia.core.init;

public interface DbConnectionWatchdog {

	void monitor();

	void onServerStartup();
}
