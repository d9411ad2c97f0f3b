/*
 * Declares one operation that reads an Integer value for a given company id.
 */
package com.branovia.management.compliance.readiness.services;

public interface EnterpriseReadyService {
    Integer read(long companyId);
}
