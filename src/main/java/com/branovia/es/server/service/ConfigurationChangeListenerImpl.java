/*
 * Stores each discovery configuration change in the SystemConfig singleton, writing the content
 * first and the version second, with no check on either value.
 */
package com.branovia.es.server.service;

import com.branovia.es.config.SystemConfig;
import com.branovia.service.ConfigurationChangeListener;

import org.springframework.stereotype.Service;

@Service
public class ConfigurationChangeListenerImpl implements ConfigurationChangeListener {
	
	@Override
	public void onDiscoveryConfigChange(String content, String version) {
		SystemConfig.getInstance().setAgentsDiscoveryFileContent(content);
		SystemConfig.getInstance().setAgentsDiscoveryFileVersion(version);
	}

}
