/*
 * Turns compliance exception entities, their comments and related entities into the DTOs returned
 * by ComplianceExceptionController. The main toDto assembles an exception DTO from the smaller
 * overloads for rule, endpoint, suppression, tool and dates. It consults RemediatorsHandler to
 * decide whether the exception is fixable. The single-entity overloads return null for a null
 * entity, while the tool overload also returns null when the name map is empty.
 */
package com.branovia.management.compliance.exceptions.controllers;

import com.branovia.management.compliance.exceptions.dtos.ComplianceExceptionCommentDto;
import com.branovia.management.compliance.exceptions.dtos.ComplianceExceptionDto;
import com.branovia.management.compliance.exceptions.dtos.ComplianceExceptionSubDto;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionComment;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionRetryDetails;
import com.branovia.management.compliance.remediation.remediators.ComplianceRemediator;
import com.branovia.management.compliance.remediation.utils.RemediatorsHandler;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.suppression.entities.ComplianceSuppression;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("java:S1874")
class ComplianceExceptionConverter {

	@Autowired private RemediatorsHandler remediatorsHandler;

	/**
	 * Returns null for a null entity; toolNameToIdMapping must not be null, because the tool
	 * overload calls isEmpty on it.
	 */
	public ComplianceExceptionDto toDto(final ComplianceException entity, final Map<String, Long> toolNameToIdMapping) {
		if (entity == null) {
			return null;
		}
		
		// The handler may yield no remediator; fixable is true only when one exists and reports
		// this entity as remediable.
		final ComplianceRemediator remediator = remediatorsHandler.read(entity);
		// Without an endpoint entity, a placeholder endpoint with no id is built from the
		// snapshot's server name, so the snapshot must be present in that case.
		final ComplianceExceptionDto complianceExceptionDto = new ComplianceExceptionDto()
				.setId(entity.getId())
				.setRule(toDto(entity.getRule()))
				.setEndpoint(entity.getEndpoint() != null ? toDto(entity.getEndpoint()) : new ComplianceExceptionSubDto.Endpoint().setDisplayName(entity.getSnapshot().getServerName()))
				.setSuppression(toDto(entity.getSuppression()))
				.setTool(toDto(entity.getRule(), toolNameToIdMapping))
				.setType(entity.getType())
				.setSeverity(entity.getSeverity())
				.setStatus(entity.getStatus())
				.setResolution(entity.getResolution())
				.setOpenDate(toDto(entity.getOpenDate()))
				.setCloseDate(toDto(entity.getCloseDate()))
				.setFixable(remediator != null && remediator.isRemediable(entity));

		// Failure description, failure time and next attempt are filled only when retry details
		// exist; otherwise those DTO fields stay unset.
		final ComplianceExceptionRetryDetails failureDetails = entity.getFailureDetails();
		if (failureDetails != null) {
			complianceExceptionDto.setFailureDescription(entity.getFailureDetails().getFailureDescription()).setFailureTime(toDto(entity.getFailureDetails().getFailureTime())).setNextAttempt(toDto(entity.getFailureDetails().getNextAttemptDate()));
		}

		return complianceExceptionDto;
	}

	private ComplianceExceptionSubDto.Suppression toDto(final ComplianceSuppression entity) {
		return entity == null ? null : new ComplianceExceptionSubDto.Suppression().setId(entity.getId());
	}

	public ComplianceExceptionSubDto.Rule toDto(final ComplianceRule entity) {
		return entity == null ? null : new ComplianceExceptionSubDto.Rule().setId(entity.getId()).setDisplayName(entity.getName());
	}

	public ComplianceExceptionSubDto.Endpoint toDto(final EndpointServer entity) {
		return entity == null ? null : new ComplianceExceptionSubDto.Endpoint().setId(entity.getId()).setDisplayName(entity.getName());
	}

	public ComplianceExceptionSubDto.User toDto(final AppUser entity) {
		return entity == null ? null : new ComplianceExceptionSubDto.User().setId(entity.getId()).setDisplayName(entity.getUsername());
	}

	/**
	 * Dates become epoch milliseconds, and null stays null, so absent open, close or retry dates
	 * pass through as null.
	 */
	public Long toDto(final Date entity) {
		return entity == null ? null : entity.getTime();
	}

	public ComplianceExceptionCommentDto toDto(final ComplianceExceptionComment entity) {
		// The comment text is copied into both displayName and message, and the author goes
		// through the AppUser overload, so a missing author becomes null.
		return entity == null ? null : new ComplianceExceptionCommentDto().setId(entity.getId()).setDisplayName(entity.getComment()).setAuthor(toDto(entity.getAuthor())).setCreateDate(toDto(entity.getCreateDate())).setMessage(entity.getComment());
	}

	/**
	 * Returns null when the rule is null or the map is empty. Otherwise the id is looked up by the
	 * rule's tool name, and is null when the name is unknown. The display name is the tool name
	 * capitalized by commons-lang, for example "scanner" becomes "Scanner".
	 */
	public ComplianceExceptionSubDto.Tool toDto(final ComplianceRule rule, final Map<String, Long> toolNameToIdMapping) {
		ComplianceExceptionSubDto.Tool result = null;
		if (rule != null && !toolNameToIdMapping.isEmpty()) {
			final String toolName = rule.getToolName();
			result = new ComplianceExceptionSubDto.Tool().setId(toolNameToIdMapping.get(toolName)).setDisplayName(StringUtils.capitalize(toolName));
		}
		return result;
	}
}
