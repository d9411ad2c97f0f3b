/*
 * Wraps one protocol strategy as a driver for one machine and runs request commands through it.
 * execute first records the attempt and validates the protocol setup, then acquires a per-protocol
 * concurrency constraint on the request's resource handle. For vSphere it also reserves a
 * rate-limit slot on the machine's vCenter and times the call, then runs the strategy. Success or
 * failure goes to the strategy monitor, which holds this driver's suspension state. Most other
 * methods pass straight through to either the monitor or the relevance arbitrator, which also
 * fixes the driver type.
 */
package com.branovia.es.connector;

import com.codahale.metrics.Timer;
import com.branovia.es.constraints.Resource;
import com.branovia.es.constraints.ResourcesHandle;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.DriverType;
import com.branovia.es.exceptions.CommandFailedException;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.exceptions.CommunicationConstraintException;
import com.branovia.es.sm.RequestState;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.sm.VSphereMachineState;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.es.vlink.Driver;
import com.branovia.es.vlink.Strategy;
import com.branovia.metrics.BranoviaMetrics;
import com.branovia.utils.LocalizedMessageData;
import com.branovia.worker.drivers.vsphere.client.VSphereScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector driver that executes commands through a protocol strategy
 *
 */
public class CommunicationDriver implements Driver {

    private static final Logger logger = LoggerFactory.getLogger(CommunicationDriver.class);

    /**
     * Holder-class idiom: the shared exception is created when getCachedConstraintException first
     * touches this class.
     */
    private static class CachedConstraintExceptionHolder {
        private static CommunicationConstraintException constraintException = new CommunicationConstraintException("", "");
    }

    /**
     * The same instance is handed to handleExecutionException each time a protocol constraint
     * cannot be acquired, rather than building a new exception per failure.
     */
    public static CommunicationConstraintException getCachedConstraintException() {
        return CachedConstraintExceptionHolder.constraintException;
    }

    private ServerDriverData machine;

    private Strategy strategy;

    private StrategyMonitor strategyMonitor;

    private StrategyRelevanceArbitrator strategyRelevanceArbitrator;

    /**
     * Last delay returned by the vSphere scheduler. It stays null for other driver types and keeps
     * its previous value when a request was already delayed.
     */
    private Long commandDelay = null;

    public CommunicationDriver(ServerDriverData machine, Strategy strategy, StrategyRelevanceArbitrator relevanceArbitrator,
            StrategyMonitor strategyMonitor) {
        this.machine = machine;
        this.strategy = strategy;
        this.strategyMonitor = strategyMonitor;
        this.strategyRelevanceArbitrator = relevanceArbitrator;
        // The monitor is told the protocol from the arbitrator, which is the same type
        // getDriverType reports.
        this.strategyMonitor.setProtocol(strategyRelevanceArbitrator.getDriverType());
    }

    @Override
    public String toString() {
        return getDriverType().name();
    }


    @Override
    public NonExecutionReason execute(RequestState commands, CommandCallback clb) throws CommandFailedOnDriverException {

        ResourcesHandle handle = null;

        // An empty or missing command list returns before anything is recorded, so the monitor
        // sees neither success nor failure.
        if (commands == null || commands.getVLinkCommandList() == null || commands.getVLinkCommandList().isEmpty()) {
            logger.debug("No commands to execute for machine " + machine.getVlinkId());
            return null;
        }

        try {
            // Marked before validation, so a request that fails the setup check still shows this
            // driver as tried.
            commands.addDriverWhichWasTried(getDriverType());

            strategyRelevanceArbitrator.assertProtocolSetupIsValid(machine,
                    commands);

            handle = aquireResources(commands);

            // A failed acquire counts as a driver failure in the monitor, using the shared cached
            // exception.
            if (handle == null) {
                handleExecutionException(commands, getCachedConstraintException());
                return NonExecutionReason.FAILED_AQUIRING_CONSTRAINT;
            }

            Timer.Context[] timerContext = null;

            try {
                if (DriverType.VSPHERE == getDriverType()) {
                    // setDelayed runs before the delay is checked, so a request sent back for rate
                    // limiting skips the scheduler on its next pass through this driver.
                    if (!commands.isDelayed()) {
                        VSphereScheduler scheduler = SpringBeanContainer.getInstance().getBean(VSphereScheduler.class);
                        this.commandDelay  = scheduler.calcDelayAndReserve(machine.getVSphereData()
                                .getVcenterName(), 1);

                        commands.setDelayed();

                        if (this.commandDelay != null) {
                            // This return still goes through the finally block, so the protocol
                            // constraint is released. No success is reported to the monitor.
                            return NonExecutionReason.REACHED_RATE_LIMIT;
                        }
                    }

                    // Timers are started only for vSphere. For other types timerContext stays null
                    // and the finally block skips closing them.
                    timerContext = startTimers(commands.getAction().name());
                }
                
                strategy.execute(commands, clb);

                handleExecutionSuccess();
            } finally {
                // Each slot is null-checked because startTimers leaves both null when the machine
                // has no vSphere data.
                if (timerContext != null) {
                    if (timerContext[0] != null) {
                        timerContext[0].close();
                    }

                    if (timerContext[1] != null) {
                        timerContext[1].close();
                    }
                }

                // Releases by the shared prefix that every id in createProtocolResource starts
                // with, so whichever protocol resource was acquired is freed.
                handle.releaseByTypePrefix("constraint.protocol.");
            }

            return null;
        } catch (RuntimeException e) {
            handleExecutionException(commands, e);
            throw e;

        }
    }

