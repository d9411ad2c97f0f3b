/*
 * Builds query filters that match endpoints by id, using the query util's "in" clause on the "id"
 * field with an empty string array as the second filter argument. Remediators pass these filters
 * to the deployment services.
 */
package com.branovia.management.compliance.remediation.remediators;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class RemediationFilterUtil {

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    Filter byIdFilter(ComplianceException complianceException) {
        return new Filter(mongoStyleQueryUtil.in("id", new Long[]{complianceException.getEndpoint().getId()}),
                new String[0]);
    }

    Filter byIdFilter(List<ComplianceException> complianceException) {
        // Ids keep list order and duplicates; an empty list gives an empty "in" array.
        List<Long> endpointIds = complianceException.stream().map(e -> e.getEndpoint().getId()).collect(Collectors.toList());
        return new Filter(mongoStyleQueryUtil.in("id", endpointIds.toArray(new Long[endpointIds.size()])),
                new String[0]);
    }
}
