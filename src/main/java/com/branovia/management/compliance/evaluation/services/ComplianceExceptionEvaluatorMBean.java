/*
 * JMX operations to run one evaluation pass on demand and to switch the scheduled job on or off.
 * runEvaluation calls only evaluateAll as the system user, regardless of the enabled flag and
 * without the counter, cache and alert steps the scheduled job adds.
 */
package com.branovia.management.compliance.evaluation.services;

import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.SystemUserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@Component
@ManagedResource("com.branovia.jmx:name=ComplianceExceptionEvaluator")
public class ComplianceExceptionEvaluatorMBean {

	@Autowired
	private ConfigurationService configurationService;
	@Autowired
	private UserLoginTemplate loginTemplate;
	@Autowired
	private SystemUserService systemUserService;
	@Autowired
	private ComplianceEvaluationHelper evaluationService;

	@ManagedOperation
	public void runEvaluation() {
		loginTemplate.invokeSecured(() -> {
			evaluationService.evaluateAll();
			return null;
		}, systemUserService.readSystemUser());
	}

	@ManagedOperation
	public void disableJob() {
		configure(false);
	}

	@ManagedOperation
	public void enableJob() {
		configure(true);
	}

	private void configure(boolean enable) {
		Configuration read = configurationService.readByKey("schedulers.compliance.evaluation.enabled");
		// Writes "true" or "false" to the same key the job reads at the start of each run, so the
		// change applies from its next run.
		configurationService.update(read.getId(), Boolean.toString(enable));
	}
}
