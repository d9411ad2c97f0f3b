/*
 * Keeps the per-machine command state for a server reached through a connector. Requests enter a
 * concurrent command queue through sendForExecution, and the machine id is then pushed onto the
 * connector's shared machine queue with a priority derived from the queued commands. The connector
 * later pulls work back through getNextRequestAndUpdateActiveFlag, which turns queued commands
 * into active request states held by ActiveRequestsManager. Results come back through the
 * CommandCallback methods: success marks the machine as up, and failures are sorted in handleError
 * into not-detected, bad-credentials, disconnect or plain failure. Incoming statuses update
 * ServerStates, VlinkStatusState and StatusStateUpdater, and every processed status reschedules
 * the next status poll through StatusesScheduler. The pendingActivation flag, checked under the
 * commands lock, stops the machine id from being inserted into the machine queue again while an
 * earlier activation is still outstanding.
 */
package com.branovia.es.sm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Strings;
import com.branovia.es.EsMachine;
import com.branovia.es.EsMachineId;
import com.branovia.es.async.StatusesScheduler;
import com.branovia.es.cache.CacheHelper;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.connector.CommandCallback;
import com.branovia.es.connector.ConnectorFactory;
import com.branovia.es.connector.DriverFactory;
import com.branovia.es.connector.ExecutionStatistics;
import com.branovia.es.connector.IConnector;
import com.branovia.es.connector.VlinkError;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.Agent;
import com.branovia.es.data.AgentStateEnum;
import com.branovia.es.data.BaseServer;
import com.branovia.es.data.BaseVlinkStateType;
import com.branovia.es.data.Command;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.Request;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.exceptions.BaseBadCredentialsException;
import com.branovia.es.exceptions.CommandFailedOnCoreServerRestartException;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.exceptions.StatusNotFoundOnMachineException;
import com.branovia.es.exceptions.VlinkNotFoundOnMachineException;
import com.branovia.es.logging.MdcHelper;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.es.utilities.DatesUtils;
import com.branovia.es.vlink.EndpointMergeHelper;
import com.branovia.es.vlink.VlinkInstallerUtil;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskItemFailureReason;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.os.OsFamily;
import com.branovia.os.OsProperties;
import com.branovia.packaging.VlinkVersion;
import com.branovia.service.EndpointServerUpdaterFromRuntime;
import com.branovia.utils.Localizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BaseVlinkState represents the state of a Machine, i.e. it is a state machine of a machine. encapsulates the whole flow of connector and
 * all side effects.
 */
@JsonIgnoreProperties(value = {"nextCommand", "driverFactory"})
public class BaseVlinkState extends BaseServer implements CommandCallback, Serializable {
    private final static Logger logger = LoggerFactory.getLogger(BaseVlinkState.class);
    // FIFO of requests not yet activated. Most code reads it without a lock, but activation,
    // machine-queue insertion and mass failure synchronize on this queue so that polling and the
    // pendingActivation flag change together.
    protected final Queue<Command> commands = new ConcurrentLinkedQueue<Command>(); //list of commands to be executed
    // Holds the status error counter, last status date and next scheduled status time. The error
    // counter feeds command priorities and status scheduling.
    private transient volatile VlinkStatusState vlinkStatusState = new VlinkStatusState();

    private VSphereMachineState vsphereData = null;
    private AzureMachineState azureData = null;

    private String protocolInUse;

    private transient AtomicBoolean pendingActivation = new AtomicBoolean(false); //true if an item has already been activated from queue, and no item has been moved to queue since then.
    // Guard taken with acquireCommandExecutionLock so that only one caller processes this
    // machine's commands at a time. Releasing it also stamps commandLastProcessingTime.
    private transient AtomicBoolean commandsExecutionInProgress = new AtomicBoolean(false);
    private transient DriverFactory driverFactory;
    // True only while startStatusRequestSequence runs. It makes a duplicate status request still
    // push the machine into the machine queue instead of only being rejected.
    private transient volatile boolean startStatusRequestSequence;

    // Volatile because it is written when statuses are processed and read by other threads. A null
    // index passed to the setters is stored as 0.
    private volatile long eventLogIndex;

    // Tracks commands that have been taken from the queue and are executing. Answers the
    // in-process, heavy-load and timeout questions used throughout this class.
    private ActiveRequestsManager activeRequestsManager = new ActiveRequestsManager(this);

    // Holds the connector-installed, synched, communication-up, stale and bad-credentials flags
    // that the error and status paths toggle.
    private ServerStates serverStates = new ServerStates(this);
    // Applies incoming statuses to endpoint and event data. setVlinkNotDetectedOnServer replaces
    // it with a fresh instance, so no other object should keep a reference to it.
    private transient StatusStateUpdater endpointAndEventsStatusUpdater = new StatusStateUpdater(this);

    protected BaseVlinkState(String coreServerId) {
        super(coreServerId);
    }

    @Override
    public boolean isDuringUpgradeConnector() {
        // True only while an UPGRADE_VLINK request is active. A queued upgrade that has not been
        // activated yet does not count.
        return activeRequestsManager.isCommandInProcess(ActionTypeEnum.UPGRADE_VLINK);
    }

    @Deprecated
    public static BaseVlinkState createVmware(String coreServerId, String uuid, String vCenter) {
        // Builds a VMware machine: it sets the VM uuid and discovery source, attaches vSphere
        // state keyed by the vCenter, sets the VMWARE type and wires in the shared driver factory.
        BaseVlinkState machine = new BaseVlinkState(coreServerId);
        machine.getAllIds().setVmUuid(uuid);
        machine.getAllIds().setDiscoverySourceId(vCenter);
        machine.vsphereData = new VSphereMachineState(vCenter, machine);
        machine.setType(BaseVlinkStateType.VMWARE);

        addDriverFactory(machine);

        logger.debug("create virtual BaseVlinkState, id {} , vm uuid {}", machine.getVlinkId(), uuid);
        return machine;
    }

    private static void addDriverFactory(BaseVlinkState machine) {
        // The Spring container may have no driver factory yet. In that case the machine stores
        // null, and getDriverFactory retries this wiring on each call until one exists.
        DriverFactory df = SpringBeanContainer.getInstance().getDriverFactory();
        if (df != null)
            df.setBaseVlinkState(machine);
        machine.setDriverFactory(df);
    }

    public RequestState getVlinkCommandsByCommandId(String commandId) {
        return activeRequestsManager.getVlinkCommandByCommandId(commandId);
    }

    /**
     * send a request for execution
     *
     */
    public void sendForExecution(Request command) {
        // The MDC context stays open for the whole enqueue, so every log line written on this path
        // carries the request and server ids.
        try (MdcHelper mdc = MdcHelper.get()) {
            mdc.setRequestContext(command);
            mdc.setServerContext(this);
            sendForExecutionUnderMdc(command);
        }
    }

