/*
 * Declares how to add a text comment to a compliance exception, looked up by its id, and how to
 * read that exception's comments back one page at a time.
 */
package com.branovia.management.compliance.exceptions.services;

import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionComment;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ComplianceExceptionCommentService {

    ComplianceExceptionComment create(Long exceptionId, String comment);

    Page<ComplianceExceptionComment> readPageByExceptionId(Long exceptionId, Pageable pageable);
}
