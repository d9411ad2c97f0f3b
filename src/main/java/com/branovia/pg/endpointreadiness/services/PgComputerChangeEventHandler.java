/*
 * Reacts asynchronously to computer change events by refreshing cached readiness and auditing
 * exemption changes. Unless the product type is "JetAgent", it evicts the cached EndpointReadiness
 * of every added or changed computer, keyed by its endpoint server id. For each changed computer
 * it compares the previous value, taken from the computer's recorded changes, with the current
 * value of its management mode and its suspension. From that comparison it writes an audit entry
 * whenever an exemption is added, removed or replaced. A management change on an endpoint with no
 * readiness record also triggers a readiness reset. A failure on one computer is logged and does
 * not stop the rest.
 */
package com.branovia.pg.endpointreadiness.services;

import static com.branovia.core.localization.services.Messages.message;

import com.branovia.core.auditing.services.LogService;
import com.branovia.event.EventLogger;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.LogLevel;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.SuspensionReason;
import com.branovia.patchgovernance.events.PgComputerChangeEvent;
import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.ComputerManagement;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.persistence.Cache;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class PgComputerChangeEventHandler {

    private static final Logger log = LoggerFactory.getLogger(PgComputerChangeEventHandler.class);

    @PersistenceContext
    private EntityManager em;
    private EndpointReadinessService readinessService;
    private BranoviaProperties branoviaProperties;
    private LogService logService;

    @Async
    @EventListener
    public void onApplicationEvent(PgComputerChangeEvent event) {
        // In this product type the whole event is ignored, cache eviction included.
        if ("JetAgent".equals(branoviaProperties.getProductType())) {
            return;
        }

        EventLogger.get().info("Event: " + event);

        // Readiness is cached, so we need to clear cache.
        Cache cache = em.getEntityManagerFactory().getCache();
        // Either list may be null; both added and changed computers are evicted, and those without
        // an endpoint server are skipped, since the readiness key is the endpoint server id.
        Stream.of(event.getAdded(), event.getChanged())
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .forEach(computer -> {
                    if (computer.getEndpointServer() != null) {
                        cache.evict(EndpointReadiness.class, computer.getEndpointServer().getId());
                    }
                });

        // Added computers only get cache eviction; exemption auditing applies to changed ones
        // alone.
        if (event.getChanged() == null) {
            return;
        }

        for (PgComputer computer : event.getChanged()) {

            // Each computer has its own try so one failure does not abort the rest of the batch.
            try {
                processComputerChange(computer);
            } catch (Exception ex) {
                log.error("Error while processing PgComputerChangeEvent. Computer id = " + computer.getId(), ex);
            }
        }
    }

    private void processComputerChange(PgComputer computer) {
        EndpointServer endpointServer = computer.getEndpointServer();

        // Collect audit entries for exemptions added, removed or replaced by changes of
        // computer management or suspension reason.
        List<Pair<Boolean, String>> exemptions = new ArrayList<>();
        // propertyChanged and getChanges rely on the computer holding previous values keyed by
        // property name; the same names are read in the check methods.
        if (computer.propertyChanged("computerManagement") && endpointServer != null) {
            checkComputerManagementExemption(computer, endpointServer.getName(), exemptions);

            // Publish a readiness reset when the endpoint has no readiness record yet.
            if (readinessService.readOne(endpointServer.getId()) == null) {
                readinessService.publishReadinessReset(endpointServer);
            }
        }
        if (computer.propertyChanged("suspension") && endpointServer != null) {
            checkComputerSuspensionExemption(computer, endpointServer.getName(), exemptions);
        }
        for (Pair<Boolean, String> exemption : exemptions) {
            // An empty text marks no exemption change and produces no audit entry.
            if (exemption.getSec().isEmpty()) {
                continue;
            }
            // Only removals use the removed title; additions and replacements both use the added
            // title.
            String description = exemption.getFirst() ? "exemption.removed.title" : "exemption.added.title";
            // endpointServer is non-null here, because entries are only added under the null
            // checks above.
            logService.logBySystemUser(LogLevel.AUDIT,
                    message(description, endpointServer.getName()),
                    exemption.getSec());
        }
    }

    private void checkComputerManagementExemption(PgComputer computer, String endpointName,
                                                              List<Pair<Boolean, String>> exemptions) {
        ComputerManagement currComputerManagement = computer.getComputerManagement();
        ComputerManagement prevComputerManagement =
                (ComputerManagement) computer.getChanges().get("computerManagement");
        String currExemption = checkComputerManagement(currComputerManagement);
        String prevExemption = checkComputerManagement(prevComputerManagement);
        exemptions.add(buildExemption(currExemption, prevExemption, endpointName));
    }

    /**
     * Only the VULNERABILITY_PARSER mode counts as an exemption; null or any other mode yields
     * null.
     */
    private String checkComputerManagement(ComputerManagement computerManagement) {
        return (computerManagement == ComputerManagement.VULNERABILITY_PARSER)
                ? message("exemption.unknown.ep") : null;
    }

    private void checkComputerSuspensionExemption(PgComputer computer, String endpointName,
                                                  List<Pair<Boolean, String>> exemptions) {
        ComputerSuspension currSuspension = computer.getSuspension();
        ComputerSuspension prevSuspension =
                (ComputerSuspension) computer.getChanges().get("suspension");
        String currExemption = checkComputerSuspension(currSuspension);
        String prevExemption = checkComputerSuspension(prevSuspension);
        exemptions.add(buildExemption(currExemption, prevExemption, endpointName));
    }

    /**
     * Only a suspension whose reason is PENDING_REBOOT counts as an exemption; a null suspension
     * yields null.
     */
    private String checkComputerSuspension(ComputerSuspension computerSuspension) {
        return (computerSuspension != null && computerSuspension.getReason() == SuspensionReason.PENDING_REBOOT)
                ? message("exemption.pending.reboot.suspension") : null;
    }

    /**
     * For example, prev null and curr X gives (false, added X); curr null and prev X gives (true,
     * removed X); prev X and curr Y gives (false, replaced X by Y); equal values or both null give
     * (false, "").
     */
    private Pair<Boolean, String> buildExemption(String currExemption, String prevExemption, String endpointName) {
        if (currExemption == null && prevExemption != null) {
            return Pair.of(true, message("exemption.removed", prevExemption, endpointName));
        } else if (currExemption != null && prevExemption == null) {
            return Pair.of(false, message("exemption.added", currExemption, endpointName));
        } else if (currExemption != null && !currExemption.equals(prevExemption)) {
            return Pair.of(false, message("exemption.replaced", prevExemption, currExemption));
        } else {
            return Pair.of(false, "");
        }
    }
    
    /**
     * Dependencies are set through setters rather than fields, so tests can inject them directly.
     */
    @Autowired
    public void setReadinessService(final EndpointReadinessService readinessService) {
        this.readinessService = readinessService;
    }

    @Autowired
    public void setBranoviaProperties(final BranoviaProperties branoviaProperties) {
        this.branoviaProperties = branoviaProperties;
    }

    @Autowired
    public void setLogService(final LogService logService) {
        this.logService = logService;
    }
}