    private void sendForExecutionUnderMdc(Request incomingCommand) {
        // The first request after startup force-fails leftover active commands before anything new
        // is queued. This runs at most once per run because of initializedAtThisRun.
        failActiveCommandOnlyAtInitialization();

        // Periodic status requests are dropped silently when no connector is installed.
        // User-issued statuses and all other actions continue.
        if (checkAndLogIfShouldSkipStatus(incomingCommand))    // the call might return true if the machine is inactive (we do not send STATUS requests for machines without VLINK on them)
            return;

        if (ActionTypeEnum.GET_STATUS.equals(incomingCommand.getAction())) {
            // The time is recorded before the configuration and duplicate checks, so a status that
            // is later rejected still moves getNextScheduledStatusDate forward.
            sentStatusRequestTime = new Date();
        }

        // When rejected here, the request is marked failed with VM_NOT_INITIALIZED and is never
        // queued or pushed to the machine queue.
        if (skipCommand()) {
            incomingCommand.setResultStatus(ResultTypeEnum.Failed);
            incomingCommand.setError(VlinkError.Error.VM_NOT_INITIALIZED);
            incomingCommand.setErrorData(Localizer.getMessage("machine_execution_disabled", "commands for this machine is disabled by configuration (debug / test support)"));
            return;
        }

        // Only a periodic status can be a duplicate, and any queued GET_STATUS, even a user-issued
        // one, counts as the pending one.
        Command otherPendingStatusCommand = findAnotherPendingStatusCommand(incomingCommand);
        if (otherPendingStatusCommand != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found another pending status command: {}", otherPendingStatusCommand.getId());
            }
            // During a status-request sequence the duplicate is still rejected, but the machine id
            // is pushed so that the queued status gets picked up.
            if (startStatusRequestSequence) {
                if (logger.isDebugEnabled()) {
                    logger.debug("In \"request status\" sequence, reviewing priority and inserting machine to queue");
                }
                insertMachineIdToQueue();
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Failing status command due to pending other status command: {}", otherPendingStatusCommand.getId());
            }
            incomingCommand.setResultStatus(ResultTypeEnum.Failed);
            incomingCommand.setError(VlinkError.Error.DUPLICATE_COMMAND);
            incomingCommand.setErrorData(Localizer.getMessage("machine_duplicate_command", "The command already executed and still in progress."));
            return;
        }

        reportInsertingCommandToEndpointQueue(incomingCommand);

