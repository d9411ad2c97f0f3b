/*
 * Runs one full compliance evaluation pass: every enabled rule is evaluated against endpoints, the
 * raw candidate exceptions are analysed into the final exception list, and that list is persisted
 * and returned. evaluateAll wraps the pass in one transaction, handleEnabledRules orders the three
 * stages, and evaluateRules gathers the candidates together with the in-progress server ids. Those
 * ids are read once and passed both to each rule evaluation and to persistence.
 */
package com.branovia.management.compliance.evaluation.services;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.compliance.evaluation.commons.EvaluationResult;
import com.branovia.management.compliance.evaluation.helpers.ComplianceAnalysisHelper;
import com.branovia.management.compliance.evaluation.helpers.CompliancePersistenceService;
import com.branovia.management.compliance.evaluation.helpers.ComplianceRulesEvaluationService;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public final class ComplianceEvaluationHelperImpl implements ComplianceEvaluationHelper {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private ComplianceRulesEvaluationService complianceRulesEvaluationService;

	@Autowired
	private ComplianceAnalysisHelper analysisHelper;

	@Autowired
	private CompliancePersistenceService persistenceHelper;

	@Autowired
	private ComplianceRuleService ruleService;
	@Autowired
	private EndpointServerService endpointServerService;

	/**
	 * One transaction for the whole pass, so the rules read at its start are still attached when
	 * their exceptions' snapshots are written.
	 */
	@Override
	@Transactional
	public List<ComplianceException> evaluateAll() {
		// handleEnabledRules is called on this same instance, so it and evaluateRules run inside
		// the transaction opened here.
		return handleEnabledRules();
	}

	private List<ComplianceException> handleEnabledRules() {
		if (logger.isDebugEnabled()) {
			logger.debug("Start evaluating candidates");
		}
		EvaluationResult evaluationResult = evaluateRules();
		List<ComplianceException> candidates = evaluationResult.getCandidates();

		if (logger.isDebugEnabled()) {
			logger.debug("Start analyzing candidates");
		}
		// Only what analysis returns is persisted and returned; the raw candidate list is not used
		// after this point.
		List<ComplianceException> exceptions = analysisHelper.analyseCandidates(candidates);

		if (logger.isDebugEnabled()) {
			logger.debug("Start persisting {} candidates", exceptions.size());
		}
		persistenceHelper.persist(exceptions, evaluationResult.getInProgressServerIds());
		return exceptions;
	}

	public EvaluationResult evaluateRules() {
		// Rules are evaluated in the priority order this read returns, and candidates are appended
		// in that same order, so one rule's candidates come before the next rule's in the list.
		List<ComplianceRule> complianceRules = ruleService.readEnabledOrderedByPriority();
		if (logger.isDebugEnabled()) {
			logger.debug("about to evaluate {} compliance rules", complianceRules.size());
		}
		// Read once before the loop so that every rule sees the same in-progress server ids; the
		// same list is then handed on to persistence through the result.
		List<Long> inProgressIds = endpointServerService.readAllInProgressNotSecured();
		List<ComplianceException> candidates = new ArrayList<>();
		for (ComplianceRule complianceRule : complianceRules) {
			candidates.addAll(complianceRulesEvaluationService.evaluate(complianceRule, inProgressIds));
		}
		if (logger.isDebugEnabled()) {
			logger.debug("total compliance exceptions candidates: {}", candidates.size());
		}
		return new EvaluationResult(candidates, inProgressIds);
	}

}
