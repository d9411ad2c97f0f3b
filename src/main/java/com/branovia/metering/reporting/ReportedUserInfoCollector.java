/*
 * Gathers the user properties that the hosted HTTP reporter sends with each report. The
 * installation GUID is always included, and the first admin's e-mail and the Azure workflow
 * e-mails are added only when present. The GUID is read from configuration. On first use it is
 * generated as a random UUID and stored, so every later report carries the same value.
 */
package com.branovia.metering.reporting;

import com.branovia.amp.AzureMigrationInfoReportingService;
import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.users.services.NewUserService;
import com.branovia.model.AppUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ReportedUserInfoCollector {
	/**
	 * These keys become parameter names inside extra_cid, and the hosted reporter also looks up
	 * the GUID by this key.
	 */
	static final String INSTALLATION_GUID_PROPERTY = "guid";
	static final String AZURE_CONNECTION_EMAIL_PROPERTY = "Azure";
	static final String ADMIN_EMAIL_PROPERTY = "Admin e-mail";
	static final String INSTALLATION_GUID_CONFIG_KEY = "ManagerInstallationGUID";
	
	@Autowired
	NewUserService userService;

	@Autowired
	AzureMigrationInfoReportingService azureMigrationInfoReportingService;
	
	@Autowired
	ConfigurationService configService;

	/**
	 * Collects the installation GUID, the first admin's e-mail and the Azure
	 * workflow e-mails (formatted as "address1,address2,address3...").
	 * @return the properties to report
	 */
	public Map<String,String> getUserPropertiesToReport() {
		Map<String,String> result = new HashMap<>();
		
		addInstallationId(result);
		addAdminUser(result);
		addAzureUser(result);
		
		return result;
	}

	private void addAdminUser(Map<String, String> result) {
		AppUser adminUser = userService.readFirstAdminUser();
		if(adminUser != null) {
			// Added whenever an admin exists, even if its e-mail is null.
			result.put(ADMIN_EMAIL_PROPERTY, adminUser.getEmail());
		}
	}

	private void addAzureUser(Map<String, String> result) {
		Collection<String> azureUserEmails = azureMigrationInfoReportingService.getAzureWorkflowEmails();
		
		if(azureUserEmails.size()>0) {
			result.put(AZURE_CONNECTION_EMAIL_PROPERTY, StringUtils.join(azureUserEmails, ','));
		}
	}

	private void addInstallationId(Map<String, String> result) {
		result.put(INSTALLATION_GUID_PROPERTY, generateInstallationGuid());
	}

	private String generateInstallationGuid() {
		Configuration installationGuid = configService.readByKey(INSTALLATION_GUID_CONFIG_KEY);
		if(installationGuid != null) {
			return installationGuid.getValue();
		}
		
		// This runs only when no GUID is stored yet, and the created entry's value is returned so
		// that the first report already carries it.
		return configService.create(INSTALLATION_GUID_CONFIG_KEY, UUID.randomUUID().toString()).getValue();
	}

}
