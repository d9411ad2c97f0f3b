/*
 * Builds a map from each exception type to the one injected ComplianceRemediator that supports it.
 * The map is filled once after injection and used for lookups and for the supported-type set. A
 * remediator is returned for an exception only when the exception is OPEN and the mapped
 * remediator reports it remediable. If two remediators claim the same type, building the map
 * throws, so no type ever has more than one remediator.
 */
package com.branovia.management.compliance.remediation.utils;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.remediation.remediators.ComplianceRemediator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemediatorsHandlerImpl implements RemediatorsHandler {
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private List<ComplianceRemediator> remediators = Collections.emptyList();
	private Map<ComplianceExceptionType, ComplianceRemediator> remediatorsByExceptionType = new HashMap<>();

	@PostConstruct
	public void map() {
		// The null check lets the map stay empty, so no types are supported and every read returns
		// null.
		if (remediators != null) {
			for (ComplianceRemediator complianceRemediator : remediators) {
				mapRemediator(complianceRemediator);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Compliance remediation will support the following exception types: "
					+ remediatorsByExceptionType.keySet());
		}
	}

	@Override
	public ComplianceRemediator read(final ComplianceException exception) {
		// Validate.notNull throws IllegalArgumentException for a null exception.
		Validate.notNull(exception, "Can't retrieve a compliance remediator for a null compliance exception");
		ComplianceRemediator result = null;
		// Exceptions with any status other than OPEN get null, with no remediator consulted.
		if (ComplianceExceptionStatus.OPEN.equals(exception.getStatus())) {
			ComplianceRemediator remediator = remediatorsByExceptionType.get(exception.getType());
			// An exception of an unmapped type, or one its remediator rejects, also gets null.
			if (remediator != null && remediator.isRemediable(exception)) {
				result = remediator;
			}
		}
		return result;
	}

	@Override
	public List<ComplianceException> filterOutNonRemediable(final List<ComplianceException> exceptions) {
		// Null or empty input returns the shared immutable empty list. Otherwise a new list keeps
		// the input order and holds only the exceptions read() gives a remediator for.
		List<ComplianceException> result = Collections.emptyList();
		if (CollectionUtils.isNotEmpty(exceptions)) {
			result = new ArrayList<>();
			for (ComplianceException exception : exceptions) {
				ComplianceRemediator remediator = read(exception);
				if (remediator != null) {
					result.add(exception);
				}
			}
		}
		return result;
	}

	@Override
	public Set<ComplianceExceptionType> readRemediatableTypes() {
		// Returns the key set of the internal map, which reflects that map rather than a separate
		// copy.
		return remediatorsByExceptionType.keySet();
	}

	private void mapRemediator(final ComplianceRemediator complianceRemediator) {
		for (ComplianceExceptionType complianceExceptionType : complianceRemediator.supportedExceptionTypes()) {
			// Example: remediator A supports {X} and B supports {X, Y}. Mapping B hits X already
			// held by A and throws, which fails map() during bean initialisation.
			if (!remediatorsByExceptionType.containsKey(complianceExceptionType)) {
				remediatorsByExceptionType.put(complianceExceptionType, complianceRemediator);
			} else {
				throw new IllegalStateException(getClass().getName()
						+ " encountered a conflict in compliance exception type.  Each compliance remediator should support different types of exceptions, but an overlap was encountered.");
			}
		}
	}
}
