package com.branovia.patchgovernance;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowsCheckResponse;
import com.branovia.model.ComputerGroup;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.patchgovernance.entities.CycleStep;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Require-attention rules shared by the compliance screens and the patching jobs:
 * <ul>
 * <li>turns the "requireAttention" filter of a compliance query (the UI filter names of
 * {@link RequireAttention}, as a string, an array or {"$in": [...]}) into the ids of the computers
 * that currently have one of those statuses, as {"computerId": {"$in": [...]}};</li>
 * <li>picks the maintenance window a remediation plan runs a computer in: an emergency plan uses
 * the window of the plan's cycle step for a group the computer belongs to.</li>
 * </ul>
 */
@Component
public class RequireAttentionHelper {

    static final String REQUIRE_ATTENTION_FIELD = "requireAttention";
    static final String COMPUTER_ID_FIELD = "computerId";

    /**
     * JPQL condition per status, on the computer "c", its endpoint "es", its readiness "r" and its
     * suspension "s" (all left-joined). A status whose state is not stored matches no computer.
     */
    private static final Map<RequireAttention, String> CONDITIONS = new EnumMap<>(RequireAttention.class);

    static {
        CONDITIONS.put(RequireAttention.UNKNOWN_ENDPOINT, "es.id is null");
        CONDITIONS.put(RequireAttention.POWER_OFF, "es.powerState = :powerOff");
        CONDITIONS.put(RequireAttention.POWER_SUSPENDED, "es.powerState = :powerSuspended");
        CONDITIONS.put(RequireAttention.POWER_UNKNOWN, "es.powerState = :powerUnknown");
        CONDITIONS.put(RequireAttention.DISCONNECTED, "es.vlinkState = :notConnected");
        CONDITIONS.put(RequireAttention.CONNECTOR_DOWN, "es.vlinkState = :connectorDown");
        CONDITIONS.put(RequireAttention.CONNECTOR_NOT_INSTALLED,
                "(es.id is not null and (es.vlinkStatus is null or es.vlinkStatus = :notInstalled))");
        CONDITIONS.put(RequireAttention.INVALID_CREDENTIALS, "es.status = :invalidCredentials");
        CONDITIONS.put(RequireAttention.NOT_REACHABLE, "es.status = :unaccessible");
        CONDITIONS.put(RequireAttention.UNTESTED_ENDPOINT, "es.status = :untested");
        CONDITIONS.put(RequireAttention.POWERSHELL_VERSION_NOT_SUPPORTED, "c.powerShellVersionSupported = false");
        CONDITIONS.put(RequireAttention.SUSPENDED_BY_USER, "s.id is not null");
        CONDITIONS.put(RequireAttention.MAINTENANCE_WINDOW_REQUIRED, "c.maintenanceWindowRequiredCached = true");
        CONDITIONS.put(RequireAttention.AWAITING_MAINTENANCE_WINDOW, "c.awaitingMaintenanceWindowCached = true");
        CONDITIONS.put(RequireAttention.MAINTENANCE_WINDOW_EXPIRED, "c.maintenanceWindowExpiredCached = true");
        CONDITIONS.put(RequireAttention.NO_MAINTENANCE_ENTRY, "c.maintenanceWindowNoEntry = true");
        CONDITIONS.put(RequireAttention.MAINTENANCE_WINDOW_TIMEOUT, "c.maintenanceWindowTimeout = true");
        CONDITIONS.put(RequireAttention.LOW_DISK_SPACE, "c.lowDiskSpaceCached = true");
        CONDITIONS.put(RequireAttention.WRONG_REPOSITORIES_CONFIGURATION, "r.repositoryReady = :notReady");
        CONDITIONS.put(RequireAttention.ADVISORIES_NOT_EXIST, "r.advisoriesReady = :notReady");
        CONDITIONS.put(RequireAttention.PACKAGES_NOT_EXIST, "r.packagesReady = :notReady");
        CONDITIONS.put(RequireAttention.SUBSCRIPTION_MISSING, "r.subscriptionReady = :notReady");
        CONDITIONS.put(RequireAttention.POWERSHELL_POLICY_IS_NOT_COMPATIBLE, "r.psPolicyReady = :notReady");
        CONDITIONS.put(RequireAttention.WSUS_COMMUNICATION_PROBLEMS, "r.wuaCommunicationReady = :notReady");
        CONDITIONS.put(RequireAttention.WSUS_AUTOMATIC_UPDATE_PROBLEMS, "r.wsusAutomaticUpdatesReady = :notReady");
    }

    /**
     * Values of the named parameters of the conditions.
     */
    private static final Map<String, Object> PARAMETERS = new HashMap<>();

    static {
        PARAMETERS.put("powerOff", EndpointServerPowerState.OFF);
        PARAMETERS.put("powerSuspended", EndpointServerPowerState.SUSPENDED);
        PARAMETERS.put("powerUnknown", EndpointServerPowerState.UNKNOWN);
        PARAMETERS.put("notConnected", VLinkState.NOT_CONNECTED);
        PARAMETERS.put("connectorDown", VLinkState.CONNECTOR_DOWN);
        PARAMETERS.put("notInstalled", VLinkStatus.NOT_INSTALLED);
        PARAMETERS.put("invalidCredentials", EndpointServerStatus.INVALID_CREDENTIALS);
        PARAMETERS.put("unaccessible", EndpointServerStatus.UNACCESSIBLE);
        PARAMETERS.put("untested", EndpointServerStatus.UNKNOWN);
        PARAMETERS.put("notReady", ReadinessCriteriaStatus.NOT_READY);
    }

