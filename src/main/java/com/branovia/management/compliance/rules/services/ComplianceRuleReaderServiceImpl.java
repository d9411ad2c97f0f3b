/*
 * Read-only lookups of compliance rules by agent package id or by tool id. Each method passes its
 * id straight to a derived repository query and runs inside a read-only transaction.
 */
package com.branovia.management.compliance.rules.services;

import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.repositories.ComplianceRuleRepository;

import java.util.List;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ComplianceRuleReaderServiceImpl  implements ComplianceRuleReaderService {

	@Autowired private ComplianceRuleRepository repository;

	/**
	 * Open to any caller. The result is exactly what the repository returns, which is an empty
	 * list when no rule references the package.
	 */
	@PermitAll
	@Override
	@Transactional(readOnly=true)
	public List<ComplianceRule> readByAgentPackage(Long packageId){
		return repository.findByAgentPackageId(packageId);
	}

	@PermitAll
	@Override
	@Transactional(readOnly=true)
	public List<ComplianceRule> readByTool(Long toolId){
		return this.repository.findByToolId(toolId);			
	}

}
