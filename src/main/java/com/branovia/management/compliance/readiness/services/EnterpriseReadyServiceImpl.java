/*
 * Computes a per-server enterprise readiness percentage. read looks the server up and skips
 * powered-off servers. It then takes the potential violation count from the rule counter, minus
 * the server's suppressions, and only a positive count reaches calculateScore. calculateScore
 * subtracts the summed severity-times-type weights of the server's compliance exceptions, scales
 * the rest by the weight of the server's combined status, and expresses it as a percentage of the
 * potential count.
 */
package com.branovia.management.compliance.readiness.services;

import com.branovia.core.endpoints.entities.BranoviaStatus;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.endpoints.utils.BranoviaStatusConverter;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.services.ComplianceExceptionService;
import com.branovia.management.compliance.readiness.utils.ComplianceRulesPotentialViolationsCounter;
import com.branovia.management.compliance.readiness.utils.EnterpriseReadyWeights;
import com.branovia.management.compliance.suppression.services.ComplianceSuppressionService;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.queryengine.entities.SearchResult;

import java.util.List;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class EnterpriseReadyServiceImpl implements EnterpriseReadyService {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private ComplianceRulesPotentialViolationsCounter potentialViolationsCounter;

	@Autowired
	private ComplianceExceptionService complianceExceptionService;
	
	@Autowired
	private EndpointServerService endpointServerService;
	
	@Autowired
	private EnterpriseReadyWeights enterpriseReadyWeights;
	
	@Autowired
	private ComplianceSuppressionService suppressionService;
	
	@Autowired
	private BranoviaStatusConverter branoviaStatusConverter;
	
	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public Integer read(long serverId) {
		// Stays null when the server is powered off or has no remaining potential violations, so
		// callers get no score rather than zero.
		Integer result = null;
		
		SearchResult<EndpointServer> serversResult = endpointServerService.search(new Long[] { serverId });
		
		// An empty search means the id does not exist or the caller cannot see it; both cases
		// raise the same error.
		if (serversResult.getTotalResults() == 0) {
			throw new EntityNotFoundException(Messages.message("service_server_not_exists_or_no_permissions"));
		}
		
		EndpointServer server = serversResult.getResults().get(0);
		if (!EndpointServerPowerState.OFF.equals(server.getPowerState())) {
			int potentialViolations = readPotential(serverId);
			// Keeps calculateScore from dividing by a zero or negative potentialViolations.
			if (potentialViolations > 0) {
				result = calculateScore(server, potentialViolations);
			}
		}
		
		return result;
	}
	
	private int calculateScore(EndpointServer server, int potentialViolations) {
		StringBuilder sb = new StringBuilder();
		List<ComplianceException> openedExceptions = complianceExceptionService.readByEndpoint(new Long[] { server.getId() });
		// Sum of severity weight times type weight over every exception on the server; with no
		// exceptions it stays 0 and the score becomes status weight times 100.
		float exceptionsWeight = 0;
		if (openedExceptions.isEmpty()) {
			sb.append(potentialViolations);
		} else {
			sb.append("(").append(potentialViolations).append(" - ").append("(");
		}
		for (ComplianceException openedException : openedExceptions) {
			float severity = enterpriseReadyWeights.read(openedException.getSeverity());
			float type = enterpriseReadyWeights.read(openedException.getType());
			exceptionsWeight += severity * type;
			sb.append(severity).append("x").append(type).append("+");
		}
		float branoviaStatusWeight = readStatusWeight(server);
				
		// Example: 4 potential violations, one exception weighted 1.0 x 0.5 and a status weight of
		// 1.0 give (4 - 0.5) * 1.0 * 100 / 4 = 87.5, which rounds to 88. The result drops below
		// zero when exception weights exceed the potential count.
		int result = Math.round(((potentialViolations - exceptionsWeight) * (readStatusWeight(server))) * 100 / potentialViolations);
		
		if (logger.isDebugEnabled()) {
			String finalDevisionString = " / ";
			if (!openedExceptions.isEmpty()) {
				// Swaps the trailing "+" left by the loop for ")" to close the exception sum,
				// giving text such as "(4 - (1.0x0.5)x1.0x100) / 4".
				sb.replace(sb.length() - 1, sb.length(), ")");
				finalDevisionString = ") / ";
			}
			sb.append("x").append(branoviaStatusWeight).append("x").append("100").append(finalDevisionString).append(potentialViolations);
			logger.debug("Enterprise ready score for server {} was {}%.  Calculation: {}", server.getId(), result, sb);
		}
		
		return result;
	}
	
	private int readPotential(long serverId) {
		int result = potentialViolationsCounter.readCount(serverId);
		// Suppressions are subtracted from the counter's figure, so the result can be zero or
		// negative, and read then returns no score.
		return result - suppressionService.countByServer(serverId);
	}
	
	private float readStatusWeight(EndpointServer endpointServer) {
		// Collapses the four status fields into one BranoviaStatus before its weight is looked up.
		BranoviaStatus branoviaStatus = branoviaStatusConverter.convert(endpointServer.getStatus(),
				endpointServer.getVlinkStatus(), endpointServer.getVlinkState(), endpointServer.getPowerState());
		return enterpriseReadyWeights.read(branoviaStatus);
	}
}
