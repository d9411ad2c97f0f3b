package com.branovia.es.vlink;

import com.branovia.es.config.SystemConfig;
import com.branovia.es.exceptions.ConnectorUnsupportedDeployMethodException;

import org.apache.commons.lang.StringUtils;

/**
 * The ways a connector can be deployed onto a server.
 */
public enum InstallMethods {
	NETWORK, SSH, SMB2, VSPHERE;

	/**
	 * The method set by "vlink.install.method-override", or null when none is set. An unknown name
	 * throws ConnectorUnsupportedDeployMethodException.
	 */
	public static InstallMethods fromConf() {
		String override = SystemConfig.getInstance().getVlinkInstallMethodOverride();
		if (StringUtils.isBlank(override)) {
			return null;
		}
		try {
			return valueOf(override.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new ConnectorUnsupportedDeployMethodException(override.trim());
		}
	}
}
