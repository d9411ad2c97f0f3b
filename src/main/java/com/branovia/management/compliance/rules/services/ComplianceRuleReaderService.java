/*
 * Declares two reads that each return a list of compliance rules for one Long id, one keyed by
 * agent package and one by tool.
 */
package com.branovia.management.compliance.rules.services;

import com.branovia.management.compliance.rules.entities.ComplianceRule;

import java.util.List;

public interface ComplianceRuleReaderService {
    List<ComplianceRule> readByAgentPackage(Long id);
    List<ComplianceRule> readByTool(Long id);
}
