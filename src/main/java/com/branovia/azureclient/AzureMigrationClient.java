package com.branovia.azureclient;

import com.branovia.azureclient.amp.AmpGroupDto;
import com.branovia.azureclient.amp.AmpGroupListDto;
import com.branovia.azureclient.amp.AmpMachineDto;
import com.branovia.azureclient.amp.AmpMachineListDto;
import com.branovia.azureclient.amp.AmpProjectDto;
import com.branovia.azureclient.amp.AmpProjectListDto;
import com.branovia.azureclient.amp.AmpRetrievedProjectData;
import com.branovia.azureclient.amp.OpInsightsWorkspaceDto;
import com.branovia.azureclient.amp.OpInsightsWorkspaceSharedKeysDto;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Azure Resource Manager REST client.
 *
 * Uses AzureRestClientHelper instances, adding Azure Migrate project logic.
 *
 */
public class AzureMigrationClient implements Closeable {

    static final Logger logger = LoggerFactory.getLogger(AzureMigrationClient.class);

    /**
     * Every Microsoft.Migrate path uses this version. Tenant, subscription, resource group and
     * workspace calls set their own versions inline.
     */
    private static final String API_VERSION_RAW = "api-version=2018-02-02";
    private static final String API_VERSION = "?" + API_VERSION_RAW;

    /**
     * The paths have no leading slash. Placeholders are filled in order: subscription, resource
     * group, project, then group or machine, then assessment.
     */
    private final static String PATH_TMPL_ALL_PROJECTS = "subscriptions/%s/resourceGroups/%s/providers/Microsoft.Migrate/projects";
    private final static String PATH_TMPL_PROJECT = "subscriptions/%s/resourceGroups/%s/providers/Microsoft.Migrate/projects/%s";
    private final static String PATH_TMPL_PROJECT_ALL_GROUPS = "subscriptions/%s/resourceGroups/%s/providers/Microsoft.Migrate/projects/%s/groups";
    private final static String PATH_TMPL_PROJECT_GROUP = "subscriptions/%s/resourceGroups/%s/providers/Microsoft.Migrate/projects/%s/groups/%s";
    private final static String PATH_TMPL_ALL_GROUP_ASSESSMENTS = "subscriptions/%s/resourceGroups/%s/providers/Microsoft.Migrate/projects/%s/groups/%s/assessments";
    private final static String PATH_TMPL_GROUP_ASSESSMENT = "subscriptions/%s/resourceGroups/%s/providers/Microsoft.Migrate/projects/%s/groups/%s/assessments/%s";
    private final static String PATH_TMPL_PROJECT_ALL_MACHINES = "subscriptions/%s/resourceGroups/%s/providers/Microsoft.Migrate/projects/%s/machines";
    private final static String PATH_TMPL_PROJECT_MACHINE = "subscriptions/%s/resourceGroups/%s/providers/Microsoft.Migrate/projects/%s/machines/%s";

    // Fields and parameters
    private final Collection<AzureRestClientHelper> restHelpers;

    private final RuntimeMapper mapper = new RuntimeMapper();
    /**
     * Static, so one instance is shared by every client.
     */
    private static final AzureClientCommons commons = new AzureClientCommons();

    public RuntimeMapper getMapper() {
        return mapper;
    }

    public AzureMigrationClient(AzureRestClientHelper restHelper) {
        this(Collections.singletonList(restHelper));
    }

    /**
     * Each helper is one account. The collection is kept as given, and close() closes every helper
     * in it.
     */
    public AzureMigrationClient(Collection<AzureRestClientHelper> restHelpers) {
        this.restHelpers = restHelpers;
    }


