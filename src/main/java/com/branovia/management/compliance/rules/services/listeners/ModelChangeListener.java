/*
 * Guards deletions of saved filters and agent packages on behalf of compliance rules. Deleting a
 * saved filter is refused with an AccessDeniedException carrying a localized message naming the
 * filter while any compliance rule refers to it. Deleting an agent package first clears its
 * health-test-script links through the DAO. A forced filter deletion does nothing here.
 */
package com.branovia.management.compliance.rules.services.listeners;

import com.branovia.core.agentpackages.services.AgentPackageCallback;
import com.branovia.core.filters.services.SavedFilterCallback;
import com.branovia.core.localization.services.Messages;
import com.branovia.dao.AgentPackageHealthTestScriptDao;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;
import com.branovia.model.AgentPackage;
import com.branovia.model.SavedFilter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

@Component
class ModelChangeListener implements SavedFilterCallback, AgentPackageCallback {

    @Autowired
    private ComplianceRuleService service;
    @Autowired
    private AgentPackageHealthTestScriptDao agentPackageToHealthTestScriptDao;


    @Override
    public void onDelete(SavedFilter filter) {
        // A null filter passes without any lookup.
        if (filter != null) {
            // Only emptiness matters: a single rule referring to the filter is enough to refuse
            // the deletion.
            List<ComplianceRule> rules = service.readByFilterId(filter.getId());
            if (!rules.isEmpty()) {
                // The exception propagates to whoever invoked the callback, so the filter's name
                // reaches the user in the message.
                throw new AccessDeniedException(Messages.message(
                        "compliance.rule.uses_saved_filter", new String[]{filter.getName()}));
            }
        }
    }

    @Override
    public void onForceDelete(SavedFilter filter){

    }

    @Override
    public void onDelete(AgentPackage agentPackage) {
        // The DAO call runs whenever the collection is non-null, including when it is empty; a
        // null collection skips it.
        if (agentPackage.getAgentPackageHealthTestScripts()!=null)
            agentPackageToHealthTestScriptDao.deleteAllRelatedHealthTestScriptForSpecifiedAgentPackage(agentPackage);
    }


}
