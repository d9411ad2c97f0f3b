/*
 * Maps each input of the readiness score to a float weight read from BranoviaProperties. The
 * inputs are exception severity, exception type and server status. The service multiplies severity
 * and type weights per exception and applies the status weight to the whole score. Any enum value
 * not listed in a switch is logged at warn level and weighted 0. A null argument makes the switch
 * throw NullPointerException.
 */
package com.branovia.management.compliance.readiness.utils;

import com.branovia.core.endpoints.entities.BranoviaStatus;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.properties.BranoviaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * De-facto enterprise readiness score algorithm is (PotentialViolations - WeightedExceptions) * StatusWeight * 100 / PotentialViolations.<p>
 * This calculation requires calculation of the below three weights.
 *
 */
@Component
public class EnterpriseReadyWeights {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private BranoviaProperties branoviaProperties;

	/**
	 * Calculates weight of of a compliance exception severity
	 * @param severity
	 * @return Compliance exception severity calculated weight
	 */
	public float read(ComplianceSeverity severity) {
		float weight;
		
		// Each call queries the properties getter again; nothing is cached in this class.
		switch (severity) {
		case LOW:
			weight = branoviaProperties.getLowSeverityExceptionWeight();
			break;
		case MEDIUM:
			weight = branoviaProperties.getMediumSeverityExceptionWeight();
			break;
		case HIGH:
			weight = branoviaProperties.getHighSeverityExceptionWeight();
			break;
		default:
			// The level check avoids building the message string when warnings are off.
			if (logger.isWarnEnabled()) {
				logger.warn("Encountered an unsupported compliance exception severity " + severity + ".  Weighting it as 0");
			}
			// Because the service multiplies severity by type, a 0 here cancels that exception
			// entirely.
			weight = 0;
			break;
		}
		
		return weight;
	}
	
	/**
	 * Calculates weight of of a compliance exception type
	 * @param type
	 * @return Compliance exception type calculated weight
	 */
	public float read(ComplianceExceptionType type) {
		float weight;
		
		// The type weight is multiplied by the severity weight, so a 0 here also cancels the
		// exception whatever its severity.
		switch (type) {
		case TOOL_AS_PACKAGE:
			weight = branoviaProperties.getToolAsPackageWeight();
			break;
		case WRONG_TOOL_VERSION:
			weight = branoviaProperties.getWrongToolVersionWeight();
			break;
		case WRONG_TOOL_SERVICE:
			weight = branoviaProperties.getWrongToolServiceWeight();
			break;
		case TOOL_NOT_INSTALLED:
			weight = branoviaProperties.getToolNotInstalledWeight();
			break;
		case TOOL_SHOULD_NOT_BE_INSTALLED:
			weight = branoviaProperties.getToolShouldNotBeInstalledWeight();
			break;
		case TOOL_STOPPED:
			weight = branoviaProperties.getToolStoppedWeight();
			break;
		case TOOL_FAILED:
			weight = branoviaProperties.getToolFailedWeight();
			break;
		case TOOL_HEALTH_WARNING:
			weight = branoviaProperties.getToolHealthWarningWeight();
			break;
		case TOOL_NOT_REGISTERED:
			weight = branoviaProperties.getToolNotRegisteredWeight();
			break;
		case TOOL_REGISTRATION_FAILED:
			weight = branoviaProperties.getToolRegistrationFailedWeight();
			break;
		case CONFIGURATION_GROUPS_MISMATCH:
			weight = branoviaProperties.getConfigurationGroupsMismatchWeight();
			break;
		default:
			if (logger.isWarnEnabled()) {
				logger.warn("Encountered an unsupported compliance exception type " + type + ".  Weighting it as 0");
			}
			weight = 0;
			break;
		}
		
		return weight;
	}
	
	/**
	 * Calculates weight of an {@link BranoviaStatus}, which is part of the endpoint server information
	 * @param branoviaStatus
	 * @return status calculated weight
	 */
	public float read(BranoviaStatus branoviaStatus) {
		float weight;
		
		// A weight of 1 leaves the exception-adjusted percentage unchanged, and lower weights
		// scale it down proportionally: 0.5 turns 88 into 44.
		switch (branoviaStatus) {
		case NOT_INSTALLED:
			weight = branoviaProperties.getNotInstalledWeight();
			break;
		case UNTESTED:
			weight = branoviaProperties.getUntestedWeight();
			break;
		case CONNECTED:
			weight = branoviaProperties.getConnectedWeight();
			break;
		case ERROR:
			weight = branoviaProperties.getErrorWeight();
			break;
		case NO_STATUS:
			weight = branoviaProperties.getNoStatusWeight();
			break;
		default:
			if (logger.isWarnEnabled()) {
				logger.warn("Encountered an unsupported Branovia status" + branoviaStatus + ".  Weighting it as 0");
			}
			// A status weighted 0 makes the server's whole score 0, whatever its exceptions.
			weight = 0;
			break;
		}
		
		return weight;
	}	
}
