/*
 * Contract returning a collection of Azure workflow email address strings.
 */
package com.branovia.amp;

import java.util.Collection;

public interface AzureMigrationInfoReportingService {
	Collection<String> getAzureWorkflowEmails();
}