    /**
     * Walks every helper's subscriptions and resource groups and collects data for each valid
     * project. A subscription listed by several helpers is scanned only with the first helper that
     * lists it. Failures while listing subscriptions or resource groups propagate, while failures
     * on one resource group's projects, or on one project, are logged and skipped.
     */
    public List<AmpRetrievedProjectData> retrieveAllProjects() {
        List<AmpRetrievedProjectData> projectData = new ArrayList<>();

        // Scan subscriptions, skipping ones that are already scanned by
        // other accounts:
        Set<String> scannedSubscriptions = new HashSet<>();

        for (AzureRestClientHelper helper : restHelpers) {
            for (String subscriptionId : getSubscriptionIds(helper)) {
                if (scannedSubscriptions.contains(subscriptionId)) {
                    logger.debug("Ignoring previously-scanned subscription: {}", subscriptionId);
                    continue;
                }
                logger.debug("Scanning subscription: " + subscriptionId);
                for (String resourceGroup : getResourceGroups(helper, subscriptionId)) {
                    logger.debug("Scanning resource group: " + resourceGroup);
                    retrieveProjectsInResourceGroup(
                            helper, subscriptionId, resourceGroup, projectData);
                }
                // Marked only after all of the subscription's resource groups have been scanned,
                // so a later duplicate in any helper's list is skipped.
                scannedSubscriptions.add(subscriptionId);
            }
        }

        return projectData;
    }

    private void retrieveProjectsInResourceGroup(
            AzureRestClientHelper helper,
            String subscriptionId,
            String resourceGroup,
            List<AmpRetrievedProjectData> projectData) {

        AmpProjectListDto projects;
        try {
            projects = getProjects(helper, subscriptionId, resourceGroup);
        } catch (AzureRestClientException e) {
            logger.warn("Failed to get {} (status={}), skipping it.",
                    e.getUri(), e.getStatusCode());
            return;
        }

        for (AmpProjectDto project : projects.value) {
            retrieveSingleProject(helper, subscriptionId, resourceGroup,
                    project,projectData);
        }
    }

    /**
     * Isolates failures per project: a REST error in any of the four fetches drops only this
     * project.
     */
    private void retrieveSingleProject(
            AzureRestClientHelper helper,
            String subscriptionId,
            String resourceGroup,
            AmpProjectDto project,
            List<AmpRetrievedProjectData> projectData) {
        try {
            doRetrieveSingleProject(helper, subscriptionId, resourceGroup, project, projectData);
        } catch (AzureRestClientException e) {
            logger.warn("Failed to get {} (status={}), skipping it.",
                    e.getUri(), e.getStatusCode());
            return;
        }
    }

    private void doRetrieveSingleProject(
            AzureRestClientHelper helper,
            String subscriptionId,
            String resourceGroup,
            AmpProjectDto project,
            List<AmpRetrievedProjectData> projectData) {
        // Invalid projects are skipped before anything below dereferences project.properties,
        // which may be null.
        if (!isValid(project)) {
            return;
        }
        String projectName = project.name;
        logger.debug("Reading AMP project {} with {} groups and {} VMs: ",
                project.name,
                project.properties.numberOfGroups,
                project.properties.numberOfMachines);
        AmpGroupListDto groups = getProjectGroups(helper, subscriptionId,
                resourceGroup, projectName);
        AmpMachineListDto machines = getProjectMachines(helper, subscriptionId,
                resourceGroup, projectName);
        // customerWorkspaceId is used as a whole resource path, with only the API version
        // appended.
        OpInsightsWorkspaceDto wsId = getProjectWorkspaceId(helper,
                project.properties.customerWorkspaceId);
        // The shared keys are fetched by POST with an empty body, and POST responses are never
        // debug-printed.
        OpInsightsWorkspaceSharedKeysDto wsKeys = getProjectWorkspaceSharedKeys(helper,
                project.properties.customerWorkspaceId);

        // Added last, so a failure in any fetch above leaves projectData unchanged.
        projectData.add(new AmpRetrievedProjectData(project, groups, machines, wsId, wsKeys));
    }

