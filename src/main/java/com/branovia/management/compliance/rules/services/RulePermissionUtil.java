package com.branovia.management.compliance.rules.services;

import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.compliance.rules.bos.ComplianceRuleBo;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.model.AgentPackage;
import com.branovia.model.shared.Permission;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

/**
 * A utility class that helps determining rule permissions, throwing an exception if an action is not allowed.
 */
@Component
public class RulePermissionUtil {

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    @Lazy
    private NewAgentPackageService managementService;

    @Autowired
    @Lazy
    private ToolService toolService;
    
    /**
     * Verifies that the rule can be deleted by the end user
     */
    public void verifyCanDelete(ComplianceRule ruleToDelete) {
        // Passing null makes verifyCanUpdate use the rule's current package and tool.
        verifyCanUpdate(ruleToDelete, null);
    }
    
    /**
     * Verifies that the logged in user can change rule priorities.
     * Will throw an exception if this is not the case.
     */
    public void verifyCanChangePriorities() {
        // Either permission on its own is enough.
        if (!authorizationService.hasPermission(Permission.EDIT_ALL_RULES) && !authorizationService.hasPermission(Permission.CREATE_EDIT_RULES)){
            throw new org.springframework.security.access.AccessDeniedException(
                    Messages.message("compliance_rule_cannot_change_priority", "'" + Permission.CREATE_EDIT_RULES.getDisplayName() +"'", "'" + Permission.EDIT_ALL_RULES.getDisplayName() + "'"));
        }
    }

    /**
     * Verifies that the rule can be updated by the end user, considering the current and updated states.
     */
    public void verifyCanUpdate(ComplianceRule currentRule, ComplianceRuleBo updatedRule) {
        // first we must check if the logged in user can update rules for the tool associated with the rule
        // verify whether tool has been changed
        AgentPackage managementServiceOnRule;

        // A new management service id takes the place of the current package. Without one, the
        // package stored on the rule is checked.
        if(updatedRule != null && updatedRule.getManagementServiceId()!=null) {
            managementServiceOnRule = managementService.readByIdAndVerifyExistence(updatedRule.getManagementServiceId());
        } else {
            // no change in management-service
            managementServiceOnRule = currentRule.getAgentPackage();
        }
        // When an update is given, its tool id is always read and must exist, even if it did not
        // change.
        Tool tool = updatedRule!=null ? toolService.readByIdAndVerifyExistence(updatedRule.getToolId()) : currentRule.getTool();

        // The package's agent name takes precedence. The tool name is used only when the rule has
        // no package.
        String toolName = managementServiceOnRule != null ? managementServiceOnRule.getAgent().getName() : tool.getName();
        // Tool permission is checked first, so even the owner is refused without it.
        if (!authorizationService.canManageTools(toolName)){
            throw new org.springframework.security.access.AccessDeniedException(Messages.message("compliance_rule_update_without_tool_permission"));
        }

        // the logged in user has the right to update the rule of this specific tool.
        // Second check is to verify whether the logged in user can modify a non-owned rule
        if (!authorizationService.readLoggedInUser().equals(currentRule.getOwner()) && !authorizationService.hasPermission(Permission.EDIT_ALL_RULES)){
            throw new org.springframework.security.access.AccessDeniedException(Messages.message("compliance_rule_non_owner_update_without_edit_all_permission"));
        }
    }

}
