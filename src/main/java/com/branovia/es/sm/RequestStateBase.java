/*
 * Tracks one command sent to a server's connector as a request state object, and records its
 * outcome on the source Command. A request may start a single child request (status poll,
 * connector install or file fetch) that links back to it and reports to it when the child
 * finishes. Status reports enter through updateWithStatus, are matched against a clone of the
 * command, and are merged back by setRequestResult. Finishing, by success or permanent failure,
 * notifies the parent and then a progress callback that persists agent task items or endpoint file
 * tasks through Spring beans. The resources handle is shared along the chain and held only on the
 * root request, while three time limits measured from the command timestamp can force failure.
 */
package com.branovia.es.sm;

import com.google.common.base.Strings;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.discovery.backend.services.BackendDiscoveryService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.NewUserService;
import com.branovia.es.AgentTaskItemProgressCallback;
import com.branovia.es.FilesTaskProgressCallback;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.connector.VlinkError;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.constraints.ResourcesHandle;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.Agent;
import com.branovia.es.data.BaseServer;
import com.branovia.es.data.Command;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.DriverType;
import com.branovia.es.data.Request;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.data.VlinkCommand;
import com.branovia.es.exceptions.CommandFailedException;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.event.AsyncContext;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.utils.LocalizedMessageData;
import com.branovia.utils.Localizer;
import com.branovia.vlink.VlinkProtocol;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base for request states: subclasses supply the agent, command availability, delivery
 * handling and the pre/post processing steps. Permanent failure is held in its own flag, while
 * success is read from the source command's result status, so the two can be set independently.
 */
public abstract class RequestStateBase implements RequestState, Serializable {

    private static final long serialVersionUID = 3698389649496851151L;
    static final Logger logger = LoggerFactory.getLogger(RequestStateBase.class);

    private BaseServer vm;
    /**
     * Server state machine, used to schedule status polls, check whether the connector is
     * installed, and build child requests.
     */
    private BaseVlinkState vmState;
    /**
     * The command whose result status, error, error data and timestamp are the lasting record of
     * this request's outcome.
     */
    private Command sourceRequest;
    private RequestStateBase childRequest;
    private RequestStateBase parentRequest; // null for base request
    /**
     * Commands to send for this request; it can be null or empty, for example after
     * failOnVlinkNotInstalled clears it.
     */
    List<VlinkCommand> vlinkcmdList;
    /**
     * True only for a permanent failure; isFailed and isFinishedAction read this rather than the
     * result status.
     */
    protected boolean isRequestFailed;
    private boolean isTempPreventSetFail; // used by VLink exception handling.
    /**
     * Only when true does a missing entry in a status report count toward the not-in-list timeout;
     * setRequestTimeStamp turns it on.
     */
    private boolean commandTimeoutEnabled;
    private boolean delayed;
    /**
     * Transient, so it is not serialized; only the root request's value is used, because children
     * delegate to their parent.
     */
    private transient ResourcesHandle commandHandle = null;

    private VlinkCommandsTimingBase vlinkCommandsTimingBase = new VlinkCommandsTimingBase();

    /**
     * A null value means the driver was tried with no exception recorded; put replaces any earlier
     * entry for the same driver.
     */
    private Map<DriverType, Exception> triedDrivers = new HashMap<>();

    protected RequestStateBase() {
    }

    protected void initialize(BaseServer server, BaseVlinkState stateMachine,
                              Command request) {
        this.vm = server;
        vmState = stateMachine;
        sourceRequest = request;
    }

    @Override
    public boolean isCommandRelevantToExecute() {
        return true;
    }

    @Override
    public List<VlinkCommand> getVLinkCommandList() {
        // Warns on null or empty but still returns the field as is, so callers must handle null.
        if (CollectionUtils.isEmpty(vlinkcmdList)) {
            logger.warn("getVLinkCommandList - " + getActionNameAndParent() + ": returned null");
        }
        return vlinkcmdList;
    }

    @Override
    public Long getCreatedUserId(){
        return sourceRequest.getCreateUserId();
    }

    @Override
    public String getCreatedUserName(){
        return sourceRequest.getCreateUserName();
    }

