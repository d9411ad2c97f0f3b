/*
 * Builds prediction records from endpoint events and stores them. A finished patching run or a
 * recorded readiness result reloads the computer by id under the system user, then hands a lazily
 * evaluated DTO builder to one shared save step. That step writes locally when the local flag is
 * on and passes every built record to the REST storage helper. The patching record combines the
 * stored activity output, parsed per-patch results, maintenance window times, endpoint and
 * hardware details, and counts of approved and installed patches. Ids are prefixed with the server
 * identifier, and the manager version is read from the manifest on the first patching event.
 */
package com.branovia.pg.prediction.data;

import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.es.data.migration.BranoviaServerIdentityManager;
import com.branovia.event.AsyncContext;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowsCheckResponse;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.HardwareState;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.RequireAttentionHelper;
import com.branovia.patchgovernance.dtos.EndpointPackageDto;
import com.branovia.patchgovernance.dtos.PatchExecutionResultDto;
import com.branovia.patchgovernance.dtos.PatchInstallationDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.ComputerPackageService;
import com.branovia.patchgovernance.services.PatchExecutionResultParser;
import com.branovia.patchgovernance.services.PgComputerReadService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.pg.endpointreadiness.dtos.ReadinessRepoDto;
import com.branovia.pg.endpointreadiness.entities.EndpointRdyRepoName;
import com.branovia.pg.endpointreadiness.entities.EndpointRdySettingsRepo;
import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;
import com.branovia.pg.endpointreadiness.entities.EndpointRepository;
import com.branovia.pg.endpointreadiness.services.ReadinessSettingsService;
import com.branovia.pg.prediction.data.dtos.AgentDto;
import com.branovia.pg.prediction.data.dtos.CoreServerIdAware;
import com.branovia.pg.prediction.data.dtos.PatchDto;
import com.branovia.pg.prediction.data.dtos.PatchingPredictionDataDto;
import com.branovia.pg.prediction.data.dtos.ReadinessPredictionDataDto;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.network.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Collects prediction data when patching finishes or endpoint readiness is recorded:
 * activity output and exit code, script arguments, number of approved patches in the plan,
 * endpoint OS, architecture, power state and hardware state, installed tools, installed patches
 * and maintenance window data. The data is saved to a local file and/or sent by REST.
 */
