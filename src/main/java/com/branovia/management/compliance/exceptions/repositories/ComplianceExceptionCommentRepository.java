/*
 * Spring Data repository for exception comments keyed by Long id, exposing one extra paged lookup.
 */
package com.branovia.management.compliance.exceptions.repositories;

import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionComment;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ComplianceExceptionCommentRepository extends JpaRepository<ComplianceExceptionComment, Long>{

	/**
	 * Derived query that matches on the comment's exception id and returns one page of that
	 * exception's comments.
	 */
	Page<ComplianceExceptionComment> findByExceptionId(Long exceptionId, Pageable pageable);

}