    @Override
    public void addDriverWhichWasTried(DriverType driverType) {
        // Stores null for the driver, so calling this after addExceptionToDriver for the same
        // driver erases the recorded exception.
        triedDrivers.put(driverType, null);
    }

    @Override
    public void addExceptionToDriver(DriverType driverType, Exception exception) {
        triedDrivers.put(driverType, exception);
    }

    @Override
    public ActionTypeEnum getAction() {
        return getSourceRequest().getAction();
    }

    @Override
    public abstract Agent getAgent();

    @Override
    public RequestState.RequestTiming getTiming() {
        return vlinkCommandsTimingBase;
    }

    /**
     * Descends to the deepest unfinished child. For example, a parent whose GET_STATUS child has
     * not finished returns the child's wrapper; once that child succeeds or fails, the parent
     * wraps itself.
     */
    public RequestStateWrapper getRequestAction() {
        if (getChildRequest() != null) {
            if (!getChildRequest().isFinishedAction()) {
                return getChildRequest().getRequestAction();
            }
        }
        if (getParentRequest() != null) {
            logger.trace("Returning request action of " + getActionNameAndParent());
        }
        return new RequestStateWrapper(this);
    }

    @Override
    public String getActionNameAndParent() {
        // For a GET_STATUS child of an INSTALL_VLINK request this gives
        // "GET_STATUS(INSTALL_VLINK)".
        if (getParentRequest() != null) {
            return getActionName() + "(" + getParentRequest().getActionName() + ")";
        }
        return getActionName();
    }

    RequestStateBase getParentRequest() {
        return parentRequest;
    }

    /**
     * A temporary failure sets the status to Failed but leaves the permanent flag false, so it
     * does not count as finished.
     */
    boolean isFinishedAction() {
        return isSuccess() || isFailed();
    }

    /**
     * Implement this method to describe what has to done
     * once a commands was successfully sent.
     */
    abstract void onCommandDeliverySuccess(CommandResult cmdResult);

    /**
     * Implement this method to describe what has to done
     * once an async command delivery was successful (processing not necessarily)
     */
    protected void onCommandAsyncDeliverySuccess(CommandResult cmdResult) {
    }    

    boolean isMatchRequestWithStatus() {
        return true;
    }

    /**
     * Only connector-originated reports are used. With no entry for this request id, the abandon
     * timeout logic runs; otherwise the entries are matched against the command.
     */
    protected void updateWithStatus(VlinkStatus commandsStatus) {
        /* TODO: Support also CommandStatus originating from vlink */
        if (!commandsStatus.isFromConnector()) {
            return;
        }
        List<VlinkProtocol.CommandStatus> cmdStatusList = commandsStatus.getCommandStatusForOperationId(getRequestId());
        if (cmdStatusList.isEmpty()) {
            handleAbandonRequestsAndIsChange();
        } else {
            updateActiveCommandStatusAndChanged(commandsStatus);
        }
    }

    /**
     * Once the request has permanently failed, nothing more is processed. makeProcessCommand is
     * not invoked here, only the pre and post steps in that order.
     */
    void processCommand() {
        if (isFailed()) {
            return;
        }
        preprocessCommand();
        postprocessCommand();
    }

    /**
     * Only runs the precondition check, which a subclass may override to throw
     * CommandFailedException.
     */
    final public void processState() {
        validatePreconditionToExecute();
    }

    protected void validatePreconditionToExecute() throws CommandFailedException {
    }

    RequestState getVlinkActiveCommands() {
        return this;
    }

    abstract boolean isCommandAvailable();