@Service
public final class PredictionDataCollectionServiceImpl implements PredictionDataCollectionService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Server identifier fetched once when the service is constructed; it prefixes every id made by
     * createId, replaces the local address in activity output and is passed as a script argument.
     */
    private final String managerId = BranoviaServerIdentityManager.getInstance().getServerIdentifier();

    @Autowired
    ServletContext context;

    /**
     * Null until the first finished-patching event reads the manifest; after a read it holds
     * either version.build or UNDEFINED, so later events skip the read.
     */
    private String managerVersion = null;

    @Autowired
    private PgComputerReadService computerService;

    @Autowired
    private UpdatesService updatesService;

    @Autowired
    private RequireAttentionHelper requireAttentionHelper;

    @Autowired
    private RemediationService remediationService;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private PredictionDataLocalStorageUtil localStorageUtil;

    @Autowired
    private PredictionDataRestStorageUtil restStorageUtil;

    @Autowired
    private AsyncContext asyncContext;

    @Autowired
    private ReadinessSettingsService readinessSettingsService;

    @Autowired
    ComputerPackageService computerPackageService;

    @Autowired
    private PatchExecutionResultParser patchExecutionResultParser;

    /**
     * Used to reload the activity so that output and exit code come from the stored record rather
     * than the event's instance.
     */
    private AutomationTaskActivityService automationTaskActivityService;

    @Autowired
    public void setAutomationTaskActivityService(AutomationTaskActivityService automationTaskActivityService) {
        this.automationTaskActivityService = automationTaskActivityService;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    @Async
    @Measure
    public void collectFinishedPatchingEvent(RemediationPlan plan,
                                             AutomationTaskActivity activity,
                                             PgComputer computer) {

        // The version must be set before the DTO is built, because createPatchingPredictionDataDto
        // copies it into the record.
        if (managerVersion == null) {
            readManagerVersion();
        }

        asyncContext.runAsSystemUser(() -> {
            // Reloads the computer by id instead of using the event's instance; if this yields
            // null, the save step logs the id and stores nothing.
            PgComputer persisted = computerService.readById(computer.getId());
            saveLocallyAndRemotely(
                    persisted,
                    () -> {
                        try {
                            return createPatchingPredictionDataDto(plan, activity, persisted);
                        } catch (PermissionException e){
                            log.error(e.getMessage());
                            return null;
                        }
                    },
                    computer.getId());
        });
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    @Measure
    public void collectReadinessRecordedEvent(EndpointReadiness rdy) {

        asyncContext.runAsSystemUser(() -> {
                    // A readiness result without a computer gives a null id and a null computer,
                    // which ends in the error log with id null.
                    Long id = rdy.getComputer() == null ? null : rdy.getComputer().getId();
                    PgComputer computer = id == null ? null : computerService.readById(id);
                    saveLocallyAndRemotely(
                            computer,
                            () -> computer == null ? null : createReadinessPredictionDataDto(rdy, computer),
                            id);
                }
        );
    }

    /**
     * The supplier is evaluated only after the computer is known to be non-null, so no DTO is
     * built for a missing computer. Local storage depends on its own property, while the REST
     * helper is called for every non-null DTO.
     */
    private void saveLocallyAndRemotely(PgComputer computer,
                                        Supplier< ? extends CoreServerIdAware > dataSupplier,
                                        Long id) {

        if (computer != null) {

            CoreServerIdAware dataDto = dataSupplier.get();

            // skip saving when Data Dto is null
            if (dataDto == null){
                return;
            }

            if (branoviaProperties.isPredictionDataCollectionLocalEnabled()) {
                localStorageUtil.save(dataDto);
            }
            restStorageUtil.save(dataDto);
        } else {
            log.error("Computer {} unexpectedly is not found in DB", id);
        }
    }

    private ReadinessPredictionDataDto createReadinessPredictionDataDto(EndpointReadiness rdy, PgComputer computer) {

        // Copies the readiness checks one-to-one; the readiness test time is stored as the last
        // change time, and repositories come both from the result and from the enabled settings
        // for this computer's OS and addresses.
        return new ReadinessPredictionDataDto()
                .setCoreServerId(computer.getEndpointServer().getCoreServerId())

                .setHasSubscription(rdy.getHasSubscription())
                .setPsVersion(rdy.getPsVersion())
                .setPsExecPolicy(rdy.getPsExecPolicy())
                .setWsusAutomaticUpdates(rdy.getWsusAutomaticUpdates())
                .setHasUpdateServiceLocation(rdy.getHasUpdateServiceLocation())
                .setWsusUrl(rdy.getWsusUrl())

                .setConnectorReady(rdy.getConnectorReady())
                .setAdvisoriesReady(rdy.getAdvisoriesReady())
                .setPackagesReady(rdy.getPackagesReady())
                .setRepositoryReady(rdy.getRepositoryReady())
                .setSubscriptionReady(rdy.getSubscriptionReady())
                .setPsPolicyReady(rdy.getPsPolicyReady())
                .setWuaCommunicationReady(rdy.getWuaCommunicationReady())
                .setWsusAutomaticUpdatesReady(rdy.getWsusAutomaticUpdatesReady())

                .setReady(rdy.getReady())
                .setReadinessRatio(rdy.getReadinessRatio())

                .setLastTimeChanged(rdy.getLastTimeTested())

                .setRepositories(convertRepos(rdy.getRepositories()))
                .setConfiguredRepositories(getConfiguredRepoNames(computer))
                ;
    }

    /**
     * Only enabled settings entries count, and each contributes all its repository names: two
     * enabled entries with names a,b and c give [a, b, c], and a name listed in both entries
     * appears twice.
     */
    private List<String> getConfiguredRepoNames(PgComputer computer) {
        return readinessSettingsService.readRepoSettingsByOsAndIp(computer.getOsName(), computer.getIps()).stream()
                .filter(EndpointRdySettingsRepo::getEnabled)
                .flatMap(epRepo -> epRepo.getRepoNames().stream())
                .map(EndpointRdyRepoName::getName)
                .collect(Collectors.toList());
    }

    private PatchingPredictionDataDto createPatchingPredictionDataDto(RemediationPlan plan,
                                                                      AutomationTaskActivity activity,
                                                                      PgComputer computer) throws PermissionException {

        // Starts with the manager version only; each block below adds fields only when its source
        // is present, so a null activity, endpoint, hardware state or maintenance window leaves
        // those fields unset.
        PatchingPredictionDataDto dataDto = new PatchingPredictionDataDto()
                .setManagerVersion(managerVersion);

        if (activity != null) {
            AutomationTaskActivity persistedActivity = automationTaskActivityService.getActivityById(activity.getId());
            // The response is checked before use because getScriptArguments reads both execution
            // times from it; an invalid one is logged with the plan and computer ids and thrown as
            // a NullPointerException carrying the specific message.
            MaintenanceWindowsCheckResponse mwResponse = requireAttentionHelper.getMaintenanceWindowsCheckResponse(computer, plan);
            getMaintenanceWindowsCheckResponseValidationError(mwResponse).ifPresent(errorMessage -> {
                log.error("Invalid MaintenanceWindowsCheckResponse for RemediationPlan with id={} and PgComputer with id={}",
                        plan.getId(),
                        computer.getId());
                throw new NullPointerException(errorMessage);
            });

            // Stays null if the local address cannot be found or the lookup fails, in which case
            // the output is kept unchanged.
            String hostAddress = null;
            try {
                InetAddress localInetAddress = NetUtils.getLocalInetAddress();
                if (localInetAddress != null) {
                    hostAddress = localInetAddress.getHostAddress();
                } else {
                    log.error("Cannot obtain local network address");
                }
            } catch (SocketException se) {
                log.error("Cannot obtain local network address");
            }

            String output = persistedActivity.getOutput();
            if (hostAddress != null) {
                // The address is matched as literal text.
                output = output.replace(hostAddress, managerId);
            }

            // The patch list is parsed from the stored output again, not from the rewritten copy
            // above.
            dataDto
                    .setAutomationActivityId(createId(persistedActivity.getId()))
                    .setActivityOutput(output)
                    .setExitCode(persistedActivity.getExitCode())
                    .setPatches(getActivityPatchList(persistedActivity, computer))
                    .setScriptArguments(getScriptArguments(mwResponse, persistedActivity));
        }

        // A missing endpoint is logged, but the record is still built and returned without
        // endpoint fields.
        EndpointServer endpoint = computer.getEndpointServer();
        if (endpoint != null) {
            dataDto
                    .setCoreServerId(endpoint.getCoreServerId())
                    .setEndpointPowerState(endpoint.getPowerState())
                    .setEndpointStatus(endpoint.getStatus())
                    .setConnectorState(endpoint.getVlinkState())
                    .setConnectorStatus(endpoint.getVlinkStatus())
                    .setOsName(endpoint.getOsName())
                    .setArchitecture(endpoint.getOsArchitecture())
                    .setAwsOrAzureRegion(getAwsOrAzureRegion(endpoint))
                    // installed agents with their versions
                    .setInstalledTools(endpoint.getAgentInstallations().stream()
                            .map(EndpointVagent::getAgent)
                            .map(ag -> new AgentDto().setName(ag.getName()).setVersion(ag.getVersion()))
                            .collect(Collectors.toList()));

            HardwareState hardwareState = endpoint.getHardwareState();
            if (hardwareState != null) {
                // CPU count and CPU utilization are narrowed to int, while memory and disk figures
                // are copied as given in kilobytes.
                dataDto.setNumCpu(hardwareState.getCpuCount().intValue())
                        .setCpuUtilization(hardwareState.getCpuUtilizationMedianPercentage().intValue())
                        .setMemorySizeKb(hardwareState.getMemTotalKB())
                        .setMemoryUtilizationKb(hardwareState.getMemUtilizationMedianKB())
                        .setDiskSpaceKb(hardwareState.getDiskSpaceKB())
                        .setDiskSpaceUtilizationKb(hardwareState.getDiskUtilizationKB());
            }
        } else {
            log.error("Endpoint for computer {} unexpectedly is not found in DB", computer);
        }

        // Plan and group ids get the server prefix, and groups are joined with commas: with
        // identifier M, groups 3 and 7 give M-3,M-7, and no groups give an empty string. The plan
        // count includes only updates approved for install or for removal.
        dataDto
                .setRpId(createId(plan.getId()))
                .setGroupId(computer.getGroups().stream()
                        .map(cg -> createId(cg.getId()))
                        .collect(Collectors.joining(",")))
                .setNumPatchesInRp(remediationService.getRemediationPlanUpdates(plan.getId()).stream()
                        .filter(rpus -> rpus.getApprovalStatus() == ApprovalStatus.APPROVED_INSTALL ||
                                rpus.getApprovalStatus() == ApprovalStatus.APPROVED_REMOVE)
                        .count())
                // ALL patches with statuses 'installed'
                .setAllInstalledPatches(updatesService.getUpdateStatuses(computer).stream()
                        .filter(cus -> cus.getStatus() == EndpointUpdateStatus.INSTALLED)
                        .map(cus -> cus.getUpdate().getUpdateUid())
                        .collect(Collectors.toList()));

        // add maintenance window data
        MaintenanceWindow maintenanceWindow = plan.isEmergencyPlan() ?
                requireAttentionHelper.getEmergencyMaintenanceWindow(computer, plan) :
                computer.getMaintenanceWindow();
        // Emergency plans use the window the helper derives for the plan, and other plans use the
        // computer's own window; when there is none, the window fields stay unset and the record
        // is still returned.
        if (maintenanceWindow != null) {
            dataDto
                    .setMaintenanceWindowId(createId(maintenanceWindow.getId()))
                    .setMwStartTime(maintenanceWindow.getNextTimeSlotStart())
                    .setMwEndTime(maintenanceWindow.getNextTimeSlotEnd());
        }

        return dataDto;
    }

    private List<String> getScriptArguments(MaintenanceWindowsCheckResponse mwResponse, AutomationTaskActivity activity) {

        // Checks whether the task's script declares a parameter named exactly bulkInstallEnabled,
        // which decides whether a fourth argument is added.
        boolean hasBulkInstallParam = activity.getTask()
                .getScript()
                .getParameters()
                .stream()
                .map(AutomationScriptParameter::getName)
                .anyMatch(name -> name.equals("bulkInstallEnabled"));

        // Arguments are, in order, the begin and last safe execution times as epoch milliseconds,
        // the server identifier, and, if the parameter exists, the Linux bulk install setting,
        // e.g. [1000, 2000, M] or [1000, 2000, M, true].
        List<String> arguments = new LinkedList<>();
        arguments.add(Long.toString(mwResponse.getBeginExecutionTime().getTime()));
        arguments.add(Long.toString(mwResponse.getLastSafeExecutionTime().getTime()));
        arguments.add(managerId);
        if (hasBulkInstallParam) {
            arguments.add(Boolean.toString(branoviaProperties.isBulkInstallLinuxEnabled()));
        }
        return arguments;
    }

    /**
     * Checks run in order and stop at the first failure: once the response is found null,
     * errorMessage is set and the later checks are skipped by their first operand, so no getter is
     * called on null. An empty Optional means the response is usable.
     */
    private Optional<String> getMaintenanceWindowsCheckResponseValidationError(MaintenanceWindowsCheckResponse mwResponse) {
        String errorMessage = null;
        if (mwResponse == null) {
            errorMessage = "MaintenanceWindowsCheckResponse should not be null.";
        }

        if (errorMessage == null && mwResponse.getBeginExecutionTime() == null) {
            errorMessage = "beginExecutionTime of MaintenanceWindowsCheckResponse should not be null.";
        }

        if (errorMessage == null && mwResponse.getLastSafeExecutionTime() == null) {
            errorMessage = "lastSafeExecutionTime of MaintenanceWindowsCheckResponse should not be null.";
        }

        return Optional.ofNullable(errorMessage);
    }

    /**
     * Builds a server-scoped id as identifier, dash, number: M and 42 give M-42, and a null id
     * becomes M-null through string concatenation.
     */
    private String createId(Long id) {
        return managerId + "-" + id;
    }

    /**
     * AWS takes precedence: region r1 with zone z1 gives r1:z1 even if an Azure location is set;
     * otherwise location l with group g gives l:g, and with neither the result is null.
     */
    private String getAwsOrAzureRegion(EndpointServer endpoint) {
        String awsRegion = endpoint.getAwsRegion();
        String azureLocation = endpoint.getAzureLocation();

        return awsRegion != null
                ? awsRegion + ":" + endpoint.getAwsZone()
                : azureLocation != null
                ? azureLocation + ":" + endpoint.getAzureResourceGroup()
                : null;
    }

    private List<PatchDto> getActivityPatchList(AutomationTaskActivity activity, PgComputer computer) {
        try {
            // A null parse result or a null installation list gives a null patch list rather than
            // an empty one; an IOException from parsing is logged with the raw output and also
            // gives null.
            PatchExecutionResultDto executionResultDto = patchExecutionResultParser.parse(activity.getOutput(), computer);

            if (executionResultDto == null) {
                return null;
            }

            List<PatchInstallationDto> installationDtos = executionResultDto.getInstallationDtos();
            if (installationDtos == null) {
                return null;
            }

            return installationDtos.stream()
                    .map(installationDto -> {
                        // getPatch must run before the DTO is built, because for package-based
                        // results it rewrites the installation's target id, and the uid read next
                        // then carries the matched patch's uid.
                        UpdatePatch patch = getPatch(installationDto, computer.getOsName());
                        String title = patch == null ? null : patch.getTitle();
                        return new PatchDto()
                                .setUid(installationDto.getUpdateTargetId())
                                .setTitle(title)
                                .setInstallationStatus(installationDto.getStatus());
                    })
                    .collect(Collectors.toList());
        } catch (IOException e) {
            log.error("Unable to parse activity output {}", activity.getOutput());
            return null;
        }
    }

    /**
     * Without endpoint packages, the target id is looked up as an update uid. Otherwise only the
     * first package is used, matched by name, epoch-free version and OS, and its first linked
     * patch is taken; no match or no linked patches gives null and leaves the target id unchanged.
     */
    private UpdatePatch getPatch(PatchInstallationDto installationDto, OsName osName) {
        List<EndpointPackageDto> packages = installationDto.getEndpointPackages();
        if (packages.isEmpty()) {
            return updatesService.readByUpdateUid(installationDto.getUpdateTargetId());
        }
        EndpointPackageDto packageDto = packages.get(0);

        ComputerPackage computerPackage = computerPackageService.readByNameAndVersionAndOsName(
                packageDto.getName(),
                removeEpoch(packageDto.getVersion()),
                osName);
        if (computerPackage != null && !computerPackage.getPatches().isEmpty()) {
            UpdatePatch updatePatch = computerPackage.getPatches().get(0);
            installationDto.setUpdateTargetId(updatePatch.getUpdateUid());
            return updatePatch;
        }
        return null;
    }

    /**
     * Drops a leading numeric epoch before the first colon: 1:2.3-4 becomes 2.3-4, while abc:1
     * stays as is. An empty prefix also counts as all digits, so :1.0 becomes 1.0.
     */
    private String removeEpoch(String version) {
        int idx = version.indexOf(":");
        if (idx != -1 && version.substring(0, idx).chars().allMatch(Character::isDigit)) {
            return version.substring(idx + 1);
        }
        return version;
    }

    /**
     * Joins two main manifest attributes as version.build, and an absent attribute appears as the
     * text null in that string. Any exception while opening or parsing sets UNDEFINED instead.
     */
    private void readManagerVersion() {
        try (InputStream manifestStream = context.getResourceAsStream("/META-INF/MANIFEST.MF")) {
            Manifest manifest = new Manifest(manifestStream);
            Attributes attrs = manifest.getMainAttributes();
            String version = attrs.getValue("Implementation-Version");
            String build = attrs.getValue("Implementation-Build");
            managerVersion = version + "." + build;
        } catch (Exception e) {
            managerVersion = "UNDEFINED";
            log.error("Cannot read manifest file");
        }
    }

    /**
     * A null list stays null so the field is left unset, and null entries are dropped rather than
     * converted.
     */
    private List<ReadinessRepoDto> convertRepos(List<EndpointRepository> repositories) {

        if (repositories == null) {
            return null;
        }

        return repositories.stream()
                .filter(Objects::nonNull)
                .map(r -> new ReadinessRepoDto()
                        .setRepoId(r.getRepoId())
                        .setEnabled(r.getEnabled())
                        .setNumPackages(r.getNumPackages())
                        .setHasUpdateInfo(r.getHasUpdateInfo()))
                .collect(Collectors.toList());
    }
}
