/*
 * Holds execution server configuration by wrapping one EsSystemSettings object. The constraint
 * accessors read and write the map stored in those settings, so constraints have no separate copy
 * here.
 */
package com.branovia.es;

import com.branovia.es.contraints.ResourcesTypes;

import java.util.Map;

public class EsConfig {
	
	private EsSystemSettings systemSettings;

	@Override
	public String toString() {
		return "EsConfig [systemSettings=" + systemSettings + "]";
	}

	public EsSystemSettings getSystemSettings() {
		return systemSettings;
	}

	public void setSystemSettings(EsSystemSettings systemSettings) {
		this.systemSettings = systemSettings;
	}
	
    /**
     * setSystemSettings must be called first, because both constraint accessors delegate to
     * systemSettings and a null value throws NullPointerException.
     */
    public Map<ResourcesTypes, Integer> getConstraints() {
        return systemSettings.getConstraints();
    }

    public void setConstraints(Map<ResourcesTypes, Integer> constraints) {
        this.systemSettings.setConstraints(constraints);
    }


}
