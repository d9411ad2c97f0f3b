package com.branovia.management.repositories;

import com.branovia.management.entities.VerificationScript;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * @see com.branovia.management.services.VerificationScriptService
 */
public interface VerificationScriptRepository extends JpaRepository<VerificationScript, Long> {
}
