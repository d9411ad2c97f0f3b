/*
 * Creates and pages comments on compliance exceptions. Create checks the text, loads the parent
 * exception through the exception service, stamps the comment with the logged-in user and the
 * current time, and saves it; reading passes straight through to the comment repository's paged
 * lookup.
 */
package com.branovia.management.compliance.exceptions.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionComment;
import com.branovia.management.compliance.exceptions.repositories.ComplianceExceptionCommentRepository;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class ComplianceExceptionCommentServiceImpl implements ComplianceExceptionCommentService
{
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private ComplianceExceptionCommentRepository repository;

	@Autowired
	private ComplianceExceptionService exceptionService;
	
	@Autowired
	private TimeService timeService;
	
	@Autowired
	private AuthorizationService authorizationService;
	
	
	@Override
	@PermitAll
	@Transactional
	public ComplianceExceptionComment create(Long exceptionId, String comment)
	{
		// Null, empty or whitespace-only text fails with a localized message before any lookup or
		// write happens.
		if(StringUtils.isBlank(comment)){
			throw new IllegalArgumentException(Messages.message("compliance.exception.empty.comment"));
		}
		
		// The lookup goes through the exception service, and a null result becomes
		// EntityNotFoundException, so no comment is ever saved without a parent.
		ComplianceException exception = exceptionService.readById(exceptionId);
		if(exception == null){
			throw new EntityNotFoundException("Unknown compliance exception ID: " + exceptionId);
		}
		
		if(logger.isDebugEnabled()){
			// The guard keeps the extra logged-in user lookup from running when debug logging is
			// off.
			logger.debug("user '{}' has added a comment on compliance exception ID:{}", authorizationService.readLoggedInUser().getUsername(), exception.getId());
		}
		
		// The author and timestamp come from the services, not from the caller, and the
		// repository's save returns the stored entity.
		ComplianceExceptionComment newComment = new ComplianceExceptionComment(exception,
                        authorizationService.readLoggedInUser(),
                        timeService.readCurrentDate(),
                        comment);

        return repository.save(newComment);
	}


	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public Page<ComplianceExceptionComment> readPageByExceptionId(Long exceptionId, Pageable pageable){
		// A null pageable fails fast with IllegalArgumentException. The exception id is passed on
		// unchecked, and an unknown id gives an empty page.
		Validate.notNull(pageable, "Page definition is null");
		return repository.findByExceptionId(exceptionId, pageable);
	}
	
}