    private final ObjectMapper mapper = new ObjectMapper();

    @PersistenceContext
    private EntityManager em;

    @Autowired
    private MaintenanceWindowService maintenanceWindowService;

    /**
     * Replaces every "requireAttention" entry of the query (at any depth of "$and"/"$or") with the
     * condition that the computer is one of those having a requested status. Unknown filter names
     * are skipped; NO_EXEMPTIONS asks for the computers having none of the stored statuses. A
     * query without the entry comes back unchanged.
     */
    @Transactional(readOnly = true)
    public String buildRequireAttentionQuery(String query) {
        if (StringUtils.isBlank(query) || !query.contains(REQUIRE_ATTENTION_FIELD)) {
            return query;
        }
        JsonNode root;
        try {
            root = mapper.readTree(query);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid query: " + query, e);
        }
        if (!replaceRequireAttention(root)) {
            return query;
        }
        return root.toString();
    }

    /**
     * The emergency plan's window decides while the computer is in one of its cycle's step groups;
     * otherwise the computer's own window, or the deploy-on-missing setting, does.
     */
    public MaintenanceWindowsCheckResponse getMaintenanceWindowsCheckResponse(PgComputer computer, RemediationPlan plan) {
        return maintenanceWindowService.getMaintenanceWindowResponse(plan.isEmergencyPlan(),
                getEmergencyMaintenanceWindow(computer, plan), computer.getMaintenanceWindow());
    }

    /**
     * The window of the first step (by order number, then list order) of the plan's cycle whose
     * group holds the computer and that has a window; null when there is none.
     */
    public MaintenanceWindow getEmergencyMaintenanceWindow(PgComputer computer, RemediationPlan plan) {
        RemediationCycle cycle = plan.getRemediationCycle();
        if (cycle == null || cycle.getSteps() == null) {
            return null;
        }
        Set<ComputerGroup> groups = computer.getGroups();
        CycleStep found = null;
        for (CycleStep step : cycle.getSteps()) {
            if (step.getMaintenanceWindow() == null || step.getGroup() == null || !groups.contains(step.getGroup())) {
                continue;
            }
            if (found == null || orderOf(step) < orderOf(found)) {
                found = step;
            }
        }
        return found == null ? null : found.getMaintenanceWindow();
    }

    private static int orderOf(CycleStep step) {
        return step.getOrderNumber() == null ? Integer.MAX_VALUE : step.getOrderNumber();
    }

    private boolean replaceRequireAttention(JsonNode node) {
        boolean replaced = false;
        if (node.isArray()) {
            for (JsonNode element : node) {
                replaced |= replaceRequireAttention(element);
            }
        } else if (node.isObject()) {
            ObjectNode object = (ObjectNode) node;
            for (Iterator<JsonNode> values = object.elements(); values.hasNext(); ) {
                replaced |= replaceRequireAttention(values.next());
            }
            JsonNode requested = object.remove(REQUIRE_ATTENTION_FIELD);
            if (requested != null) {
                ObjectNode idCondition = mapper.createObjectNode();
                ArrayNode ids = idCondition.putObject(COMPUTER_ID_FIELD).putArray("$in");
                readComputerIds(toStatuses(requested)).forEach(ids::add);
                JsonNode and = object.get("$and");
                (and != null && and.isArray() ? (ArrayNode) and : object.putArray("$and")).add(idCondition);
                replaced = true;
            }
        }
        return replaced;
    }

    private Set<RequireAttention> toStatuses(JsonNode requested) {
        JsonNode names = requested.isObject() && requested.has("$in") ? requested.get("$in") : requested;
        Set<RequireAttention> statuses = new LinkedHashSet<>();
        if (names.isArray()) {
            names.forEach(name -> addStatus(statuses, name.asText()));
        } else {
            addStatus(statuses, names.asText());
        }
        return statuses;
    }

    private static void addStatus(Set<RequireAttention> statuses, String uiFilterRequestName) {
        RequireAttention status = RequireAttention.getEnumByUiFilterRequestName(uiFilterRequestName);
        if (status != null) {
            statuses.add(status);
        }
    }

    private Set<Long> readComputerIds(Set<RequireAttention> statuses) {
        List<String> conditions = new ArrayList<>();
        for (RequireAttention status : statuses) {
            if (CONDITIONS.containsKey(status)) {
                conditions.add(CONDITIONS.get(status));
            }
        }
        Set<Long> ids = new LinkedHashSet<>(conditions.isEmpty() ? new ArrayList<>() : readComputerIds(conditions));
        if (statuses.contains(RequireAttention.NO_EXEMPTIONS)) {
            // Computers flagged with none of the stored statuses.
            List<Long> unflagged = readComputerIds(Collections.singletonList("1 = 1"));
            unflagged.removeAll(readComputerIds(new ArrayList<>(CONDITIONS.values())));
            ids.addAll(unflagged);
        }
        return ids;
    }

    private List<Long> readComputerIds(List<String> conditions) {
        String jpql = "select c.id from PgComputer c left join c.endpointServer es left join c.patchingReadiness r left join c.suspension s"
                + " where (c.deleted is null or c.deleted = false) and (" + String.join(" or ", conditions) + ")";
        TypedQuery<Long> typedQuery = em.createQuery(jpql, Long.class);
        PARAMETERS.forEach((name, value) -> {
            if (Pattern.compile(":" + name + "\\b").matcher(jpql).find()) {
                typedQuery.setParameter(name, value);
            }
        });
        return new ArrayList<>(typedQuery.getResultList());
    }
}