    /**
     * Get IDs of tenants.
     * @param helper REST helper
     * @return Tenant IDs.
     */
    @SuppressWarnings("deprecation")
    public String[] getTenantIds(AzureRestClientHelper helper) {
        String path = "tenants" + "?api-version=2016-06-01";
        String raw = helper.doAzureGet(path);
        // Returns the "tenantId" of each entry in the response's "value" array.
        return commons.getValueNameList(raw, "tenantId");
    }

    /**
     * Get IDs of subscriptions.
     * @param helper REST helper
     * @return Subscription IDs.
     */
    @SuppressWarnings("deprecation")
    public String[] getSubscriptionIds(AzureRestClientHelper helper) {
        String path = "subscriptions" + "?api-version=2016-06-01";
        String raw = helper.doAzureGet(path);
        // Returns the "subscriptionId" of each entry, not its display name.
        return commons.getValueNameList(raw, "subscriptionId");
    }

    /**
     * Get names of resource groups within a subscription.
     * @param helper REST helper
     * @param subscriptionId subscription ID
     * @return Resource group names.
     */
    @SuppressWarnings("deprecation")
    public String[] getResourceGroups(AzureRestClientHelper helper, String subscriptionId) {
        String path = String.format(
                "subscriptions/%s/resourcegroups?api-version=2015-01-01",
                subscriptionId);
        String raw = helper.doAzureGet(path);
        return commons.getValueNameList(raw, "name");
    }

    /**
     * Get details of a subscription.
     * @param helper REST helper
     * @param subscriptionId subscription ID
     * @return subscription details.
     */
    @SuppressWarnings("deprecation")
    public String getSubscription(AzureRestClientHelper helper,
                                  String subscriptionId) {
        String path = String.format(
                "subscriptions/%s?api-version=2016-06-01", subscriptionId);
        return helper.doAzureGet(path);
    }

    /**
     * Get details of AMP projects.
     * @param helper REST helper
     * @param subscriptionId subscription ID
     * @param resourceGroup resource group
     * @return list of projects
     */
    public AmpProjectListDto getProjects(AzureRestClientHelper helper,
                                         String subscriptionId, String resourceGroup) {
        String path = UrlUtils.formatUrl(PATH_TMPL_ALL_PROJECTS + API_VERSION,
                subscriptionId, resourceGroup);
        return commons.getAndParseAsJson(helper, path, AmpProjectListDto.class);
    }

    /**
     * Get a single AMP project.
     * @param helper REST helper
     * @param subscriptionId subscription ID
     * @param resourceGroup resource group
     * @param projectName project name
     * @return project
     */
    public AmpProjectDto getProject(AzureRestClientHelper helper,
                                    String subscriptionId,
                                    String resourceGroup,
                                    String projectName) {
        String path = UrlUtils.formatUrl(PATH_TMPL_PROJECT + API_VERSION,
                subscriptionId, resourceGroup, projectName);
        return commons.getAndParseAsJson(helper, path, AmpProjectDto.class);
    }

    /**
     * Get an AMP project's workspace details, given workspace ID.
     * @param helper REST helper
     * @param customerWorkspaceId customer workspace ID
     * @return workspace details
     */
    public OpInsightsWorkspaceDto getProjectWorkspaceId(AzureRestClientHelper helper,
                                                        String customerWorkspaceId) {
        return commons.getAndParseAsJson(helper,
                customerWorkspaceId + "?api-version=2015-11-01-preview",
                OpInsightsWorkspaceDto.class);
    }

    /**
     * Get shared keys for a project's OpInsights workspace, given its workspace ID.
     * @param helper REST helper
     * @param customerWorkspaceId customer workspace ID
     * @return workspace keys
     */
    public OpInsightsWorkspaceSharedKeysDto getProjectWorkspaceSharedKeys(AzureRestClientHelper helper,
                                                                          String customerWorkspaceId) {
        return commons.postAndParseAsJson(helper,
                customerWorkspaceId + "/sharedKeys?api-version=2015-11-01-preview", "",
                OpInsightsWorkspaceSharedKeysDto.class);
    }

