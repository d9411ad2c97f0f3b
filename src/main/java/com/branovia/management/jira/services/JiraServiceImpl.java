/*
 * Implements the JIRA ticketing provider: it builds its configuration from application properties,
 * creates, updates, reopens, closes and cancels issues, and maps an issue's status to an
 * ExternalTicketStatus. setup() must run before the ticket methods, because it alone assigns the
 * config field they all read. Configured names for project, issue type, priority and fields become
 * JIRA IDs through four lookup maps that the client fills on first use. Issues are found again by
 * searching the configured projects for a correlation field that holds the bracketed correlation
 * ID stored at creation.
 */
package com.branovia.management.jira.services;

import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.externaltickets.entities.TicketingProviderConfigurations;
import com.branovia.management.jira.client.JiraClient;
import com.branovia.management.jira.client.JiraTicket;
import com.branovia.management.jira.entities.JiraConfig;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.properties.BranoviaProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class JiraServiceImpl implements JiraService {
    private final Logger logger = LoggerFactory.getLogger(JiraServiceImpl.class);

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private JiraClient client;

    /**
     * Null until setup() assigns it, and every ticket operation dereferences it. Its password is
     * masked; the real one is passed only to client.setup.
     */
    private JiraConfig config;

    /**
     * Longer text is cut to this many characters by normalizeDescription, which then adds a
     * 22-character marker, so a stored description has at most 32022 characters.
     */
    private static final int DESCRIPTION_MAX_LENGTH = 32000;

    private final LazyLookupMap<Long> projectMap =                  //< Lazily initialized JIRA project IDs
            new LazyLookupMap<>("Project", () -> {
        try {
            return client.getProjectIds();
        } catch (BranoviaException e) {
            logger.error("Project lookup map cannot be initialized", e);
            return Collections.emptyMap();}
    });
    private final LazyLookupMap<Long> issueTypeMap =                //< Lazily initialized JIRA issue types
            new LazyLookupMap<>("Issue Type", () -> {
        try {
            return client.getIssueTypes();
        } catch (BranoviaException e) {
            logger.error("Issue type lookup map cannot be initialized", e);
            return Collections.emptyMap();}
    });
    private final LazyLookupMap<Long> priorityMap =                 //< Lazily initialized JIRA priorities
            new LazyLookupMap<>("Priority", () -> {
        try {
            return client.getPriorities();
        } catch (BranoviaException e) {
            logger.error("Priority lookup map cannot be initialized", e);
            return Collections.emptyMap();}
    });
    /**
     * Maps field names to string field IDs; it serves the correlation and risk custom fields.
     */
    private final LazyLookupMap<String> fieldMap =                  //< Lazily initialized JIRA fields
            new LazyLookupMap<>("Field", () -> {
        try {
            return client.getFields();
        } catch (BranoviaException e) {
            logger.error("Field lookup map cannot be initialized", e);
            return Collections.emptyMap();}
    });

    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional(propagation = Propagation.SUPPORTS)
    @Override
    public String createTicket(String correlationId, String description, String shortDescription,
                               Map<String, Object> ticketProperties, final boolean forRP, String templateId) throws BranoviaException {
        JiraTicket ticket = new JiraTicket();
        // Properties are folded into the description first, because updateCommonTicketProperties
        // stores the description exactly as it is given.
        description = updateDescriptionFromProperties(description, ticketProperties);
        updateCommonTicketProperties(ticket, shortDescription, description, forRP);
        // The correlation ID is stored in angle brackets under the field's ID, the same value that
        // getTicket searches for. An unknown correlation field name throws here before anything is
        // sent.
        ticket.putCustom(getCorrelationFieldId(), transformCorrelationId(correlationId));
        return create(ticket);
    }

    /**
     * Appends each non-null, non-empty property as a "key: value" line in key order, then caps the
     * length. Example: "Fix" with {d:"x", a:"", b:2, c:null} gives "Fix\nb: 2\nd: x\n". If no
     * entry qualifies, the text is unchanged. A description already over the cap skips the
     * properties and is only truncated.
     */
    private String updateDescriptionFromProperties(String description, Map<String, Object> ticketProperties) {
        if (description.length() <= DESCRIPTION_MAX_LENGTH && ticketProperties != null && !ticketProperties.isEmpty()) {
            Map<String, Object> sortedMap = new TreeMap<>(ticketProperties);
            // The 40 characters per entry are only an estimate used to presize the builder.
            StringBuilder bld = new StringBuilder(description.length() + ticketProperties.size() * 40).append(description);
            boolean appended = false;
            for (Map.Entry<String, Object> entry : sortedMap.entrySet()) {
                Object value = entry.getValue();
                // Only empty Strings are skipped; a blank String such as " " and any non-String
                // value are appended through toString.
                if (value != null && (!(value instanceof String) || !((String) value).isEmpty())) {
                    appended = true;
                    bld.append('\n').append(entry.getKey())
                            .append(": ").append(value.toString());
                }
            }
            // The trailing newline is added only when at least one property line was written.
            if (appended) {
                bld.append('\n');
            }
            description = bld.toString();
        }
        return normalizeDescription(description);
    }

    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional(propagation = Propagation.SUPPORTS)
    @Override
    public String reopenTicket(String correlationId, String description, String shortDescription,
                               Map<String, Object> ticketProperties, final boolean forRP, String ticketId) throws IOException, BranoviaException {
        // Returns null when no issue carries the correlation ID, and then no transition is
        // attempted.
        JiraTicket existingTicket = getTicket(correlationId);
        if (existingTicket == null)
            return null;

        // The transition runs first; if it throws, the field update is never sent.
        client.transitionTicket(existingTicket, config.getReopenTransition(), null);

        // prependDesc is false, so the new text is placed after the issue's existing description.
        return updateTicket(existingTicket, description, shortDescription, false, forRP, ticketProperties);
    }

    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional(propagation = Propagation.SUPPORTS)
    @Override
    public String updateTicket(String correlationId, String description, String shortDescription,
                               Map<String, Object> ticketProperties, boolean prependDesc, boolean forRP, String ticketId) throws IOException, BranoviaException {
        JiraTicket existingTicket = getTicket(correlationId);
        if (existingTicket == null)
            return null;

        return updateTicket(existingTicket, description, shortDescription, prependDesc, forRP, ticketProperties);
    }

    /**
     * Merges the new description with the issue's current one. A blank current description is
     * replaced, an identical one is kept once, and otherwise the two are joined by a newline, new
     * text first when prependDesc is set. Example: current "A" and new "B" give "B\nA" with
     * prependDesc and "A\nB" without.
     */
    private String updateTicket(JiraTicket existingTicket, String description, String shortDescription, boolean prependDesc,
                                final boolean forRP, Map<String, Object> ticketProperties) throws IOException, BranoviaException {
        description = updateDescriptionFromProperties(description, ticketProperties);

        String origDesc = existingTicket.getDescription();
        if (!StringUtils.isBlank(origDesc)) {
            if (!description.equals(origDesc)) {
                if (prependDesc) {
                    description += '\n' + origDesc;
                } else {
                    description = origDesc + '\n' + description;
                }
            }
        }

        // Normalized a second time because joining two texts that are each within the cap can
        // exceed it.
        description = normalizeDescription(description);

        // Only the key is copied from the existing issue; every other value comes from config and
        // the arguments.
        JiraTicket ticket = new JiraTicket();
        ticket.key = existingTicket.key;
        updateCommonTicketProperties(ticket, shortDescription, description, forRP);

        return client.updateTicket(ticket);
    }

    /**
     * Example: a 40000-character text becomes its first 32000 characters plus "... (content too
     * long)", while a text of exactly 32000 characters is returned unchanged.
     */
    private String normalizeDescription(String description) {
        if (description.length() > DESCRIPTION_MAX_LENGTH) {
            return description.subSequence(0, DESCRIPTION_MAX_LENGTH).toString() + "... (content too long)";
        }
        return description;
    }

    /**
     * forRP selects the Pg settings for project, issue type, priority and labels instead of the
     * regular ones. Each lookUp throws if JIRA does not know the name. The assignee is the chosen
     * mode's user name, falling back to the other mode's when that is null.
     */
    private void updateCommonTicketProperties(JiraTicket ticket, String shortDescription, String description, boolean forRP) throws BranoviaException {
        Long projectId;
        Long issueTypeId;
        Long priorityId;
        if (forRP) {
            projectId = projectMap.lookUp(config.getPgProject());
            issueTypeId = issueTypeMap.lookUp(config.getPgIssueType());
            priorityId = priorityMap.lookUp(config.getPgPriority());
            ticket.setLabels(config.getPgLabels());
            ticket.setAssignee(config.getPgAssigneeUserName() != null ? config.getPgAssigneeUserName() : config.getAssigneeUserName());
        } else {
            projectId = projectMap.lookUp(config.getProject());
            issueTypeId = issueTypeMap.lookUp(config.getIssueType());
            priorityId = priorityMap.lookUp(config.getPriority());
            ticket.setLabels(config.getLabels());
            ticket.setAssignee(config.getAssigneeUserName() != null ? config.getAssigneeUserName() : config.getPgAssigneeUserName());
        }

        ticket.setProject(projectId)
                .setIssuetype(issueTypeId)
                .setPriority(priorityId)
                .setSummary(shortDescription)
                .setReporter(config.getUserName());

        // The risk custom field is set only when one is configured, and it always receives the
        // fixed string "2" whatever the ticket is.
        String riskField = getRiskFieldId();
        if (riskField != null)
            ticket.putCustom(riskField, "2");

        ticket.setDescription(description);
    }

    @PermitAll
    @Transactional(readOnly = true)
    @Override
    public TicketingProviderConfigurations readConfigurations() {
        // read() builds a new JiraConfig on every call, so masking the passwords here changes only
        // the copy returned to the caller, not the config field.
        JiraConfig result = read();
        result.setPassword("*******");
        result.setProxyPassword("*******");
        return result;
    }

    @PermitAll
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    @Override
    public ExternalTicketStatus readStatus(String correlationId, String ticketId) throws IOException, BranoviaException {
        // An unknown correlation ID gives a NOT_FOUND status rather than null or an exception.
        JiraTicket ticket = getTicket(correlationId);
        if (ticket == null)
            return new ExternalTicketStatus().setStatus(ExternalTicketStatus.Status.NOT_FOUND);
        return resolveTicketStatus(ticket);
    }

    @PermitAll
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    @Override
    public String readName() {
        return "JIRA";
    }

    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional(propagation = Propagation.SUPPORTS)
    @Override
    public boolean closeTicket(String correlationId, String ticketId, Map<String, Object> params) {

        // Success close: the private overload picks the configured success transition;
        // cancelTicket passes false to pick the cancel transition.
        return closeTicket(correlationId, true);
    }

    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional(propagation = Propagation.SUPPORTS)
    @Override
    public boolean cancelTicket(String correlationId, String ticketId, Map<String, Object> params) {
        return closeTicket(correlationId, false);
    }

    /**
     * Returns true only when the transition call completes. A blank ID or an unknown ticket
     * returns false, and BranoviaException or IOException is logged at warn and also returns
     * false, so these checked failures never reach the caller.
     */
    private boolean closeTicket(String correlationId, boolean isSuccess) {
        if (StringUtils.isBlank(correlationId)) {
            return false;
        }

        try {
            JiraTicket ticket = getTicket(correlationId);
            if (ticket == null) {
                return false;
            }
            String transition = isSuccess ? config.getSuccessTransition() : config.getCancelTransition();
            client.transitionTicket(ticket, transition, null);
            return true;
        } catch (BranoviaException | IOException e) {
            logger.warn("Failed to close ticket with correlation ID " + correlationId, e);
            return false;
        }
    }

    @PermitAll
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    @Override
    public JiraConfig read() {
        // Copies every JIRA and proxy setting from BranoviaProperties into a new JiraConfig,
        // passwords included in clear text; readConfigurations and setup mask them afterwards.
        JiraConfig result = new JiraConfig()
                .setHostUrl(branoviaProperties.getJiraHostUrl())
                .setUserName(branoviaProperties.getJiraUserName())
                .setPassword(branoviaProperties.getJiraPassword())
                .setCorrelationField(branoviaProperties.getJiraCorrelationIdField())
                .setSuccessTransition(branoviaProperties.getJiraSuccessTransition())
                .setCancelTransition(branoviaProperties.getJiraCancelTransition())
                .setFailedTransition(branoviaProperties.getJiraFailedTransition())
                .setReopenTransition(branoviaProperties.getJiraReopenTransition())
                .setStopTransition(branoviaProperties.getJiraStopTransition())
                .setRejectTransition(branoviaProperties.getJiraRejectTransition())
                .setApprovedTransition(branoviaProperties.getJiraApprovedTransition())
                .setSuccessStatus(branoviaProperties.getJiraSuccessStatus())
                .setCancelStatus(branoviaProperties.getJiraCancelStatus())
                .setFailedStatus(branoviaProperties.getJiraFailedStatus())
                .setReopenStatus(branoviaProperties.getJiraReopenStatus())
                .setStopStatus(branoviaProperties.getJiraStopStatus())
                .setRejectStatus(branoviaProperties.getJiraRejectStatus())
                .setApprovedStatus(branoviaProperties.getJiraApprovedStatus())
                .setTrustAllCertificates(branoviaProperties.getJiraTrustAllCertificates())
                .setEnabled(branoviaProperties.getJiraEnabled())
                .setProject(branoviaProperties.getJiraProject())
                .setIssueType(branoviaProperties.getJiraIssueType())
                .setAssigneeUserName(branoviaProperties.getJiraAssigneeUserName())
                .setLabels(branoviaProperties.getJiraLabels())
                .setPriority(branoviaProperties.getJiraPriority())
                .setRemediationPlanEnabled(branoviaProperties.getJiraRemediationPlanEnabled())
                .setPgProject(branoviaProperties.getJiraPgProject())
                .setPgIssueType(branoviaProperties.getJiraPgIssueType())
                .setPgAssigneeUserName(branoviaProperties.getJiraPgAssigneeUserName())
                .setPgLabels(branoviaProperties.getJiraPgLabels())
                .setPgPriority(branoviaProperties.getJiraPgPriority())
                .setRiskField(branoviaProperties.getJiraRiskField())
                .setRiskVeryHighValues(branoviaProperties.getJiraRiskVeryHighValues())
                .setRiskHighValues(branoviaProperties.getJiraRiskHighValues())
                .setRiskModerateValues(branoviaProperties.getJiraRiskModerateValues())
                .setRiskLowValues(branoviaProperties.getJiraRiskLowValues())
                .setRiskNoneValues(branoviaProperties.getJiraRiskNoneValues())
                .setPollingIntervalMinutes(branoviaProperties.getJiraPollingIntervalMinutes())
                .setApprovalTimeoutHours(branoviaProperties.getJiraApprovalTimeoutHours())
                .setApprovalField(branoviaProperties.getJiraApprovalField())
                .setProxyEnabled(branoviaProperties.isProxyItsmEnabled())
                .setProxyHost(branoviaProperties.getProxyHost())
                .setProxyPort(branoviaProperties.getProxyPort())
                .setProxyUsername(branoviaProperties.getProxyUsername())
                .setProxyPassword(branoviaProperties.getProxyPassword());

        return result;
    }

    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional(propagation = Propagation.SUPPORTS)
    @Override
    public void setup() throws BranoviaException {
        // The real password is kept in a local variable and masked on config at once, so from here
        // on config does not hold it; client.setup receives it as a separate argument.
        config = read();
        String password = config.getPassword();
        config.setPassword("*******");

        // If either mode is enabled, validateConfig throws on the first missing setting, and
        // client.setup is then skipped.
        if (config.isEnabled() || config.isRemediationPlanEnabled()) {
            validateConfig();
            client.setup(config, password, readName());
        } else {
            // With both modes disabled the method returns after storing config, and the client is
            // not configured.
            logger.info("JIRA integration not enabled in any mode.");
            return;
        }

        // The proxy password is masked only after client.setup has received the config, and before
        // the config is logged.
        config.setProxyPassword("*******");
        logger.info(config.toString());
    }

    private String getCorrelationFieldId() throws BranoviaException {
        // Translates the configured correlation field name into its JIRA field ID through
        // fieldMap; an unknown name throws from lookUp.
        String result = fieldMap.lookUp(config.getCorrelationField());
        if (result == null)
            throw new BranoviaException("Correlation field not found: " + config.getCorrelationField());

        return result;
    }

    private String getRiskFieldId() throws BranoviaException {
        // Null means no risk field is configured. A configured but unknown name throws from lookUp
        // instead of returning null.
        if (config.getRiskField() == null)
            return null;

        return fieldMap.lookUp(config.getRiskField());
    }

    /**
     * Refuses to send a ticket that lacks project, issue type, priority or a non-empty correlation
     * value. IOException from the client is wrapped in BranoviaException.
     */
    private String create(JiraTicket ticket) throws BranoviaException {
        if (ticket.fields.project == null || ticket.fields.issuetype == null || ticket.fields.priority == null)
            throw new BranoviaException("Cannot create issue - could not find the ID of project, issue type or priority");

        if (StringUtils.isEmpty( ticket.getCustom(getCorrelationFieldId(), String.class)))
            throw new BranoviaException("Cannot create issues - correlation ID field name must be specified");

        try {
            return client.createTicket(ticket);
        } catch (IOException e) {
            throw new BranoviaException("Failed to create JIRA ticket", e);
        }
    }

    /**
     * Transition, status, correlation and approval settings are required in either mode. Project,
     * priority and issue type are checked only for the mode that is enabled, and the risk value
     * lists only when remediation mode has a risk field.
     */
    private void validateConfig() throws BranoviaException {
        validateNonEmpty(config.getHostUrl(), "JIRA host URL");
        validateNonEmpty(config.getUserName(), "JIRA Username");
        // Read from properties rather than config because setup has already masked config's
        // password, and that masked value would always pass.
        validateNonEmpty(branoviaProperties.getJiraPassword(), "JIRA password");
        validateNonEmpty(config.getCorrelationField(), "Correlation field name");
        validateNonEmpty(config.getSuccessTransition(), "Name of success transition");
        validateNonEmpty(config.getStopTransition(), "Name of stop progress transition");
        validateNonEmpty(config.getFailedTransition(), "Name of failed transition");
        validateNonEmpty(config.getRejectTransition(), "Name of reject transition");
        validateNonEmpty(config.getApprovedTransition(), "Name of approve transition");
        validateNonEmpty(config.getCancelTransition(), "Name of cancel transition");
        validateNonEmpty(config.getReopenTransition(), "Name of reopen transition");
        validateNonEmpty(config.getSuccessStatus(), "Name of success status");
        validateNonEmpty(config.getStopStatus(), "Name of stop progress status");
        validateNonEmpty(config.getFailedStatus(), "Name of failed status");
        validateNonEmpty(config.getRejectStatus(), "Name of reject status");
        validateNonEmpty(config.getApprovedStatus(), "Name of approve status");
        validateNonEmpty(config.getCancelStatus(), "Name of cancel status");
        validateNonEmpty(config.getReopenStatus(), "Name of reopen status");
        validateNonEmpty(config.getApprovalField(), "Approval field name");
        if (config.isEnabled()) {
            validateNonEmpty(config.getProject(), "Project");
            validateNonEmpty(config.getPriority(), "Priority");
            validateNonEmpty(config.getIssueType(), "Issue Type");
        }
        if (config.isRemediationPlanEnabled()) {
            validateNonEmpty(config.getPgProject(), "Patch Governance Project");
            validateNonEmpty(config.getPgPriority(), "Patch Governance Priority");
            validateNonEmpty(config.getPgIssueType(), "Patch Governance Issue Type");
            if (config.getRiskField() != null) {
                validateNonEmpty(config.getRiskVeryHighValues(), "Risk very high values");
                validateNonEmpty(config.getRiskHighValues(), "Risk high values");
                validateNonEmpty(config.getRiskModerateValues(), "Risk moderate values");
                validateNonEmpty(config.getRiskLowValues(), "Risk low values");
                validateNonEmpty(config.getRiskNoneValues(), "Risk none values");
            }
        }
    }

    private static void validateNonEmpty(String configValue, String configName) throws BranoviaException {
        if (StringUtils.isEmpty(configValue))
            throw new BranoviaException(configName + " is required for JIRA integration");
    }

    private static void validateNonEmpty(List<String> configValue, String configName) throws BranoviaException {
        if (configValue.size() == 0)
            throw new BranoviaException(configName + " is required for JIRA integration");
    }

    /**
     * Searches the regular and Pg projects for an issue whose correlation field, given by name
     * rather than ID, equals the bracketed ID; for example "abc" is searched as "<abc>". Callers
     * treat null as not found.
     */
    private JiraTicket getTicket(String correlationId) throws IOException, BranoviaException {
        String[] projects = getProjectsListForNarrowerSearch();
        String correlationField = config.getCorrelationField();
        correlationId = transformCorrelationId(correlationId);
        return client.findTicketByUniqueStringField(projects, correlationField, correlationId);
    }

    /**
     * Reads the status name when the approval field is empty or "status" in any case; otherwise it
     * reads that custom field's value cast to String. Configured names are compared in a fixed
     * order and the first match wins, so a name configured as both approved and success yields
     * APPROVED. Cancel and stop both give CANCELLED, and reopen gives PENDING. With no match the
     * result stays UNKNOWN and a warning is logged.
     */
    private ExternalTicketStatus resolveTicketStatus(JiraTicket ticket) {
        ExternalTicketStatus.Status status = ExternalTicketStatus.Status.UNKNOWN;
        String configuredField = config.getApprovalField();
        boolean useStatus = StringUtils.isEmpty(configuredField) || "status".equalsIgnoreCase(configuredField);
        String approvalStatus = useStatus ? ticket.fields.status.name : (String) ticket.fields.getCustom(configuredField);
        if (config.getApprovedStatus().equals(approvalStatus)) {
            status = ExternalTicketStatus.Status.APPROVED;
        } else if (config.getRejectStatus().equals(approvalStatus)) {
            status = ExternalTicketStatus.Status.REJECTED;
        } else if (config.getCancelStatus().equals(approvalStatus) || config.getStopStatus().equals(approvalStatus)) {
            status = ExternalTicketStatus.Status.CANCELLED;
        } else if (config.getReopenStatus().equals(approvalStatus)) {
            status = ExternalTicketStatus.Status.PENDING;
        } else if (config.getFailedStatus().equals(approvalStatus)) {
            status = ExternalTicketStatus.Status.FAILED;
        } else if (config.getSuccessStatus().equals(approvalStatus)) {
            status = ExternalTicketStatus.Status.DONE;
        } else if (logger.isWarnEnabled()) {
            logger.warn("Failed to resolve the status of ticket " + ticket + " on \"JIRA\".  Retrieved status is " + approvalStatus);
        }

        // The issue key, not the numeric id, is reported as the displayable ID.
        return new ExternalTicketStatus().setStatus(status).setDisplayableId(ticket.key);
    }

    /**
     * Holds zero, one or two project names, skipping a null setting; when neither is set the
     * search receives an empty array.
     */
    private String[] getProjectsListForNarrowerSearch() {
        List<String> result = new ArrayList<>(2);
        if (config.getProject() != null)
            result.add(config.getProject());

        if (config.getPgProject() != null)
            result.add(config.getPgProject());

        return result.toArray(new String[0]);
    }

    /**
     * Example: "abc" becomes "<abc>". Creation and every search go through here, so stored and
     * searched values agree.
     */
    private String transformCorrelationId(String correlationId) {
        return '<' + correlationId + '>';
    }
}
