/*
 * Logs a warning with a stack trace when a computer update status that currently holds INSTALLED
 * is about to be given a different value, provided a properties flag allows it. At startup Spring
 * calls setApplicationContext, which looks up BranoviaProperties and stores it in a static field.
 * The static callback can then be reached from code that has no injected beans. Until that field
 * is set, or while logCompUpdateStatusChange() is false, the callback does nothing.
 */
package com.branovia.patchgovernance;

import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.properties.BranoviaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ComputerUpdateStatusChangeHandler implements ApplicationContextAware {

    private final static Logger logger = LoggerFactory.getLogger(ComputerUpdateStatusChangeHandler.class);

    /**
     * Static so that onCompUpdateStatusChange can read it without an instance; it is written only
     * through setInstance.
     */
    private static BranoviaProperties branoviaProperties;

    public static void onCompUpdateStatusChange(ComputerUpdateStatus cus, EndpointUpdateStatus newStatus) {
        if (branoviaProperties == null || !branoviaProperties.logCompUpdateStatusChange()) return;
        // The comparison relies on cus still holding the old status, so the logged instance string
        // shows the status being left, not newStatus.
        if (cus.getStatus() != newStatus) {
            if (cus.getStatus() == EndpointUpdateStatus.INSTALLED) {
                // The IllegalStateException has no placeholder of its own, so SLF4J treats it as
                // the throwable and prints its stack trace, which shows who made the change.
                logger.warn("CompUpdateStatus changed, new status='{}', instance='{}'", newStatus, cus.getId() + " - " + cus.getStatus(), new IllegalStateException());
            }
        }
    }

    public static void setInstance(BranoviaProperties branoviaProperties) throws BeansException {
        ComputerUpdateStatusChangeHandler.branoviaProperties = branoviaProperties;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setInstance(applicationContext.getBean(BranoviaProperties.class));
    }
}