        // The request is added before the machine-queue insertion so that getValidPriority sees it
        // when it computes the priority.
        commands.add(incomingCommand);
        if (logger.isDebugEnabled()) {
            logger.debug("Trying to insert server to queue with priority {}", getValidPriority());
        }
        insertMachineIdToQueue();
    }

    private void reportInsertingCommandToEndpointQueue(Request incomingCommand) {
        // Counts every status command that enters the queue, before it is known whether it will
        // succeed. Requests without a task item are queued without the info log line.
        if (incomingCommand.getAction() == ActionTypeEnum.GET_STATUS) {
            ExecutionStatistics.getInstance().incrementAccumulatedNumberOfStatusCommands();
        }

        AgentTaskItem taskItem = incomingCommand.getAgentTaskItem();
        try (MdcHelper mdc = MdcHelper.get()) {
            mdc.setRequestContext(incomingCommand);

            if (taskItem != null) {
                long itemId = taskItem.getId();
                if (logger.isInfoEnabled()) {
                    logger.info("Command added to server's queue. Task-item-id: {}", itemId);
                }
            }
        }
    }

    private Command findAnotherPendingStatusCommand(Request incomingCommand) {
        if (!ActionTypeEnum.GET_STATUS.equals(incomingCommand.getAction())) {
            return null;
        }
        // User-issued statuses are never treated as duplicates, so a user request is queued even
        // if a periodic one is waiting.
        if (incomingCommand.isCommandIssuedByUser()) {
            return null;
        }
        for (Command cmd : commands) {
            if (ActionTypeEnum.GET_STATUS.equals(cmd.getAction())) {
                return cmd;
            }
        }
        return null;
    }

    private boolean checkAndLogIfShouldSkipStatus(Request command) {
        // True for a periodic status on a machine without an installed connector, meaning there is
        // nothing on the machine to ask.
        return ActionTypeEnum.GET_STATUS.equals(command.getAction())
                && !command.isCommandIssuedByUser()
                && !isConnectorInstalledOnServer();
    }

    public void clearCurrentStatus() {
        endpointAndEventsStatusUpdater.clearCurrentStatus();
    }

    public void resetLastSequenceNumber() {
        endpointAndEventsStatusUpdater.resetLastSequenceNumber();
    }

    private transient volatile String discoveryFileVersion;

    public void setDiscoveryFileVersion(String discoveryFileVersion) {
        this.discoveryFileVersion = discoveryFileVersion;
    }

    public String getDiscoveryFileVersion() {
        return discoveryFileVersion;
    }


    // Looks first at queued commands and then at active ones, so an action counts as present from
    // the moment it is enqueued until its active request ends.
    public boolean isAlreadyInQueue(ActionTypeEnum actionType) {
        for (Command command : commands) {
            if (command.getAction() == actionType) {
                return true;
            }
        }

        for (ActionTypeEnum actionTypeEnum : activeRequestsManager.getAllActionsInProcess()) {
            if (actionTypeEnum == actionType) {
                return true;
            }
        }

        return false;
    }

    // STATE_NONE means the check has not run yet. STATE_REG lets commands run, and
    // STATE_SKIP_ACTIONS blocks every command for this machine.
    public static enum VMSuspendActivation {
        STATE_NONE,
        STATE_REG,
        STATE_SKIP_ACTIONS
    }

    // Caches the result of skipCommand, so later changes to the one-active-VM setting do not
    // affect a machine that has already decided.
    private transient volatile VMSuspendActivation suspendActivationState = VMSuspendActivation.STATE_NONE;

    protected boolean skipCommand() {

        // Decided once. An empty setting lets every machine run. Otherwise only the machine whose
        // vlink id equals the setting, or whose IP list contains it, runs. For example, a setting
        // equal to one of this machine's IPs gives STATE_REG, and any other value gives
        // STATE_SKIP_ACTIONS.
        if (suspendActivationState == VMSuspendActivation.STATE_NONE) {
            String activeVm = SystemConfig.getInstance().getOneVmActive();
            if (StringUtils.isEmpty(activeVm)) {
                suspendActivationState = VMSuspendActivation.STATE_REG;
            } else {
                if (activeVm.equals(getVlinkId())) {
                    suspendActivationState = VMSuspendActivation.STATE_REG;
                } else if (getIps().contains(activeVm)) {
                    suspendActivationState = VMSuspendActivation.STATE_REG;
                } else {
                    suspendActivationState = VMSuspendActivation.STATE_SKIP_ACTIONS;
                }
            }
        }

        return suspendActivationState != VMSuspendActivation.STATE_REG;
    }

    private int calcCommandPriority(ActionTypeEnum action, boolean isCommandIssuedByUser) {
        // The priority depends on the action and on the machine's current state: any non-status
        // active requests, the status error count, whether a connector is installed, and whether
        // the user issued the command. The same action can therefore rank differently over time.
        return CommandToPriorityMapper.getPriorityOfCommand(action, hasNonStatusActiveRequests(), vlinkStatusState.getStatusCmdErrorCounter(), isConnectorInstalledOnServer(), isCommandIssuedByUser);
    }

    private void insertMachineIdToQueue() {
        try (MdcHelper mdc = MdcHelper.get()) {
            mdc.setServerContext(this);
            if (logger.isDebugEnabled()) {
                logger.debug("Inserting server to queue");
            }

            // Holding the commands lock keeps the priority calculation and the pendingActivation
            // test consistent with activation, which takes the same lock.
            synchronized (commands) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Got commands lock for insertion to queue");
                }
                int serverQueuePriority = getValidPriority();

                boolean highPriority = CommandToPriorityMapper.isHighPriorityCommand(serverQueuePriority);

                // The push happens when no activation is pending (compareAndSet also claims the
                // flag) or when the priority counts as high. High-priority pushes go through even
                // while an activation is pending, so urgent commands may re-enter the machine
                // queue.
                if (pendingActivation.compareAndSet(false, true) || highPriority) {
                    if (logger.isDebugEnabled()) {
                        StringBuilder commandsString = new StringBuilder();
                        for (Command cmd : commands) {
                            commandsString.append(cmd.getAction()).append(", ");
                        }
                        List<ActionTypeEnum> allActionsForDebug = activeRequestsManager.getAllActionsForDebug();

                        if (logger.isDebugEnabled()) {
                            logger.debug("Adding server into queue with priority: {}. commands in command queue: {}. Active commands {}", serverQueuePriority, commandsString.toString(), allActionsForDebug);
                        }
                    }
                    ConnectorFactory.getConnector("CONNECTOR").insertToQueue(getVlinkId(), serverQueuePriority);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Not high priority, not firing a new event. Priority={}", serverQueuePriority);
                    }
                }
            }
        }
    }

    private int getValidPriority() {
        int maxPriorityOfCommands = getMaxPriorityOfCommands();
        // An empty queue gives -1 from the max scan and falls back to priority 4, which is the
        // value used when a status sequence pushes the machine with nothing queued.
        return maxPriorityOfCommands != -1 ? maxPriorityOfCommands : 4;
    }

    /**
     * calculates max priority among all of the commands
     */
    private int getMaxPriorityOfCommands() {
        // Starts at -1 so an empty queue can be told apart. Each command's priority is recomputed
        // from current machine state, not cached when it was added.
        int priorityOfCommand = -1;
        Iterator<Command> commandIterator = commands.iterator();
        while (commandIterator.hasNext()) {
            Command nextCommand = commandIterator.next();
            priorityOfCommand = Math.max(priorityOfCommand, calcCommandPriority(nextCommand.getAction(), nextCommand.isCommandIssuedByUser()));
        }

        return priorityOfCommand;
    }

    // Holds the request states parked by reInsertToQueue and chooses what the next activation
    // returns.
    CommandActivation commandActivation = new CommandActivation();

    public RequestState getNextRequestAndUpdateActiveFlag() {

        if (logger.isDebugEnabled())
            logger.debug("getCommandToProcess: called");

        // The "active flag" is pendingActivation: activation claims it, and it is cleared only
        // when no command can be returned.
        return commandActivation.getRequestStateToProcess();
    }

    /**
     * command progress callback
     *
     */
    @Override
    public void commandProgress(RequestState commands, CommandResult res) {
        commandProgress(commands, res, true);
    }

    @Override
    public void commandProgress(RequestState commands, CommandResult res, boolean shouldMarkAsUp) {
        // Any missing piece (request, result or result type) or a Failed result sends the callback
        // to the error path. Exceptions are logged and swallowed, so the connector thread calling
        // back is never interrupted.
        try {
            if (commands == null ||
                    res == null ||
                    res.getResult() == null ||
                    res.getResult() == ResultTypeEnum.Failed) {
                handleError(commands, res);
                return;
            }
            // Callers may pass false so that a successful result does not clear the status errors
            // or report the connector as connected.
            if (shouldMarkAsUp) {
                markVmIsUp();
            }
            activeRequestsManager.commandSuccessCallBack(commands, res);
        } catch (RuntimeException e) {
            logger.error("commandProgress: caught processing exception", e);

        }
    }

    // Used for status replies that arrive outside the normal callback. The reply is matched to an
    // active request by command id and wrapped as a Success result. An unknown id is logged and
    // ignored.
    public void progrcessIncomingStatusAsync(Object data, String commandId) {
        try {
            RequestState command = activeRequestsManager.getVlinkCommandByCommandId(commandId);
            if (command == null) {
                logger.warn("Received reply asynchronous command with unrecognized command id {}. Ignoring command", commandId);
                return;
            }
            CommandResult result = new CommandResult(ResultTypeEnum.Success, data);
            activeRequestsManager.statusCommandSuccessAsync(command, result);
        } catch (RuntimeException e) {
            logger.error("commandProgressSuccessAsync: caught processing exception", e);
        }
    }

    // Not synchronized on its own list: store, remove and poll rely on the caller's ordering. The
    // commands lock is taken only when the queue itself is touched.
    class CommandActivation implements Serializable {

        private static final long serialVersionUID = 1342354545L;
        /**
         * Request states handed back by reInsertToQueue that are waiting to be resumed. They are
         * returned before any new command is taken from the queue.
         */
        LinkedList<RequestState> storedRequestStates = new LinkedList<>();

        /**
         * Counts only the calls made while stored states exist. It decides when a status gets a
         * turn ahead of the stored work.
         */
        int callsCnt = 0;

        public void store(RequestState requestState) {
            storedRequestStates.add(requestState);
        }

        public void removeStoredRequestState(RequestState requestState) {
            storedRequestStates.remove(requestState);
        }

        public RequestState getRequestStateToProcess() {
            if (!storedRequestStates.isEmpty()) {
                RequestState rs = null;
                // Every third call a status takes precedence. A stored GET_STATUS is preferred,
                // otherwise one is pulled from the command queue. For example, with three stored
                // non-status states, calls 1 and 2 return stored states and call 3 activates a
                // queued status if there is one, or falls back to the first stored state.
                if ((++callsCnt) % 3 == 0) {

                    for (RequestState requestState : storedRequestStates) {
                        if (requestState.getAction() == ActionTypeEnum.GET_STATUS) {
                            rs = requestState;
                            break;
                        }
                    }

                    if (rs == null) {
                        rs = getStatusRequestState();
                    } else {
                        storedRequestStates.remove(rs);
                    }
                }
                if (rs == null)
                    rs = storedRequestStates.pollFirst();

                return rs;
            }

            // Only when nothing is stored does activation take fresh work from the command queue
            // or from active vlink commands.
            return getNonStoredRequestStateToProcess();

        }

        private RequestState getStatusRequestState() {

            synchronized (commands) {
                Command command;
                RequestState requestState;
                // Claims pendingActivation for the duration of the poll.
                // unlockPendingActivationOnNoCommand releases it when nothing is found, so a later
                // sendForExecution can push the machine again.
                lockPendingActivation();
                command = getSpecificCommand(ActionTypeEnum.GET_STATUS);
                unlockPendingActivationOnNoCommand(command);
                if (command == null) {
                    return null;
                }

                logger.debug("polling {} command from queue", command.getAction().name());

                requestState = activeRequestsManager.createActiveRequestStateFor(command);
                return requestState;
            }
        }

        private RequestState getNonStoredRequestStateToProcess() {
            synchronized (commands) {
                Command command;
                RequestState requestState;
                lockPendingActivation();
                // in case the machine has vlink command which is active - switch to that command
                requestState = activeRequestsManager.getNextVlinkCommands();
                if (null != requestState) {
                    return requestState;
                }
                // Loops because createActiveRequestStateFor may return null. A command that has
                // already been removed from the queue and gets no request state is dropped, and
                // polling moves on to the next one.
                do {
                    command = getRequestToExecute();
                    unlockPendingActivationOnNoCommand(command);
                    if (command == null)
                        return null;

                    logger.debug("polling {} command from queue", command.getAction().name());

                    requestState = activeRequestsManager.createActiveRequestStateFor(command);
                } while (requestState == null);
                return requestState;
            }
        }

        private void unlockPendingActivationOnNoCommand(Command command) {
            //if we return no command, we must unlock
            if (command == null) {
                pendingActivation.set(false);
                if (logger.isDebugEnabled())
                    logger.debug("getCommand::  De-activated ");
            }
        }

        private void lockPendingActivation() {

            if (logger.isDebugEnabled())
                logger.debug("getCommand: got lock on commands list");

            // Sets the flag whether or not it was already set. The result of the compare is not
            // needed because activation owns the flag until a command is returned.
            pendingActivation.compareAndSet(false, true);
        }

        private Command getRequestToExecute() {
            // The order of selection is: the first user-issued command in queue order, then an
            // overdue status, then the queue head. While a heavy-load command is active only
            // GET_STATUS or UNINSTALL_VLINK may run, and if neither is queued nothing runs.
            for (Command command : commands) {
                if (command.isCommandIssuedByUser()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Polling command issued by user {}", command.getAction());
                    }
                    commands.remove(command);
                    return command;
                }
            }

            Command statusCommand = retrieveStatusCommandIfItShouldRunNow();
            if (statusCommand != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("status has been delayed for too long");
                }
                return statusCommand;
            }

            if (!activeRequestsManager.isHeavyLoadOnMachineCommandIsActive()) {
                return commands.poll();
            }

            Command command = getSpecificCommand(ActionTypeEnum.GET_STATUS);
            if (null == command) {
                command = getSpecificCommand(ActionTypeEnum.UNINSTALL_VLINK);
            }
            return command;
        }

        private Command retrieveStatusCommandIfItShouldRunNow() {
            // peek looks at the head without removing it, so the head stays queued when a status
            // is promoted ahead of it.
            Command command = commands.peek();

            if (null == command) {
            	/* the queue is empty */
                return null;
            }

            if (ActionTypeEnum.GET_STATUS == command.getAction()) {
            	/* actually next command is status command, let it run it self */
                return null;
            }

            if (!isStatusMustBeRunNow()) {
            	/* there is nothing urgent with status, let the command run */
                return null;
            }

            return getSpecificCommand(ActionTypeEnum.GET_STATUS);
        }

        private boolean isStatusMustBeRunNow() {
            // Takes the latest of the next scheduled status, the last command processing time and
            // the last status date. Null dates are skipped, and if all three are null a status is
            // never forced.
            Date maxActivity = DatesUtils.maxDateWithNulls(getNextScheduledStatusDate(), getLastCommandProcessingTime());
            maxActivity = DatesUtils.maxDateWithNulls(maxActivity, getLastStatusDate());
            if (maxActivity == null) {
                return false;
            }
            // For example, with the latest activity at t and the default 60-second delay, a queued
            // status jumps ahead of the head command only after t+60s.
            long time = maxActivity.getTime() + SystemConfig.getInstance().getStatusDelayForcePromotionInSec(60L) * 1000L;
            Date now = new Date();
            return time < now.getTime() ;
        }

        private Command getSpecificCommand(ActionTypeEnum action) {
            // Removes and returns the first queued command with the given action. Other commands
            // keep their relative order.
            for (Command command : commands) {
                if (action.equals(command.getAction())) {
                    commands.remove(command);
                    return command;
                }
            }
            return null;
        }
    }

    String logData(String functionName) {
        return "[" + functionName + "]";
    }

    private void handleError(RequestState cmd, CommandResult res) {
        // When the callback parameters are unusable, the request is failed without failing the
        // rest, the machine is marked unsynched, and a status is rescheduled, because no other
        // path would queue the next poll.
        if (activeRequestsManager.isInvalidCommandCallBackParams(cmd, res)) {
            logger.error("handleError:: Stopping  vm ({})  cmd {} corrupted or missing  data", getVlinkId(), cmd != null ? cmd.getAction().name() : "missing");
            activeRequestsManager.commandFailCallBack(cmd, res, false);
            serverStates.setStateIsSynchedWithConnector(false);
            // in error situations, we MUST reschedule status command, otherwise it will not be picked up
            scheduleGetStatus();
            return;
        }

        VlinkError status = res.getDataAsVlinkError();
        Exception commandException = status.getCause();

        // Every failed status raises the error counter, which spaces out the next status and
        // changes command priorities, and marks the machine unsynched. The classification below
        // still runs.
        if (ActionTypeEnum.GET_STATUS.equals(cmd.getAction())) {
            vlinkStatusState.statusFailed();
            logger.debug("{} Status failed {} times",
                    logData("handleError"), vlinkStatusState.getStatusCmdErrorCounter());
            scheduleGetStatus();
            serverStates.setStateIsSynchedWithConnector(false);
        }

        if (commandException == null) {
            activeRequestsManager.commandFailCallBack(cmd, res, false);
            return;
        }

        // When no connector is found, the machine still answered, so communication is marked up
        // and the server reported OK. failAllCommands is read before setVlinkNotDetectedOnServer
        // clears the installed flag, so other commands are failed only if a connector was believed
        // installed.
        if (isVlinkNotDetectedError(commandException)) {
            logger.info("vlink not detected");
            boolean failAllCommands = isConnectorInstalledOnServer();
            setCommunicationUp();
            setVlinkNotDetectedOnServer(status);
            endpointServerUpdater.setStatus(getAllIds().getServerId(), EndpointServerStatus.OK);
            activeRequestsManager.commandFailCallBack(cmd, res, failAllCommands);
            return;
        }

        // Bad credentials are treated as a disconnect as well: the flag is raised, the server is
        // reported as INVALID_CREDENTIALS, queued commands are failed and all active commands are
        // failed.
        if (isBadCredentailsException(commandException)) {
            logger.debug("{} command failed on bad credentials", logData("handleError"));
            setBadCredentialsError(true);
            endpointServerUpdater.setStatus(getAllIds().getServerId(), EndpointServerStatus.INVALID_CREDENTIALS);
            handleErrorDisconnectState(cmd, res);
            activeRequestsManager.commandFailCallBack(cmd, res, true);
            return;
        }

        if (isCommunicationProblemResultsInDisconnectState(cmd, commandException)) {
            handleErrorDisconnectState(cmd, res);
            activeRequestsManager.commandFailCallBack(cmd, res, true);
            return;
        }
        activeRequestsManager.commandFailCallBack(cmd, res, false);
    }

    // Marks the state as unsynched and clears the current status without reporting the disconnect
    // to the endpoint server record.
    public void markAsDisconnectedWithoutNotifyingDB() {
        serverStates.setStateIsSynchedWithConnector(false);
        endpointAndEventsStatusUpdater.clearCurrentStatus();
    }

    public void setCommunicationUp() {
        serverStates.setCommunicationUp(true);
    }

    private boolean isCommunicationProblemResultsInDisconnectState(RequestState cmd, Exception commandException) {
        // Only a driver failure on a status counts. A periodic status always disconnects. A
        // user-issued status disconnects only when no connector is installed, so a user status
        // failing on an installed connector leaves the connection state alone.
        if (!isCommunicationProblemDetected(commandException)) {
            return false;
        }
        if (cmd.getAction() != ActionTypeEnum.GET_STATUS) {
            return false;
        }
        if (!cmd.isUserGeneratedCommand()) {
            return true;
        }
        return !isConnectorInstalledOnServer();
    }

    protected boolean isVlinkNotDetectedError(Exception exp) {
        // Both exception types mean the machine was reached but no connector answered on it.
        return (exp instanceof StatusNotFoundOnMachineException || exp instanceof VlinkNotFoundOnMachineException);
    }

    protected boolean isCommunicationProblemDetected(Exception exp) {
        return exp instanceof CommandFailedOnDriverException;
    }


    private boolean isBadCredentailsException(Exception exp) {
        return exp instanceof BaseBadCredentialsException;
    }

    // Communication is marked down, queued commands are failed up to the first install or start
    // command, and running agents are shown as stopped.
    private void handleErrorDisconnectState(RequestState cmd, CommandResult res) {
        VlinkError status = res.getDataAsVlinkError();

        if (ActionTypeEnum.GET_STATUS.equals(cmd.getAction())) {
            if (logger.isDebugEnabled())
                logger.debug("handleError: Communication disconnection detected");
        } else {
            logger.warn("handleError: Communication disconnection detected");
        }

        serverStates.setCommunicationUp(false);
        failAndRemoveCommands(status);
        markInstalledAgentsAsStopped();
    }

    public void scheduleGetStatus() {
        // The next time comes from the error count, the active requests and whether a connector
        // appears to be present. A null time means no new job is scheduled.
        Date nextStatusTime = vlinkStatusState.calculateNextStatusScheduleTime(activeRequestsManager,isVlinkOnMachineForStatusTimeCalculation());
        scheduleGetStatus(nextStatusTime);
    }

    public void scheduleGetStatusNow() {
        // Schedules the status one second from now instead of using the calculated back-off.
        Date nextStatusTime = new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(1));
        scheduleGetStatus(nextStatusTime);
    }

    private void scheduleGetStatus(Date nextStatusTime) {
        // If the scheduler refuses the job, the failure is logged and nothing else retries it
        // here.
        if (nextStatusTime != null) {
            String nextStatusTimeStr = DatesUtils.toString(nextStatusTime);
            logger.debug("About to schedule status poll job on {}", nextStatusTimeStr);
            boolean added = StatusesScheduler.addStatusJob(nextStatusTime, getVlinkId());
            if (!added) {
                logger.error("Failed to schedule status poll job on {}", nextStatusTimeStr);
            }
        } else {
            // A null time with a scheduled date already in the past is logged as a warning,
            // because no poll is pending for this machine.
            Date nextScheduledStatusDate = vlinkStatusState.getNextScheduledStatusDate();
            if (nextScheduledStatusDate.before(new Date())) {
                logger.warn(" ******* NOTE: Didn't add status task for {} to machine. Next status time was on {}", activeRequestsManager.getAllActionsInProcess(), nextScheduledStatusDate);
            } else if (logger.isDebugEnabled()) {
                logger.debug("Didn't add status task for {} to machine. machine status is already scheduled. Next status time is {}", activeRequestsManager.getAllActionsInProcess(), nextScheduledStatusDate);
            }
        }
    }

    public List<RequestStateWrapper> getAllCommandsInProcess() {
        return activeRequestsManager.getAllCommandsInProcess();
    }

    // Returns only the action types in current queue order. It does not include active requests.
    public List<ActionTypeEnum> getAllQueuedCommands() {
        List<ActionTypeEnum> queuedCommands = new ArrayList<>();
        for (Command command : commands) {
            queuedCommands.add(command.getAction());
        }

        return queuedCommands;
    }

    private void clearEventLog() {
        // Resetting the event log index to 0 is also pushed to the endpoint server record.
        setEventLogIndexAndUpdateEndpointServer(0L);
    }

    public void failAndRemoveCommands(VlinkError vlinkError) {
        Command polledGetStatus = null;
        // Each pass fails the command at the head and removes it with poll, so the loop walks the
        // queue from the front. It stops at the first install or start command so that queued work
        // which would deploy the connector survives.
        synchronized (commands) {
        for (Command cmd : commands) {
            try (MdcHelper mdc = MdcHelper.get()) {
                mdc.setCommandContext(cmd);
                if (willCommandInstallVlink(cmd)) {
                    // Install/start commands, and every command queued after them, are kept in the queue.
                    if (logger.isDebugEnabled()) {
                        logger.debug("Not failing command (and all subsequent commands) which will deploy the connector");
                    }
                    break;
                }

                setCmdErrorByVlinkError(vlinkError, cmd);
                Command poll = commands.poll();
                // A periodic status is removed like the rest but put back after the loop, so
                // status polling continues. If several were removed, only the last one is put
                // back.
                if (poll.getAction().equals(ActionTypeEnum.GET_STATUS) && !poll.isCommandIssuedByUser()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Polled a periodic " + ActionTypeEnum.GET_STATUS.name() + " command on vm " + getVlinkId() + " - will add it later");
                    }
                    polledGetStatus = poll;
                }
            }
        }

        if (polledGetStatus != null) {
            commands.add(polledGetStatus);
            if (logger.isDebugEnabled())
                logger.debug("Added the polled " + ActionTypeEnum.GET_STATUS.name() + " command to vm " + getVlinkId());
        }
        }
    }

    protected boolean willCommandInstallVlink(Command cmd) {
        // Only START and INSTALL_VLINK count. Commands behind them in the queue are kept along
        // with them.
        return (cmd.getAction() == ActionTypeEnum.START || cmd.getAction() == ActionTypeEnum.INSTALL_VLINK);
    }

    private void setCmdErrorByVlinkError(VlinkError vlinkError, Command cmd) {
        VlinkError.Error error = VlinkError.Error.OTHER;
        AgentTaskItemFailureReason reason = AgentTaskItemFailureReason.OTHER;
        String message;

        // A null error still fails the command, with Error.OTHER, reason OTHER and a generic
        // message.
        if (vlinkError != null) {
            message = vlinkError.getExceptionMessage();
            error = vlinkError.getError();
            reason = vlinkError.getReason();
        } else {
            message = "unknown error encountered";
        }


        if (logger.isDebugEnabled()) {
            logger.debug("setting command as failed; error = {}; message = {}", error, message);
        }
        cmd.setResultStatus(ResultTypeEnum.Failed);
        cmd.setError(error);
        cmd.setErrorData(message, reason);

        // The progress callback is invoked immediately, so the requester learns of the failure
        // even though the command never ran.
        RequestStateBase.invokeProgressCallbackFor(cmd);
    }

    protected void markInstalledAgentsAsStopped() {
        if (getAgents() != null) {
            for (Agent agent : getAgents().values()) {
                AgentStateEnum st = agent.getStatus();
                // Agents in INIT or NOT_INSTALLED keep their status. Every other status, including
                // one that is already stopped, becomes STOPPED.
                if (!(st.equals(AgentStateEnum.INIT) || st.equals(AgentStateEnum.NOT_INSTALLED))) {
                    agent.setStatus(AgentStateEnum.STOPPED);
                }
            }
        }
    }

    // Version bounds for stale-status tracking: checkConnectorStaleState acts only on versions at
    // or above 2.2, or at or below the 0.1 development version.
    private final static VlinkVersion V_2_2 = new VlinkVersion("2.2");
    private final static VlinkVersion V_DEVELOP = new VlinkVersion("0.1");

    public void storeInitialStatus(VlinkStatus initialStatus) {
        // Feeds the status to the updater only. Unlike processIncomingStatus, it does not set the
        // installed or synched flags, reset errors or schedule the next status.
        endpointAndEventsStatusUpdater.processIncoming(initialStatus);
    }

    private void processIncomingStatusInternal(VlinkStatus connectorStatus) {
        // A status from the connector carries its own guid. Otherwise the current guid is used,
        // and a differing non-null guid means this record describes a machine known under another
        // guid.
        String vlinkGuidFromStatusFile = connectorStatus.isFromConnector() ?
                connectorStatus.getVlinkGuid() :
                getAllIds().getVlinkGuid();
        boolean shouldBeMerged = vlinkGuidFromStatusFile != null && !vlinkGuidFromStatusFile.equals(getAllIds().getVlinkGuid());
        try {
            // The order matters: installed and synched are set, and the error counter is reset,
            // before the status is applied, so the updater and the active-command update see a
            // live connector.
            setConnectorInstalled();
            serverStates.setStateIsSynchedWithConnector(true);

            vlinkStatusState.statusReceived();

            endpointAndEventsStatusUpdater.processIncoming(connectorStatus);
            activeRequestsManager.updateActiveCommands(connectorStatus);

            checkConnectorStaleState();
        } finally {
            // The finally block runs the merge and the next status poll even when applying the
            // status throws, so a bad status never stops polling.
            if (shouldBeMerged) {
                scheduleMergeWith(vlinkGuidFromStatusFile);
            }
            scheduleGetStatus();
        }

    }

    private void scheduleMergeWith(String vlinkGuidToMergeWith) {
        // The merge runs asynchronously with a 5000 ms argument, outside the synchronized status
        // processing.
        SpringBeanContainer.getInstance().getBean(EndpointMergeHelper.class).mergeAsync(this, vlinkGuidToMergeWith, 5000L);
    }

    private void checkConnectorStaleState() {
        VlinkVersion vlinkVersion = new VlinkVersion(getVlinkVersion());
        // For example, version "3.0" updates the stale flag and "0.1" does too, while "2.1" leaves
        // whatever stale flag was last set.
        if (vlinkVersion.compareTo(V_2_2) >= 0 || vlinkVersion.compareTo(V_DEVELOP) <= 0) {
            serverStates.setStaleVlink(endpointAndEventsStatusUpdater.isStaleStatus());
        }
    }

    public void setConnectorInstalled() {
        serverStates.setConnectorInstalled(true);
    }

    public void setSynchedWithconnector() {
        serverStates.setStateIsSynchedWithConnector(true);
    }

    public void suspendAllDriversButWebUntilConnectorStartsCommunication() {
        getDriverFactory().suspendAllDriversButWebUntilConnectorCreatesConnection();
    }

    public void addStatusCommand(Date timeSlot) {
        // The status state decides whether this scheduler slot is a skipped safety slot, a safety
        // slot that adds a status, or a regular slot.
        VlinkStatusState.ADD_COMMAND_RESULT addCommandResult = vlinkStatusState.statusCommandShouldBeAdded(timeSlot);

        if (VlinkStatusState.ADD_COMMAND_RESULT.SAFETY_SLOT_SKIPPED.equals(addCommandResult)) {
            if (logger.isDebugEnabled()) {
                logger.debug("{} : safety time slot: {}, not added as a status command", getAllIds().getServerId(), timeSlot);
            }
            return;
        }

        // The queue check runs only for safety slots, so a regular slot always adds a status. A
        // new safety slot (120 seconds ahead by default) is scheduled whenever a status was added
        // or no safety slot exists, so one is always pending.
        if (addStatusCommand(false, VlinkStatusState.ADD_COMMAND_RESULT.SAFETY_SLOT_ADD.equals(addCommandResult)) ||
                !vlinkStatusState.hasSafetyTimeSlots()) {
            Date nextStatusTime = new Date(System.currentTimeMillis() + SystemConfig.getInstance().getStatusSafetySlotDelayInSec(120L) * 1000L);
            vlinkStatusState.addSafetyTimeSlot(nextStatusTime);
            if (logger.isDebugEnabled()) {
                logger.debug("{} : scheduling next safety time slot, {}", getAllIds().getServerId(), nextStatusTime);
            }
            scheduleGetStatus(nextStatusTime);
        }
    }


    public boolean addStatusCommand(boolean commandIssuedByUser, boolean checkQueue) {
        // The discovery update is queued before the status, so that when both are present the
        // update comes earlier in the queue.
        addDiscoveryUpdateCommandIfNeeded();

        if (checkQueue) {
            if (isAlreadyInQueue(ActionTypeEnum.GET_STATUS)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("{}: A status command is already in queue, skipping ...", getAllIds().getServerId());
                }
                return false;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("{} : adding status command", getAllIds().getServerId());
        }
        Request statusRequest = createRequest(commandIssuedByUser, ActionTypeEnum.GET_STATUS);
        sendForExecution(statusRequest);
        return true;
    }

    private void addDiscoveryUpdateCommandIfNeeded() {
        if (shouldAddUpdateDiscoveryCommand()) {
            Request discoveryUpdate = createRequest(true, ActionTypeEnum.UPDATE_DISCOVERY);
            discoveryUpdate.setFileContent(SystemConfig.getInstance().getAgentsDiscoveryFileContent())
                    .setFileVersion(SystemConfig.getInstance().getAgentsDiscoveryFileVersion());
            sendForExecution(discoveryUpdate);
        }
    }

    boolean shouldAddUpdateDiscoveryCommand() {
        // All five conditions must hold: sync is enabled, the OS is not Solaris, AIX or Mac, the
        // connector is 3.6.2 or newer (or its version is unknown), the versions differ, and no
        // update is already queued or running.
        return SystemConfig.getInstance().shouldSyncDiscoveryScript() &&
                isOsSupported() &&
                isVersionSupported() &&
                !isSameDiscoveryFileVersion() &&
                !isAlreadyInQueue(ActionTypeEnum.UPDATE_DISCOVERY);
    }

    private boolean isOsSupported() {
        OsProperties osProperties = getOsProperties();
        // Missing OS properties count as supported, so the OS check does not block the update.
        if (osProperties != null) {
            OsFamily osFamily = osProperties.getOsFamily();
            return osFamily != OsFamily.SOLARIS && osFamily != OsFamily.AIX && osFamily != OsFamily.MAC;
        }
        return true;
    }

    private boolean isSameDiscoveryFileVersion() {
        String configuredVersion = SystemConfig.getInstance().getAgentsDiscoveryFileVersion();
        // An empty configured version counts as "same", so nothing is sent. A machine that has
        // never reported a version also counts as "same" when the configured content is exactly
        // "{}".
        if (!Strings.isNullOrEmpty(configuredVersion)) {
            String discoveryCurrentVersion = getDiscoveryFileVersion();
            return (Strings.isNullOrEmpty(discoveryCurrentVersion) && "{}".equals(SystemConfig.getInstance().getAgentsDiscoveryFileContent()))
                    || Objects.equals(configuredVersion, discoveryCurrentVersion);
        }
        return true;
    }

    private boolean isVersionSupported() {
        // An unknown connector version passes the check. Otherwise the version must compare at or
        // above 3.6.2, so "3.6.1" fails and "3.7" passes.
        if (Strings.isNullOrEmpty(getVlinkVersion())) {
            return true;
        }
        VlinkVersion currentVersion = new VlinkVersion(getVlinkVersion());
        VlinkVersion supportedVersion = new VlinkVersion("3.6.2");
        return currentVersion.compareTo(supportedVersion) >= 0;
    }

    private Request createRequest(boolean commandIssuedByUser, ActionTypeEnum action) {
        // Each request gets a fresh random UUID as its id, and the machine's vlink id as its
        // target.
        String uuid = UUID.randomUUID().toString();
        if (logger.isTraceEnabled()) {
            logger.trace("About to add a status command with id {} to machine with id {}", uuid, getVlinkId());
        }
        Request statusRequest = new Request(uuid, getVlinkId(), action);
        statusRequest.setCommandIssuedByUser(commandIssuedByUser);
        return statusRequest;
    }

    public boolean acquireCommandExecutionLock() {
        // Returns false without waiting if another thread holds the flag. The caller must call
        // releaseCommandExecutionLock only after a true result.
        return commandsExecutionInProgress.compareAndSet(false, true);
    }

    public void releaseCommandExecutionLock() {
        boolean wasLocked = commandsExecutionInProgress.getAndSet(false);
        if (!wasLocked) {
            logger.warn("Tried to release server command lock which was not locked");
        }

        // Recorded even when the flag was not held. isStatusMustBeRunNow uses this time to decide
        // when a status is overdue.
        commandLastProcessingTime = new Date();
    }


    public boolean hasStatusCommandsInQueue() {
        for (Command command : commands) {
            if (ActionTypeEnum.GET_STATUS.equals(command.getAction())) {
                return true;
            }
        }
        return false;
    }

    public Date getLastStatusDate() {
        return vlinkStatusState.getLastStatusDate();
    }

    public String getVirtualHostName() {
        // Returns null for machines without vSphere data. For vSphere machines it falls back to
        // the vCenter name when no host name is known.
        if (vsphereData == null) {
            return null;
        }
        String host = vsphereData.getVirtualHostName();
        if (null != host) {
            return host;
        }
        return vsphereData.getVcenterName();
    }

    public boolean hasNonStatusActiveRequests() {
        return activeRequestsManager.hasNonStatusActiveRequests();
    }

    public void onCredentialsChange() {
        // After a credentials change, the suspension and the error flag are cleared, the server
        // status is reset to UNKNOWN, and a status is queued unless one is already present, so the
        // new credentials are tested right away.
        clearSuspensionDueToCredentialsException();
        setBadCredentialsError(false);
        endpointServerUpdater.setStatus(getAllIds().getServerId(), EndpointServerStatus.UNKNOWN);
        addStatusCommand(false, true);
    }

    private String newDetectionDirectory = null;
    private Command currentUpdateCommand = null;

    public String getNewDetectionDirectory() {
        return newDetectionDirectory;
    }

    public Command getCurrentUpdateCommand() {
        return currentUpdateCommand;
    }

    // Set each time the command execution lock is released. It is one of the activity times that
    // delay a forced status.
    transient private volatile Date commandLastProcessingTime = null;
    /**
     * Holds the time that the last status request was ***added*** to machine queue.
     * It does not reflect the time the machine was ***polled*** for.
     */
    transient private volatile Date sentStatusRequestTime = null;

    public Date getLastCommandProcessingTime() {
        return commandLastProcessingTime;
    }

    /**
     * Returns the later of the scheduled status date and the time the last status request was added
     */
    public Date getNextScheduledStatusDate() {
        Date scheduleStatus = vlinkStatusState.getNextScheduledStatusDate();
        Date lastSentStatusRequestTime = sentStatusRequestTime;
        // A null on either side yields the other value.
        return DatesUtils.maxDateWithNulls(lastSentStatusRequestTime, scheduleStatus);
    }

    public void sendStatusToQueue(boolean commandIssuedByUser) {
        // Nothing is done while the machine id is already in the connector's machine queue, so
        // repeated triggers do not stack entries.
        if (machinesQueueContains(getVlinkId())) {
            if (logger.isTraceEnabled()) {
                logger.trace("Didn't add machine to queue since it is already in it");
            }
            return;
        }
        // Clearing the flag first makes the following insertion push the machine even for non-high
        // priorities.
        pendingActivation.set(false);
        // When a status is already queued, only the machine id is pushed, which avoids a second
        // status command.
        if (!hasStatusCommandsInQueue()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding a status command to machine queue - since there was no status in queue");
            }
            addStatusCommand(commandIssuedByUser, true);
        } else {
            insertMachineIdToQueue();
        }
    }

    private boolean machinesQueueContains(String vlinkId) {
        return ConnectorFactory.getConnector("CONNECTOR").isMachineInQueue(vlinkId);
    }

    private volatile String guestHostName;

    @Override
    public String getGuestHostName() {
        return guestHostName;
    }

    public void setGuestHostName(String guestHostName) {
        this.guestHostName = guestHostName;
    }

    @Override
    public VSphereMachineState getVSphereData() {
        return vsphereData;
    }

    @Override
    public AzureMachineState getAzureData() {
        return azureData;
    }

    @Override
    public void setChannelDirByOsFamily(String channelDir, OsFamily osFamily) {
        String validChannelDir = channelDir;

        // For example, if the separator for the family is '/', "a\b/c" becomes "a/b/c". An UNKNOWN
        // family or an empty directory is stored unchanged.
        if (!OsFamily.UNKNOWN.equals(osFamily) && !Strings.isNullOrEmpty(channelDir)) {
            char seperatorByOs = VlinkInstallerUtil.dirSeperatorByOsFamily(osFamily);
            validChannelDir = channelDir.replace('\\', seperatorByOs);
            validChannelDir = validChannelDir.replace('/', seperatorByOs);
        }
        setChannelDir(validChannelDir);
    }

    @Override
    public void setChannelDir(String channelDir) {
        this.channelDir = channelDir;
    }

    private volatile String channelDir;

    @Override
    public String getChannelDir() {
        return channelDir;
    }

    public String getAccessToken() {
        return getAllIds().getHttpAccessToken();
    }

    public void setAccessToken(String accessToken) {
        // The token is written only when it differs from the stored one.
        if (!getAllIds().checkEqualHttpAccessToken(accessToken)) {
            getAllIds().setHttpAccessToken(accessToken);
        }
    }

    protected EsMachine createEsMachine() {
        // Builds the machine identity from the VM uuid, the discovery source and the vlink id.
        EsMachineId id = new EsMachineId(getAllIds().getVmUuid(), getAllIds().getDiscoverySourceId(), getVlinkId());
        return new EsMachine(id);
    }

    public DriverFactory getDriverFactory() {
        if (driverFactory == null) {
            addDriverFactory(this);
        }
        return driverFactory;
    }

    /**
     * reinsert machine id back to queue at the specified time delay
     */
    public void reInsertToQueue(long delayTimeToInsertionInMillis, RequestState requestState) {
        try {
            // The state is stored before the delayed insertion so that it is already waiting when
            // the machine is next activated.
            commandActivation.store(requestState);
            // The delayed entry always uses the non-status priority, regardless of what is queued.
            int newPriority = CommandToPriorityMapper.getPriorityOfNonStatusCommand();
            IConnector connector = ConnectorFactory.getConnector("CONNECTOR");
            logger.debug("Reinsert machine to queue [delay: {} ms]", delayTimeToInsertionInMillis);
            connector.insertToQueue(getVlinkId(), delayTimeToInsertionInMillis, newPriority);
        } catch (RuntimeException e) {
            logger.error("failed to reinsert machine to queue ", e);
            // On failure the stored state is removed and the exception rethrown, so no state is
            // left parked with no queue entry that would ever resume it.
            commandActivation.removeStoredRequestState(requestState);
            throw e;
        }
    }

    public void startStatusRequestSequence() {
        // The flag is set only around this call. It affects only the duplicate-status path in
        // sendForExecutionUnderMdc while addStatusCommand runs, and it is skipped entirely when
        // the machine is already synched.
        startStatusRequestSequence = true;
        if (!isStateIsSynchedWithConnector())
            addStatusCommand(false, true);
        startStatusRequestSequence = false;
    }

    // Becomes true at the first enqueue of this run or at web registration. After that, active
    // commands are no longer force-failed on startup.
    private transient volatile boolean initializedAtThisRun = false;

    // Must be set through setEndpointServerUpdater before any error, success, credentials or
    // event-log call, because those calls use it without a null check. Only protocol publishing
    // tolerates null.
    private transient EndpointServerUpdaterFromRuntime endpointServerUpdater = null;

    // Synchronized so that concurrent first requests force-fail startup leftovers only once.
    private synchronized void failActiveCommandOnlyAtInitialization() {
        if (!initializedAtThisRun) {
            initializedAtThisRun = true;
            failAllActiveCommandsAtStartup();
        }
    }

    private void failAllActiveCommandsAtStartup() {
        // The force-fail on startup is on unless the configuration turns it off. Active commands
        // from before the restart are failed with FORCE_FAIL.
        if (!SystemConfig.getInstance().isFailActiveCommandOnStartupEnabled(true))
            return;

        VlinkError err = new VlinkError(new CommandFailedOnCoreServerRestartException(),
                VlinkError.Error.FORCE_FAIL);

        activeRequestsManager.forceFailAllCommands(err);
    }

    // Synchronized so that statuses for one machine are applied one at a time. The statistics
    // counter is raised even if processing later throws.
    public synchronized void processIncomingStatus(VlinkStatus data) {
        ExecutionStatistics.getInstance().incrementAccumulatedNumberOfProcessedStatusCommands();
        processIncomingStatusInternal(data);
    }

    public void setDriverFactory(DriverFactory driverFactory) {
        this.driverFactory = driverFactory;
    }

    public void setAndPublishProtocolInUse(String newProtocolInUse) {
        // Equal values, including both null, change nothing and publish nothing. A change is
        // published only when an updater is set.
        if (Objects.equals(newProtocolInUse, protocolInUse)) {
            return;
        }
        logger.info("Protocol in use changed from {} to {}", protocolInUse, newProtocolInUse);
        protocolInUse = newProtocolInUse;
        if (endpointServerUpdater != null) {
            endpointServerUpdater.setProtocolInUse(getAllIds().getServerId(), newProtocolInUse);
        }
    }

    public void initProtocolInUse(String protocolInUse) {
        // Accepted only while no protocol is set. A second call throws IllegalStateException,
        // although setVlinkNotDetectedOnServer clears the value and allows it again.
        if (this.protocolInUse != null) {
            throw new IllegalStateException("Only allowed to set protocol in use externally during startup (was: " + this.protocolInUse + ")");
        }
        this.protocolInUse = protocolInUse;
    }

    public String getProtocolInUse() {
        return protocolInUse;
    }

    public boolean isStateIsSynchedWithConnector() {
        return serverStates.isStateIsSynchedWithConnector();
    }

    public boolean isCommunicationUp() {
        return serverStates.isCommunicationUp();
    }

    private boolean isVlinkOnMachineForStatusTimeCalculation() {
        // A known connector version counts as a connector for scheduling even when the installed
        // flag is false.
        return serverStates.isConnectorInstalled() || !StringUtils.isEmpty(getVlinkVersion());
    }

    /**
     * resets the machine state when no connector is detected on it
     */
    public void setVlinkNotDetectedOnServer(VlinkError err) {
        // When the call returns false, only the empty endpoint record is published and the stored
        // data is kept. Otherwise the channel, agents, packages, version, event log, errors, guid
        // and token are all cleared.
        if (!serverStates.setConnectorInstalled(false)) {
            endpointAndEventsStatusUpdater.publishEmptyEndpointServerWithNoConnector();
            return;
        }
        setChannelDir(null);
        clearAllAgents();
        setPackages(null);
        setVlinkVersion("");

        clearEventLog();

        setLastStatusCollected(null);
        vlinkStatusState.clearErrors();

        // A fresh updater drops the last sequence number and current status, so the next connector
        // starts from a clean baseline.
        endpointAndEventsStatusUpdater = new StatusStateUpdater(this);

        setStatusVersion(-1L);

        CacheHelper.getInstance().getServerCacheMap().setVlinkGuid(this, null);
        getAllIds().setHttpAccessToken(null);

        // Queued commands are failed up to the first install or start command, so a pending
        // installation can still proceed on the now empty machine.
        failAndRemoveCommands(err);

        protocolInUse = null;
        endpointAndEventsStatusUpdater.publishEmptyEndpointServerWithNoConnector();
    }

    @Override
    public boolean isConnectorInstalledOnServer() {
        return serverStates.isConnectorInstalled();
    }

    public long getEventLogIndex() {
        return eventLogIndex;
    }

    public void setEventLogIndexWithoutUpdatingEndpointServer(Long eventLogIndex) {
        if (eventLogIndex == null) {
            // A null index is stored as 0.
            this.eventLogIndex = 0L;
        } else {
            this.eventLogIndex = eventLogIndex.longValue();
        }
    }

    public void setEventLogIndexAndUpdateEndpointServer(Long eventLogIndex) {
        // The endpoint record is updated before the local field.
        endpointServerUpdater.setEventLogIndex(getAllIds().getServerId(), eventLogIndex);
        setEventLogIndexWithoutUpdatingEndpointServer(eventLogIndex);
    }

    public void setBadCredentialsError(boolean set) {
        serverStates.setBadCredentialsErrorDetected(set);
    }

    public void markVmIsUp() {
        // A successful result clears communication, status-error and credential failures and
        // reports the connector as connected.
        setCommunicationUp();

        vlinkStatusState.clearErrors();
        setBadCredentialsError(false);
        endpointServerUpdater.setConnectorConnected(getAllIds().getServerId());
    }

    @Override
    public String toString() {
        if (getAllIds() == null) {
            return "NULL SERVER";
        }
        return getAllIds().toString();
    }

    @Override
    public void queuePatchingReadinessCommand(Long delay, String scriptName, String scriptBody, String scriptDigest, Long timeout) {
        // Skipped while a patching readiness command is already queued or running. The new command
        // is user-issued, so it is activated ahead of periodic work.
        if (!isAlreadyInQueue(ActionTypeEnum.PATCHING_READINESS)) {
            Request patchingReadiness = createRequest(true, ActionTypeEnum.PATCHING_READINESS);
            patchingReadiness.setReadinessScanDelay(delay)
                    .setFileName(scriptName)
                    .setFileContent(scriptBody)
                    .setFileVersion(scriptDigest)
                    .setParameter(Command.Parameters.TIMEOUT, timeout);
            sendForExecution(patchingReadiness);
        }
    }

    public void clearSuspensionDueToCredentialsException() {
        getDriverFactory().clearSuspensionDueToCredentialsException();
    }

    public void clearSuspensionDueToCToolsNotRunning() {
        getDriverFactory().clearSuspensionDueToToolsNotRunning();
    }

    public void clearSuspensionDueToLongPollConnectionUnavailableException() {
        getDriverFactory().clearSuspensionDueToLongPollConnectionUnavailableException();
        getDriverFactory().clearSuspensionDueToWaitingForConnectorToStartCommunication();

        // Nothing more happens unless a status has failed at least once.
        if (vlinkStatusState.getStatusCmdErrorCounter() < 1) {
            return;
        }

        long noStatusTimeout = SystemConfig.getInstance().getStatusOfInstalledVlinkTimeout(60L);
        Date now = new Date();
        // When the next scheduled status is further ahead of now, in milliseconds, than the
        // configured timeout value, the errors are cleared and a status is rescheduled with the
        // smaller error-free interval.
        if (getNextScheduledStatusDate().getTime() - now.getTime() > noStatusTimeout) {
            vlinkStatusState.clearErrors();
            scheduleGetStatus();
        }
    }

    private transient volatile VlinkWebCredentials temporaryWebCredentials = null;

    public VlinkWebCredentials getTemporaryWebCredentials() {
        return temporaryWebCredentials;
    }

    public void setTemporaryWebCredentials(VlinkWebCredentials temporaryWebCredentials) {
        this.temporaryWebCredentials = temporaryWebCredentials;
    }

    public void completeWebRegistration(String ip) {
        // Requires temporary credentials to have been set. Their token and self-created guid
        // become permanent, and the temporary copy is dropped.
        getAllIds().setHttpAccessToken(getTemporaryWebCredentials().getVlinkHttpAccessToken());
        String vlinkGuid = getTemporaryWebCredentials().getVlinkSelfCreatedGuid();
        CacheHelper.getInstance().getServerCacheMap().setVlinkGuid(this, vlinkGuid);
        temporaryWebCredentials = null;

        setConnectorInstalled();
        // Marked as initialized before the status sequence starts, so the status that follows does
        // not trigger the startup force-fail of active commands.
        initializedAtThisRun = true;
        startStatusRequestSequence();
        // The registration proceeds even when the IP is not one of the discovered IPs, and only a
        // warning is logged.
        if (!getIps().contains(ip) && logger.isWarnEnabled()) {
            logger.warn("WEB registration has completed on IP " + ip + " which was never retrieved from the discovery source.");
        }
    }

    public void clearCurrentWebCredentials() {
        // Drops the token and the cached guid. It does not reset the connector-installed flag.
        getAllIds().setHttpAccessToken(null);
        CacheHelper.getInstance().getServerCacheMap().setVlinkGuid(this, null);
    }

    public void assureCommandTimeoutIsDetected() {
        activeRequestsManager.assureCommandTimeoutIsDetected();
    }

    public void removeWebSuspension() {
        getDriverFactory().removeWebSuspension();
    }

    public void setInstallCommandAsSucceeded() {
        activeRequestsManager.setInstallCommandAsSucceeded();
    }

    public void setAzureData(AzureMachineState azureData) {
        this.azureData = azureData;
    }

    public void setVsphereData(VSphereMachineState vsphereData) {
        this.vsphereData = vsphereData;
    }

    public void setEndpointServerUpdater(EndpointServerUpdaterFromRuntime endpointServerUpdater) {
        this.endpointServerUpdater = endpointServerUpdater;
    }

    @Override
    public boolean isToolsRunning() {
        // True only for vSphere machines whose tools are reported as running.
        return vsphereData != null && vsphereData.isToolsRunning();
    }

    public void setLastStatusCollected(Date lastStatusCollected) {
        vlinkStatusState.setLastStatusCollected(lastStatusCollected);
    }

    //patching readiness test state
    private transient volatile String patchingReadinessDigest;
    // Set and read only through the accessors shown. Transient, so it is not kept when the object
    // is serialized.
    private transient volatile Long patchingReadinessLastTested;

    public String getPatchingReadinessDigest() {
        return patchingReadinessDigest;
    }

    public void setPatchingReadinessDigest(String patchingReadinessDigest) {
        this.patchingReadinessDigest = patchingReadinessDigest;
    }

    public Long getPatchingReadinessLastTested() {
        return patchingReadinessLastTested;
    }

    public void setPatchingReadinessLastTested(Long patchingReadinessLastTested) {
        this.patchingReadinessLastTested = patchingReadinessLastTested;
    }
}
