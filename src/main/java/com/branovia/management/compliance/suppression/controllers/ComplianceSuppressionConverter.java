/*
 * Maps between the REST DTOs and the suppression domain types: request DTOs become
 * ComplianceSuppressionBo objects for creation, and stored ComplianceSuppression entities become
 * ComplianceSuppressionDto responses. The entity mapping fans out to overloaded toDto methods.
 * Each turns one related object into a small id-and-name DTO, or a Date into epoch milliseconds.
 * The class is package-private, holds no state and serves ComplianceSuppressionController.
 */
package com.branovia.management.compliance.suppression.controllers;

import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.suppression.dtos.ComplianceSuppressionDto;
import com.branovia.management.compliance.suppression.dtos.ComplianceSuppressionSubDto;
import com.branovia.management.compliance.suppression.dtos.CreateComplianceSuppressionDto;
import com.branovia.management.compliance.suppression.entities.ComplianceSuppression;
import com.branovia.management.compliance.suppression.entities.ComplianceSuppressionBo;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
class ComplianceSuppressionConverter {

	/**
	 * A null or empty list yields Collections.emptyList(), which cannot be added to. Otherwise the
	 * output keeps the input order, with one business object per DTO.
	 */
	List<ComplianceSuppressionBo> toBos(List<CreateComplianceSuppressionDto> dtos) {
		List<ComplianceSuppressionBo> result = Collections.emptyList();
		if (CollectionUtils.isNotEmpty(dtos)) {
			result = new ArrayList<>(dtos.size());
			for (CreateComplianceSuppressionDto dto : dtos) {
				result.add(toBo(dto));
			}
		}
		return result;
	}

	/**
	 * Copies only the exception ID and the expiration; dto must not be null.
	 */
	ComplianceSuppressionBo toBo(CreateComplianceSuppressionDto dto) {
		return new ComplianceSuppressionBo().
				setExceptionId(dto.getExceptionId()).
				setExpirationDate(dto.getExpirationDate());
	}

	/**
	 * Handles null and empty input the same way as toBos; each entity goes through the entity
	 * overload of toDto.
	 */
	List<ComplianceSuppressionDto> toDtos(List<ComplianceSuppression> complianceSuppressions) {
		List<ComplianceSuppressionDto> result = Collections.emptyList();
		if (CollectionUtils.isNotEmpty(complianceSuppressions)) {
			result = new ArrayList<>(complianceSuppressions.size());
			for (ComplianceSuppression complianceSuppression : complianceSuppressions) {
				result.add(toDto(complianceSuppression));
			}
		}
		return result;
	}

	/**
	 * The entity itself must be non-null. Each related object or date may be null, and then leaves
	 * that DTO field null, because every overload below returns null for null input.
	 */
	ComplianceSuppressionDto toDto(ComplianceSuppression entity) {
		return new ComplianceSuppressionDto().
				setId(entity.getId()).
				setRule(toDto(entity.getRule())).
				setEndpoint(toDto(entity.getEndpoint())).
				setSuppressor(toDto(entity.getSuppressor())).
				setSuppressionDate(toDto(entity.getSuppressionDate())).
				setExpirationDate(toDto(entity.getExpirationDate()));
	}

	/**
	 * The rule's name becomes the display name.
	 */
	public ComplianceSuppressionSubDto.Rule toDto(ComplianceRule entity) {
		return entity == null? null : new ComplianceSuppressionSubDto.Rule().
				setId(entity.getId()).
				setDisplayName(entity.getName());
	}

	public ComplianceSuppressionSubDto.Endpoint toDto(EndpointServer entity) {
		return entity == null? null : new ComplianceSuppressionSubDto.Endpoint().
				setId(entity.getId()).
				setDisplayName(entity.getName());
	}

	/**
	 * For users the display name is the username.
	 */
	public ComplianceSuppressionSubDto.User toDto(AppUser entity) {
		return entity == null? null : new ComplianceSuppressionSubDto.User().
				setId(entity.getId()).
				setDisplayName(entity.getUsername());
	}

	/**
	 * Dates travel as milliseconds since the epoch, taken from Date.getTime.
	 */
	public Long toDto(Date entity) {
		return entity == null? null : entity.getTime();
	}
}