    /**
     * Get details of AMP groups within a project.
     * @param helper REST helper
     * @param subscriptionId subscription ID
     * @param resourceGroup resource group
     * @param projectName project name
     * @return list of groups
     */
    public AmpGroupListDto getProjectGroups(
            AzureRestClientHelper helper,
            String subscriptionId,
            String resourceGroup,
            String projectName) {
        String path = UrlUtils.formatUrl(PATH_TMPL_PROJECT_ALL_GROUPS + API_VERSION,
                subscriptionId, resourceGroup, projectName);
        return commons.getAndParseAsJson(helper, path, AmpGroupListDto.class);
    }

    /**
     * Get a single AMP group.
     * @param helper REST helper
     * @param subscriptionId subscription ID
     * @param resourceGroup resource group
     * @param projectName project name
     * @param groupName group name
     * @return group
     */
    public AmpGroupDto getProjectGroup(
            AzureRestClientHelper helper,
            String subscriptionId,
            String resourceGroup,
            String projectName,
            String groupName) {
        String path = UrlUtils.formatUrl(PATH_TMPL_PROJECT_GROUP + API_VERSION,
                subscriptionId, resourceGroup, projectName, groupName);
        return commons.getAndParseAsJson(helper, path, AmpGroupDto.class);
    }

    /**
     * Get details of AMP project machines.
     * @param helper REST helper
     * @param subscriptionId subscription ID
     * @param resourceGroup resource group
     * @param projectName project name
     * @return list of VMs
     */
    public AmpMachineListDto getProjectMachines(
            AzureRestClientHelper helper,
            String subscriptionId,
            String resourceGroup,
            String projectName) {
        String path = UrlUtils.formatUrl(PATH_TMPL_PROJECT_ALL_MACHINES + API_VERSION,
                subscriptionId, resourceGroup, projectName);
        AmpMachineListDto machineList = commons.getAndParseAsJson(helper, path,
                AmpMachineListDto.class);

        // Drop machines that don't have a datacenterMachineId:
        int originalListSize = machineList.value.size();
        // The list is replaced, not filtered in place. Example: 10 discovered machines with 3
        // lacking the ID leaves 7 and logs "Dropping 3 out of 10". A machine with null properties
        // throws NullPointerException here.
        Predicate<? super AmpMachineDto> hasDatacenterMachineId =
                vm -> vm.properties.datacenterMachineId != null;
        machineList.value = machineList.value.stream()
                .filter(hasDatacenterMachineId)
                .collect(Collectors.toList());

        // A warning is logged only when at least one machine was dropped.
        if (machineList.value.size() != originalListSize) {
            int numDropped = (originalListSize - machineList.value.size());
            logger.warn("Dropping {} out of {} discovered machines due to lack " +
                            "of datacenterMachineId.",
                    numDropped, originalListSize);
        }

        return machineList;
    }

    /**
     * Get details of AMP project machines that are included in groups.
     * @param helper REST helper
     * @param subscriptionId subscription ID
     * @param resourceGroup resource group
     * @param projectName project name
     * @return list of VMs in groups
     */
    public AmpMachineListDto getProjectMachineNamesWithGroups(
            AzureRestClientHelper helper,
            String subscriptionId,
            String resourceGroup,
            String projectName) {
        // Builds on getProjectMachines, so machines without a datacenterMachineId are already
        // gone. Machines whose groups list is null or empty are then excluded too.
        AmpMachineListDto allMachines = getProjectMachines(helper, subscriptionId,
                resourceGroup, projectName);
        Predicate<? super AmpMachineDto> hasGroups =
                machine -> machine.properties.groups != null && machine.properties.groups.size() > 0;
        allMachines.value = allMachines.value.stream()
                .filter(hasGroups)
                .collect(Collectors.toList());
        return allMachines;
    }

