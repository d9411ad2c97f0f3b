/*
 * Writes AUDIT entries through LogService when a remediation plan changes status or is archived or
 * unarchived. Spring calls setApplicationContext, which looks up the LogService bean and stores it
 * in a static field. The static callbacks can then be used from entity code. While the field is
 * null, both callbacks return without logging.
 */
package com.branovia.patchgovernance;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;

import java.util.Objects;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class RPChangeHandler implements ApplicationContextAware {

    /**
     * Shared by both static callbacks and assigned only by setInstance; a null value here turns
     * every callback into a no-op.
     */
    private static LogService logService;

    public static void onRPStatusChange(RemediationPlan rp, RemediationPlanStatus newStatus) {
        // An unsaved plan (null id) or a missing target status is skipped, so only persisted plans
        // produce entries.
        if (logService == null || newStatus == null || rp.getId() == null) return;
        RemediationPlanStatus oldStatus = rp.getStatus();
        // A first assignment (old status null) or a same-value set is not logged; e.g. DRAFT to
        // DRAFT writes nothing.
        if (oldStatus == null || Objects.equals(oldStatus, newStatus)) return;
        // The message arguments are the id, then the old pretty name, then the new one; no user is
        // attached.
        logService.log(LogLevel.AUDIT, Messages.message("rp.status.changed", new String[]{rp.getId().toString(), oldStatus.getPrettyName(), newStatus.getPrettyName()}), null, null);
    }

    /**
     * The message key is chosen from rp.isArchived() at call time, so the entry reports the flag
     * as it stands when called. Unlike onRPStatusChange, this needs a plan with a non-null id,
     * because getId().toString() is called directly.
     */
    public static void onRPArchived(RemediationPlan rp, AppUser appUser) {
        if (logService == null) return;
        logService.log(LogLevel.AUDIT,
                Messages.message(rp.isArchived() ? "rp.archived.user" : "rp.unarchived.user", new String[]{rp.getId().toString()}),
                null, appUser);
    }

    public static void setInstance(LogService logService) throws BeansException {
        RPChangeHandler.logService = logService;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setInstance(applicationContext.getBean(LogService.class));
    }
}