    // Records the error on the request without marking it as permanently failed.
    void setTemporaryErrorOnRequest(VlinkError vlinkError) {
        // Allowed on the root only. Setting the flag around setFailed records the error and a
        // Failed status but keeps isRequestFailed false. The request is then not finished, so
        // neither the parent nor the progress callback is told.
        if (getParentRequest() != null) {
            throw new IllegalStateException("setTemporaryErrorOnRequest : can be called on parent only");
        }
        isTempPreventSetFail = true;
        setFailed(vlinkError);
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("command %s only temporary failed it wont remove from active queue",
                    getActionName()));
        }
        isTempPreventSetFail = false;
    }


    /**
     * Copies the child's command result onto this request only when the child has permanently
     * failed.
     */
    public void setRequestFailed(RequestStateBase request) {
        if (request.isFailed()) {
            setRequestResult(request.getSourceRequest());
        }
    }

    boolean isValidToSetFailAfterSuccess() {
        return false;
    }

    /**
     * A command already at Success is never moved to Failed; isValidToSetFailAfterSuccess only
     * chooses whether the refusal is logged at debug or warn level.
     */
    void setFailed() {
        /* Prevent a command from moving from success to failure. */
        if (ResultTypeEnum.Success.equals(getSourceRequest().getResultStatus())) {
            String msg = "Tried to mark succeeded command as failed - do nothing (leave it as succeeded)";
            if (isValidToSetFailAfterSuccess()) {
                logger.debug(msg);
            } else {
                logger.warn(msg);
            }
            return;
        }

        // The status always becomes Failed, but the permanent flag is set only outside
        // setTemporaryErrorOnRequest, and reporting happens only if that makes the request
        // finished.
        getSourceRequest().setResultStatus(ResultTypeEnum.Failed);
        if (!isTempPreventSetFail) {
            isRequestFailed = true;
        }
        if (isFinishedAction()) {
            reportRequestFinishedToParentAndToCallback();
        }
    }

    /**
     * Stores the message together with a reason derived from the error code, then the code itself,
     * before changing state.
     */
    void setFailed(VlinkError.Error err, String msg) {
        getSourceRequest().setErrorData(msg, VlinkError.covertErrorToReason(err));
        getSourceRequest().setError(err);
        setFailed();
    }

    /**
     * Merges another command's result into the source command: a failure copies error details and
     * fails this request, a success finishes it, and any other status is copied.
     */
    void setRequestResult(Command cmd) {
        appendMessageToDetails(cmd);
        // copy runnable script results (if exists)
        getSourceRequest().setRunnableResult(cmd.getRunnableResult());

        if (cmd.isFailed()) {
            getSourceRequest().setErrorDetails(cmd.getErrorDetails());
            setFailed(cmd.getError(), cmd.getErrorData());
            invokeProgressCallback();
        } else if (cmd.getResultStatus() == ResultTypeEnum.Success) {
            // Error data is copied only when non-empty, so a successful result with blank data
            // does not clear an existing message.
            if (!Strings.isNullOrEmpty(cmd.getErrorData())) {
                getSourceRequest().setErrorData(cmd.getErrorData());
            }
            {
                setRequestSuccess();
            }
        }
        else { // InProgress and other statuses
            // The callback fires only when the status actually changes, for example from null or
            // Failed to InProcess; an InProcess report repeated over an InProcess status does
            // nothing.
            ResultTypeEnum previousStatus = getSourceRequest().getResultStatus();
            boolean isStatusChanged = previousStatus == null || !previousStatus.equals(cmd.getResultStatus());
            if (isStatusChanged) {
                getSourceRequest().setResultStatus(cmd.getResultStatus());
                invokeProgressCallback();
            }
        }
    }

    private void invokeProgressCallback() {
        Command request = getSourceRequest();
        if(request == null){
            logger.error("Failed to find source request for updating: {}", this);
            return;
        }

        invokeProgressCallbackFor(request);
    }

    /**
     * The checks run in order. INVOKE_RUNNABLE commands take the runnable path whatever items are
     * attached. Otherwise an agent task item takes precedence over a files task. A Failed files
     * task is marked as failed, with its error data, before its callback runs.
     */
    public static void invokeProgressCallbackFor(Command command){
        AgentTaskItem agentTaskItem = command.getAgentTaskItem();
        EndpointFilesTask endpointFilesTask = command.getEndpointFilesTask();
        if(command.getAction() == ActionTypeEnum.INVOKE_RUNNABLE){
            invokeProgressCallbackFor(agentTaskItem, endpointFilesTask);
        }else if(agentTaskItem != null) {
            invokeProgressCallbackFor(agentTaskItem);
        } else if (endpointFilesTask !=null) {
            if(command.getResultStatus().equals(ResultTypeEnum.Failed)) {
                endpointFilesTask.setFailedToGetFile();
                endpointFilesTask.setFailureData(command.getErrorData());
            }
            invokeProgressCallbackFor(endpointFilesTask);
        }
    }

    @Override
    public void setDelayed(){
        this.delayed = true;
    }

    @Override
    public boolean isDelayed(){
        return this.delayed;
    }

    /**
     * The files callback bean is optional; without it the update is silently skipped.
     */
    private static void invokeProgressCallbackFor(EndpointFilesTask endpointFilesTask){
        FilesTaskProgressCallback filesTaskProgressCallback= getEndpointFilesTaskProgressCallback();
        if(filesTaskProgressCallback != null) {
            //Persisting endpoint tasks can be done without authentication/user context
            filesTaskProgressCallback.onFileTaskUpdated(endpointFilesTask);
        }
    }

    private static FilesTaskProgressCallback getEndpointFilesTaskProgressCallback(){
        SpringBeanContainer springContainer = SpringBeanContainer.getInstance();
        return springContainer.getFilesTaskProgressCallback();
    }

    /**
     * Without the callback bean the update is only logged, and the item is not persisted here.
     */
    private static void invokeProgressCallbackFor(AgentTaskItem agentTaskItem){
        // Updating agent task results is done from callback thread (with no user context) -> we save the results with a system user
        AgentTaskItemProgressCallback progressCallback= getAgentTaskItemProgressCallback();
        if(progressCallback != null) {
            AsyncContext asyncContext = SpringBeanContainer.getInstance().getBean(AsyncContext.class);
            asyncContext.runAsSystemUser(() -> {
                        progressCallback.onAgentTaskItemUpdated(agentTaskItem);
            });
        }else{
            logger.error("There is no AgentTaskItemProgressCallback bean - couldn't update about item with id {}", agentTaskItem.getId());
        }
    }

    private static AgentTaskItemProgressCallback getAgentTaskItemProgressCallback(){
        SpringBeanContainer springContainer = SpringBeanContainer.getInstance();
        return springContainer.getAgentTaskItemProgressCallback();
    }

    /**
     * Finds the user who created the activity for the item's task and reloads that user by
     * username. If a file was fetched, its contents are stored as discovery data for the item's
     * backend under that user's login. A storage failure marks the item FAILED with the exception
     * message. The item callback runs in every case.
     */
    private static void invokeProgressCallbackFor(final AgentTaskItem agentTaskItem, final EndpointFilesTask endpointFilesTask){
        AppUser user;
        user = getBean(ActivityService.class).getActivityByTaskId(agentTaskItem.getTask().getId()).getCreateUser();
        user = (AppUser) getBean(NewUserService.class).loadUserByUsername(user.getUsername());
        if(endpointFilesTask.getFileGotFromVlink() != null) {
            getBean(UserLoginTemplate.class).invokeSecured( () -> {
                // try-with-resources closes the file stream even when the discovery update throws.
                try (InputStream discoveryData = new FileInputStream(endpointFilesTask.getFileGotFromVlink())) {
                    getBean(BackendDiscoveryService.class).updateDiscoveryData(agentTaskItem.getBackendId(), discoveryData);
                } catch (Exception ex) {
                    logger.error("Failed to store discovery result", ex);
                    agentTaskItem.setStatus(AgentTaskItemStatus.FAILED);
                    agentTaskItem.setErrorData("Internal server error: " + ex.getMessage());
                }
                return null;
            }, user);
        }
        invokeProgressCallbackFor(agentTaskItem);
    }

    private static <T> T getBean(Class<T> beanClass) {
        SpringBeanContainer springContainer = SpringBeanContainer.getInstance();
        return springContainer.getBean(beanClass);
    }

    /**
     * Hook called first in setRequestResult; the default does nothing.
     */
    protected void appendMessageToDetails(Command cmd) {

    }

    /**
     * After the status is set to Success, isSuccess holds, so the request normally counts as
     * finished and reports.
     */
    protected void setRequestSuccess() {
        getSourceRequest().setResultStatus(ResultTypeEnum.Success);
        if (isFinishedAction()) {
            reportRequestFinishedToParentAndToCallback();
        } else {
            logger.warn("For some odd reason this request is not finished!!!");
        }
    }

    /**
     * The parent is notified before this request's own progress callback runs.
     */
    protected void reportRequestFinishedToParentAndToCallback() {
        if (getParentRequest() != null) {
            getParentRequest().onChildFinishAction();
        }
        invokeProgressCallback();
    }

    /**
     * Only a failed child changes the parent, by copying its failure; a successful child leaves
     * the parent's state untouched.
     */
    protected void onChildFinishAction() {
        if (getChildRequest().isFailed()) {
            logger.debug("{} - child report failure to parent", getActionNameAndParent());
            setRequestFailed(getChildRequest());
        }
    }

    protected void handleCommandError(VlinkError vlinkError) {
        setFailed(vlinkError);
    }

    /**
     * Builds a GET_STATUS command whose id is a random UUID plus "-CMD", then creates the child
     * through the factory on the same server state. Both links are set, replacing any earlier
     * child. Unlike the install child, no creator user id is copied.
     */
    protected RequestStateBase createChildStatusState() {
        Command cmd = new Command(UUID.randomUUID().toString() + "-CMD", null, ActionTypeEnum.GET_STATUS, vmState.getVlinkId());
        logger.debug("inject vm {} Init GetStatus ", getServerId());
        RequestStateBase child = RequestStateFactory.create(getVmState(), cmd);
        setChildRequest(child);
        child.setParentRequest(this);
        return child;
    }

    protected RequestStateBase createChildInstallVlinkState() {
        // The creator user id is copied so the install is attributed to the same user as this
        // request.
        Command cmd = new Command(UUID.randomUUID().toString() + "-CMD", null, ActionTypeEnum.INSTALL_VLINK, vmState.getVlinkId());
        cmd.setCreateUserId(getCreatedUserId());
        logger.debug("inject Install-vlink command ");
        RequestStateBase child = RequestStateFactory.create(getVmState(), cmd);
        setChildRequest(child);
        child.setParentRequest(this);
        return child;
    }

    protected RequestStateBase createChildGetFileState(String fileName) {
        // Uses the key of this request's endpoint files task, so the source command must carry
        // one.
        EndpointFilesTask task = new EndpointFilesTask(getSourceRequest().getEndpointFilesTask().getKey());
        task.setFileNameToGetFromVLink(fileName);
        Command cmd = new Request(task);
        logger.debug("inject Get File ");
        RequestStateBase child = RequestStateFactory.create(getVmState(), cmd);
        setChildRequest(child);
        child.setParentRequest(this);
        return child;
    }

    protected abstract void preprocessCommand();

    protected abstract void makeProcessCommand();

    protected abstract void postprocessCommand();

    @Override
    public String getRequestId() {
        return getSourceRequest().getId();
    }

    /**
     * Only a Success delivery is handled. It stamps the time, enables the not-in-list timeout, and
     * schedules a status poll that will later report this command's progress.
     */
    protected void asyncCommandRegularHandle(CommandResult cmdResult) {
        if (cmdResult.getResult() != ResultTypeEnum.Success) {
            logger.error("!!!!!!!!!!!!!!!!!!!!!!!!!!! No can Do - should not be here !!!!!!!!!!!!!!");
            logCommandProgressResult(cmdResult);
            return;
        }
        setRequestTimeStamp();
        addNewStatusRequest();
        callSuccesRegularLog(cmdResult);
        logCommandProgressResult(cmdResult);
    }

    private void addNewStatusRequest() {
        vmState.scheduleGetStatus();
    }

    /**
     * This timestamp is the start point for the not-in-list, in-process and assured timeout
     * checks.
     */
    private void setRequestTimeStamp() {
        long curMilis = System.currentTimeMillis();
        getSourceRequest().setTimeStamp(curMilis);
        setCommandTimeoutEnabled(true);
    }

    protected void logCommandProgressResult(CommandResult cmdResult) {
        logger.debug("commandProgress cmd {} {}", new Object[]{getActionNameAndParent(), cmdResult.getResult()});
    }

    private void callSuccesRegularLog(CommandResult cmdResult) {
        logger.info(String.format("callSuccesLog::cmd %s %s", getActionNameAndParent(), cmdResult.getResult()));
    }

    /**
     * With a result and an agent this gives, for example, "[vm: V][cmdid: C][agent: A][result:
     * Success]"; the parts for a missing agent or result are left out.
     */
    protected String getCommandRegParams(CommandResult cmdResult) {
        String cmdResultLog = "";
        if (cmdResult != null) {
            cmdResultLog = "[result: " + cmdResult.getResult() + "]";
        }
        String agentLog = "";
        if (getAgent() != null) {
            agentLog = "[agent: " + requestAgentName() + "]";
        }
        return String.format("[vm: %s][cmdid: %s]%s%s", getServerId(), getRequestId(), agentLog, cmdResultLog);
    }

    protected String getCommandRegParams() {
        return getCommandRegParams(null);
    }

    protected String getActionName() {
        return getAction().name();
    }

    protected String requestAgentName() {
        return getAgent().getName();
    }

    protected void updateActiveCommandStatusAndChanged(VlinkStatus commandsStatus) {
        List<VlinkProtocol.CommandStatus> cmdStatusList = commandsStatus.getCommandStatusForOperationId(getRequestId());
        // The matcher works on a clone, so the source command changes only through the merge in
        // onCommandStatusUpdate.
        Command cloned = getSourceRequest().cloneMe();
        logger.debug("Creating a new MatchRequestToCommandStatus with server {}, request: {} and agent {}", getBaseServer().getVlinkId(), cloned.getAction(), (getAgent() != null ? getAgent().toString() : "no Agent"));
        MatchRequestToCommandStatus activityMatcher = new MatchRequestToCommandStatus(getBaseServer(), cloned, getAgent());
        for (VlinkProtocol.CommandStatus cmdStatus : cmdStatusList) {
            activityMatcher.handleCommandState(commandsStatus, cmdStatus);
            // If status of command failed on one cmdStatus we do not want to use other cmdStatus's for the check.
            if (cloned.getResultStatus() == ResultTypeEnum.Failed) break;
        }
        // Merges the matched clone; subclasses can override the success branch separately.
        onCommandStatusUpdate(commandsStatus, cloned);
    }

    protected void onCommandStatusUpdate(VlinkStatus commandsStatus, Command cloned) {
        if (cloned.isSuccess()) {
            onCommandStatusSuccess(commandsStatus, cloned);
        } else {
            setRequestResult(cloned);
        }
    }

    protected void onCommandStatusSuccess(VlinkStatus commandsStatus, Command cloned) {
        setRequestResult(cloned);
    }

    /**
     * Counts only once timeouts are enabled. If the command is still missing after the configured
     * interval (default 300 seconds), it fails with TIME_OUT. For example, a timestamp 400 seconds
     * old fails, while one 100 seconds old is set back to InProcess.
     */
    protected void handleAbandonRequestsAndIsChange() {
        if (!isCommandTimeoutEnabled()) {
            return;
        }

        if (isNotInCommandListTooLong(getSourceRequest().getTimeStamp())) {
            logger.debug("TEST - @@@@@  command not found timeout");
            setFailed(VlinkError.Error.TIME_OUT,
                    Localizer.getMessage("command_not_returned_in_status",
                            "Task progress could not be tracked. For more information please check " +
                                    "connector troubleshooting article\n https://support.example/hc/en-us/articles/360056663812-General-Connector-Troubleshooting"));

            logger.error(getCommandRegParams() + String.format("handleAbandonRequests::command is not in status. TimeOut cmd %s ", getActionNameAndParent()));
        } else {
            logger.info(getCommandRegParams() + String.format("handleAbandonRequests::command is not in status. cmd %s ", getActionNameAndParent()));
            setInProgress();
        }
    }

    /**
     * Invokes the callback every time, unlike the change check in setRequestResult.
     */
    protected void setInProgress() {
        getSourceRequest().setResultStatus(ResultTypeEnum.InProcess);
        invokeProgressCallback();
    }

    protected String getServerId() {
        return getBaseServer().getVlinkId();
    }

    protected boolean isNotInCommandListTooLong(long timeStamp) {
        // Integer division truncates to whole seconds, so with the default of 300, 300.9 seconds
        // gives 300 and is not too long, while 301 seconds is.
        return ((System.currentTimeMillis() - timeStamp) / 1000) > SystemConfig.getInstance().getMaxNotInCommandListInterval(5 * 60); // 5 min in secs
    }

    protected void logNewVlinkCommands() {
        String msg = "preprocessCommand:  command - {} size: {}";
        int cmdListSize = null != vlinkcmdList ? vlinkcmdList.size() : 0;
        Object[] arr = new Object[]{getActionNameAndParent(), cmdListSize};
        // Status polls are frequent, so they are logged only at trace level.
        if (getAction() == ActionTypeEnum.GET_STATUS) {
            logger.trace(msg, arr);
        } else {
            logger.debug(msg, arr);
            if (vlinkcmdList != null) {
                for (VlinkCommand cmd : vlinkcmdList) {
                    logger.debug("getCommand agent {} cmd {}", new Object[]{cmd.getAgent() == null ? "no agent " : cmd.getAgent().getName(), cmd.getVlinkAction().name()});
                }
            }
        }
    }

    /**
     * A null error becomes OTHER with a generic message rather than skipping the failure.
     */
    protected void setFailed(VlinkError vlinkError) {
        VlinkError.Error error = VlinkError.Error.OTHER;
        String message = "unknown error encountered";
        if (vlinkError != null) {
            message = vlinkError.getExceptionMessage();
            error = vlinkError.getError();
        }
        logger.debug("{} command - failed", getActionNameAndParent());
        setFailed(error, message);
    }

    /**
     * The default limit is 6 hours (21600 s); uninstall commands use their own setting, defaulting
     * to 80 minutes (4800 s). For example, an uninstall stamped 5000 seconds ago is too long, but
     * another action with the same stamp is not.
     */
    protected static boolean isInProcessTooLong(long timeStamp, Command sourceRequest) {
        long elapsedTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - timeStamp);
        long timeoutInSeconds = SystemConfig.getInstance().getMaxInProcessInterval(TimeUnit.HOURS.toSeconds(6L));
        if (ActionTypeEnum.UNINSTALL_VLINK.equals(sourceRequest.getAction())) {
            timeoutInSeconds = SystemConfig.getInstance().getUninstallVlinkCommandTimeoutIntervalSeconds(TimeUnit.MINUTES.toSeconds(80L));
        }
        boolean isCommandInProcessTooLong = elapsedTimeInSeconds > timeoutInSeconds;
        if (isCommandInProcessTooLong) {
            logger.warn("Command is in process too long (more than {} secs); Command timestamp is {} (Date is {})", timeoutInSeconds, timeStamp, new Date(timeStamp));
        }
        return isCommandInProcessTooLong;
    }

    /**
     * Returns true after failing the request with NO_CHANNEL and clearing the command list, so
     * nothing is sent; callers should stop processing.
     */
    protected boolean failOnVlinkNotInstalled() {
        if (getVmState().isConnectorInstalledOnServer()) {
            return false;
        }
        setFailed(VlinkError.Error.NO_CHANNEL,
                Localizer.getMessage("command_connector_is_missing",
                        "Connector do not exist on machine"));
        logger.error(getCommandRegParams() + String.format("cannot execute command %s , vlink not installed.", getActionName()));
        vlinkcmdList = null;
        logger.debug("TEST - @@@@@ {} ", "failOnVlinkNotInstalled: vlink not installed fail command");
        return true;

    }

    protected BaseVlinkState getVmState() {
        return vmState;
    }

    protected Command getSourceRequest() {
        return sourceRequest;
    }

    @Override
    public BaseServer getBaseServer() {
        return vm;
    }

    protected RequestStateBase getChildRequest() {
        return childRequest;
    }

    protected void setChildRequest(RequestStateBase childRequest) {
        this.childRequest = childRequest;
    }

    protected void setParentRequest(RequestStateBase parentRequest) {
        this.parentRequest = parentRequest;
    }

    /**
     * Reflects permanent failure only; a temporary failure still returns false.
     */
    public boolean isFailed() {
        return isRequestFailed;
    }

    protected boolean isSuccess() {
        return ResultTypeEnum.Success.equals(getSourceRequest().getResultStatus());
    }

    public final void forceFail() {
        forceFail(VlinkError.Error.OTHER, "the commands was ordered to fail");
    }

    /**
     * Returns at once if already failed. Unlike setFailed it does not spare a Success status, and
     * it always reports to the parent and callback. An existing error code and non-blank error
     * data are kept, and the given values fill only what is missing.
     */
    public final void forceFail(VlinkError.Error error, String msg) {
        if (isRequestFailed) {
            return;
        }
        isRequestFailed = true;
        getSourceRequest().setResultStatus(ResultTypeEnum.Failed);
        if (getSourceRequest().getError() == null) {
            getSourceRequest().setError(error);
        }

        if (StringUtils.isBlank(getSourceRequest().getErrorData())) {
            getSourceRequest().setErrorData(msg);
        }
        reportRequestFinishedToParentAndToCallback();
    }

    public boolean isCommandTimeoutEnabled() {
        return commandTimeoutEnabled;
    }

    public void setCommandTimeoutEnabled(boolean commandTimeoutEnabled) {
        this.commandTimeoutEnabled = commandTimeoutEnabled;
    }

    @Override
    public ResourcesHandle getCommandHandle() {
        // The handle lives on the root, so each child walks up the parent chain for both reads and
        // writes.
        if (getParentRequest() != null) {
            return getParentRequest().getCommandHandle();
        }

        return commandHandle;
    }

    @Override
    public void setCommandHandle(ResourcesHandle commandHandle) {
        if (getParentRequest() != null) {
            getParentRequest().setCommandHandle(commandHandle);
        } else {
            this.commandHandle = commandHandle;
        }
    }

    @Override
    public boolean isUserGeneratedCommandAndFirstExecution() {
        // Delegates directly, so the result is the same as isUserGeneratedCommand.
        return isUserGeneratedCommand();
    }

    @Override
    public boolean isUserGeneratedCommand(){
        // Every action other than GET_STATUS counts as user generated; GET_STATUS counts only when
        // the command is marked as issued by a user.
        return !ActionTypeEnum.GET_STATUS.equals(this.getAction())  || getSourceRequest().isCommandIssuedByUser();
    }

    @Override
    public Map<DriverType, Exception> getAllTriedDrivers() {
        // Returns the live map, so callers see and can change the request's own entries.
        return this.triedDrivers;
    }

    public boolean isHeavyLoadOnMachine() {
        return false;
    }

    /**
     * Releases protocol constraints first, host concurrency only when a virtual host name is set,
     * and then heavy-operation constraints. releaseAll sweeps the rest, and any count above zero
     * is logged. The handle is then cleared on the root.
     */
    public void releaseHandle() {
        ResourcesHandle handle = getCommandHandle();
        if (handle == null) {
            logger.debug("Couldn't find constraint handle for request {}", getActionNameAndParent());
            return;
        }

        handle.releaseByTypePrefix("constraint.protocol.");
        if(getVmState().getVirtualHostName() != null) {
            handle.releaseByTypePrefix("constraint.host.concurrent");
        }
        handle.releaseByTypePrefix("constraint.heavy-operations.concurrent");

        int numRemaining = handle.releaseAll();
        if (numRemaining > 0) {
            logger.error("{} unreleased resources found and released.", numRemaining);
        }
        setCommandHandle(null);
    }

    public void checkForAssuredTimeout() {
        long timeStamp = getSourceRequest().getTimeStamp();
        // The default of 12 hours is 720 minutes, that is 43,200,000 ms after the command
        // timestamp.
        long timeoutMinites = SystemConfig.getInstance().getCommandAssuredTimeoutInMinutes(TimeUnit.HOURS.toMinutes(12L));
        long currentTimeMili = System.currentTimeMillis();

        boolean isTimeout = currentTimeMili - timeStamp > TimeUnit.MINUTES.toMillis(timeoutMinites);

        if (!isTimeout) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Operation timed out and will be marked as failed." +
                      " command timestamp: {}, system timeout: {} minutes, current time: {}",
                      new Date(timeStamp).toString(), timeoutMinites, currentTimeMili, new Date(currentTimeMili));
        }

        // Uses forceFail, so an assured timeout fails the request even if its status shows
        // Success.
        forceFail(VlinkError.Error.TIME_OUT,
                new LocalizedMessageData("command_assured_timeout_reached", "Task reached timeout.").getMessage());
    }
}
