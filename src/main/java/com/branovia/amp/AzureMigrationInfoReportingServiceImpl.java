/*
 * Collects the displayable user id of every stored Azure tenant token as a sorted, duplicate-free
 * collection of emails.
 */
package com.branovia.amp;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AzureMigrationInfoReportingServiceImpl implements AzureMigrationInfoReportingService {

    @Autowired
    AzureTenantTokenRepository tokenRepo;

    @Override
    @PermitAll
    @Transactional(readOnly=true)
    public Collection<String> getAzureWorkflowEmails() {
        // TreeSet drops repeated emails across tokens and returns them in natural string order;
        // null or empty ids are skipped.
        Set<String> result = new TreeSet<>();
        for (AzureTenantToken tenantToken : tokenRepo.findAll()) {
            String email = tenantToken.getUserDisplayableId();
            if (!StringUtils.isEmpty(email)) {
                result.add(email);
            }
        }
        return result;
    }

}