    /**
     * Returns two started contexts: one per vCenter and command type registered under
     * RequestState, and one per vCenter under this class. For example, vCenter vc1 and action
     * STATUS give timers "vc1:STATUS" and "vc1".
     */
    private Timer.Context[] startTimers(String commandType) {
        Timer.Context[] timerContext = { null, null };

        VSphereMachineState vSphereMachineState = machine.getVSphereData();
        if (vSphereMachineState != null) {
            BranoviaMetrics branoviaMetrics = SpringBeanContainer.getInstance().getBean(BranoviaMetrics.class);
            timerContext[0] = branoviaMetrics.getTimer(RequestState.class,
                    vSphereMachineState.getVcenterName() + ":" + commandType).time();

            timerContext[1] = branoviaMetrics.getTimer(getClass(), vSphereMachineState.getVcenterName()).time();
        }

        return timerContext;
    }

    /**
     * Uses the handle owned by the request, so the constraint is tracked on that request. Returns
     * null when acquire reports false.
     */
    private ResourcesHandle aquireResources(RequestState commands) {
        Resource[] resources = createResources();
        ResourcesHandle handle = commands.getCommandHandle();

        if (!handle.acquire(resources)) {
            logger.debug("Couldn't get at least one of the constraints: {}", (Object)resources);
            return null;
        }

        return handle;
    }

    /**
     * Builds the array from a collection holding only the protocol resource.
     */
    private Resource[] createResources() {
        Collection<Resource> resources = new ArrayList<>();

        Resource protocolResource = createProtocolResource();
        resources.add(protocolResource);

        return resources.toArray(new Resource[resources.size()]);
    }

    /**
     * Maps the driver type to a resource id under "constraint.protocol.". Any type not listed
     * throws CommandFailedException with the type name.
     */
    private Resource createProtocolResource() {
        Resource resource;

        switch(getDriverType()) {
        case VSPHERE:
            resource = new Resource("constraint.protocol.vsphere.concurrent-communications",
                    "Communication vsphere driver");
            break;
        case WEB:
            resource = new Resource("constraint.protocol.web.concurrent-communications",
                    "Communication web driver");
            break;
        case CIFS:
            resource = new Resource("constraint.protocol.cifs.concurrent-communications",
                    "Communication cifs driver");
            break;
        case SSH:
            resource = new Resource("constraint.protocol.ssh.concurrent-communications",
                    "Communication ssh driver");
            break;
        case AZUREVMEXT:
            resource = new Resource("constraint.protocol.azurevmext.concurrent-communications",
                    "Communication Azure VM extension driver");
            break;
        case WINRM_SMB:
            resource = new Resource("constraint.protocol.winrm_smb.concurrent-communications",
                    "Communication WinRM/SMB driver");
            break;
        case SMB2:
            resource = new Resource("constraint.protocol.smb2.concurrent-communications",
                    "Communication SMB2 driver");
            break;
        default:
            throw new CommandFailedException(new LocalizedMessageData("resource_unknown_driver_name",  "Driver type %s is unsupported for getting a resource", new String[] { getDriverType().toString() }));
        }

        return resource;
    }

    @Override
    public DriverType getDriverType() {
        return strategyRelevanceArbitrator.getDriverType();
    }

    @Override
    public boolean supports(ActionTypeEnum action) {
        return strategyRelevanceArbitrator.supports(action);
    }

    @Override
    public boolean isUnderSuspension() {
        return strategyMonitor.isUnderSuspension();
    }

    @Override
    public long getRemainingSuspensionMillis() {
        return strategyMonitor.getRemainingSuspensionMillis();
    }

    @Override
    public long getCurrentSuspensionEndTimestamp() {
        return strategyMonitor.getCurrentSuspensionEndTimestamp();
    }

    @Override
    public boolean supportsMachineType() {
        return strategyRelevanceArbitrator.supportsMachineType(machine);
    }

    @Override
    public boolean hasSuccessfullyConnectedInTheLastMilis(
            long protocolInUseDurationInMilis) {
        return strategyMonitor.hasSuccessfullyConnectedInMilis(protocolInUseDurationInMilis);
    }

    @Override
    public void clearSuspension() {
        strategyMonitor.clearSuspensionIfExists();
    }

    @Override
    public void handleExecutionSuccess() {
        // A null exception is passed to the shared monitor handler to report success.
        strategyMonitor.handleExecutionSuccessOrFailure(null);
    }

    @Override
    public void handleExecutionException(RequestState vlinkCommands, Exception exception) {
        if (vlinkCommands != null) {
            vlinkCommands.addExceptionToDriver(getDriverType(), exception);
        }
        strategyMonitor.handleExecutionSuccessOrFailure(exception);
    }

    @Override
    public boolean isSuspendedDueToCredentials() {
        return strategyMonitor.isSuspendedDueToCredentials();
    }

    @Override
    public boolean isSuspendedDueToToolsNotRunning() {
        return strategyMonitor.isSuspendedDueToToolsNotRunning();
    }

    @Override
    public boolean
            isSuspendedDueToLongPollConnectionUnavailableException() {
        return strategyMonitor
                .isSuspendedDueToLongPollConnectionUnavailableException();
    }

    @Override
    public boolean
            isSuspendedDueToWaitingForConnectorToStartConnection() {
        return strategyMonitor
                .isSuspendedDueToWaitingForConnectorToStartConnection();
    }

    @Override
    public Exception lastDriverException() {
        return strategyMonitor.lastDriverException();
    }

    @Override
    public Date lastDriverExceptionDate() {
        return strategyMonitor.getLatestExceptionDate();
    }

    @Override
    public boolean supportsMachineState() {
        return strategyRelevanceArbitrator.supportsMachineState(machine);
    }

    @Override
    public Long getCommandDelay() {
        return this.commandDelay;
    }
}