    /**
     * Get details of a single AMP project machine.
     * @param helper REST helper
     * @param subscriptionId subscription ID
     * @param resourceGroup resource group
     * @param projectName project name
     * @param machineName machine name
     * @return machine details
     */
    public String getProjectMachine(AzureRestClientHelper helper,
                                    String subscriptionId,
                                    String resourceGroup,
                                    String projectName,
                                    String machineName) {
        String path = UrlUtils.formatUrl(PATH_TMPL_PROJECT_MACHINE + API_VERSION,
                subscriptionId, resourceGroup, projectName, machineName);
        // Returns raw JSON, unlike the parsed project and group getters, and it is not
        // debug-printed.
        return helper.doAzureGet(path);
    }

    /**
     * Get details of assessments.
     * @param helper REST helper
     * @param subscriptionId subscription ID
     * @param resourceGroup resource group
     * @param projectName project name
     * @param groupName group name
     * @return list of assessments
     */
    public String getAssessments(
            AzureRestClientHelper helper,
            String subscriptionId,
            String resourceGroup,
            String projectName,
            String groupName) {
        String path = UrlUtils.formatUrl(PATH_TMPL_ALL_GROUP_ASSESSMENTS + API_VERSION,
                subscriptionId, resourceGroup, projectName, groupName);
        return helper.doAzureGet(path);
    }

    /**
     * Get names of assessments.
     * @param helper REST helper
     * @param subscriptionId subscription ID
     * @param resourceGroup resource group
     * @param projectName project name
     * @param groupName group name
     * @return list of assessments
     */
    public String[] getAssessmentNames(
            AzureRestClientHelper helper,
            String subscriptionId,
            String resourceGroup,
            String projectName,
            String groupName) {
        String raw = getAssessments(helper, subscriptionId, resourceGroup, projectName, groupName);
        // Takes the "name" of each entry in the "value" array.
        return commons.getValueNamesList(raw);
    }

    /**
     * Get details of an assessment.
     * @param helper REST helper
     * @param subscriptionId subscription ID
     * @param resourceGroup resource group
     * @param projectName project name
     * @param groupName group name
     * @param assessmentName assessment name
     * @return assessment details
     */
    public String getAssessment(
            AzureRestClientHelper helper,
            String subscriptionId,
            String resourceGroup,
            String projectName,
            String groupName,
            String assessmentName) {
        String path = UrlUtils.formatUrl(PATH_TMPL_GROUP_ASSESSMENT + API_VERSION,
                subscriptionId, resourceGroup, projectName, groupName, assessmentName);
        return helper.doAzureGet(path);
    }


    /**
     * Checks run in order, and the first failure logs a warning with the project id. Only the
     * exact, case-sensitive state "Succeeded" passes, and a null state fails.
     */
    private boolean isValid(AmpProjectDto project) {
        if (project.name == null) {
            logger.warn("Skipping project (no name) {}", project.id);
            return false;
        }
        if (project.properties == null) {
            logger.warn("Skipping project (no properties) {}", project.id);
            return false;
        }
        if (project.properties.customerWorkspaceId == null) {
            logger.warn("Skipping project (no customer workspace ID) {}", project.id);
            return false;
        }
        if (!"Succeeded".equals(project.properties.provisioningState)) {
            logger.warn("Skipping project (provisioning state is {}) {}",
                    project.properties.provisioningState, project.id);
            return false;
        }

        return true;
    }

    @Override
    public void close() throws IOException {
        // Every helper is closed even if an earlier one throws IOException, because those
        // exceptions are dropped. A RuntimeException from close stops the remaining helpers.
        restHelpers.forEach((AzureRestClientHelper h) -> {
            try {
                h.close();
            } catch (IOException e) {
                // ignore
            }
        });
    }
}
