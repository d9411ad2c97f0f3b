/*
 * Command carries one request sent to an agent over the vlink channel, and it can be backed by an
 * AgentTaskItem, by an EndpointFilesTask, or by neither. When a task item is attached, the agent,
 * action, user, result status, error data and vlink id are read from it instead of from this
 * object's own fields, and status and error setters write through to it. An endpoint files task
 * likewise decides the agent, the action and the file names. getScriptToRun builds script content
 * on demand from Spring beans and moves oversized parts into the payload map as lazy suppliers,
 * while equality and hashing depend only on the protobuf CommandId.
 */
package com.branovia.es.data;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.DataFile;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.utils.AutomationTaskActivityUtil;
import com.branovia.es.AgentTaskItemProgressCallback;
import com.branovia.es.connector.VlinkError;
import com.branovia.es.data.migration.BranoviaServerIdentityManager;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.management.entities.OrchestrationScript;
import com.branovia.management.entities.VerificationScript;
import com.branovia.model.Activity;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.EndpointFilesTaskAction;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemFailureReason;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.os.OsName;
import com.branovia.packaging.Packaging;
import com.branovia.service.OrchestrationTaskService;
import com.branovia.service.VLinkExitResultExitCodeConverter;
import com.branovia.vlink.ChannelCommon;
import com.branovia.vlink.VlinkProtocol;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Command implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(Command.class);
    /**
     * 62 * 1024 * 1024 = 65,011,712 bytes, which still fits in int arithmetic before widening to
     * long. Script, internal script or data file content larger than this goes into the payload
     * map as a supplier, and the inline copy is left as an empty array.
     */
    private static final long MAX_CONTENT_SIZE_INLINE = 62 * 1024 * 1024; //62 MB
    //agent task item holds program state
    private AgentTaskItem agentTaskItem;    
    /**
     * Set at construction, and copyFrom carries it over, so a clone keeps the original creation
     * time rather than its own.
     */
    long timeStamp;
    
    private Agent agent;
    private ActionTypeEnum action;
    private ChannelCommon.CommandId id;
    private VlinkError.Error error;
    private ResultTypeEnum resultStatus;
    private String errorData;
    private String errorDetails;
    private String vlinkId;
    private boolean commandIssuedByUser = true;
    private Packaging.PackageMeta packageMeta;
    private EndpointFilesTask endpointFilesTask;
    private Long createUserId;
    /**
     * Keyed by Parameters ordinal, and created lazily by getParamMap. Reordering the enum
     * constants changes which key each value is stored under.
     */
    private Map<Integer, Object> parameters;
    private ScriptToRun scriptToRun;
    private VlinkProtocol.RunnableResult runnableResult;
    
    /**
     * Maps a content name to a supplier of its bytes. getScriptToRun fills it only when some
     * content exceeds MAX_CONTENT_SIZE_INLINE, and the inline entry under the same name is then
     * empty.
     */
    private Map<String, Supplier<byte[]>> payload;

    public Command() {
        timeStamp = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "Command [id=" + id + ", agent=" + agent + ", action=" + action
                + ", resultStatus=" + resultStatus + "]";
    }

    /**
     * The string id is wrapped by toProtobufId, which also stamps the local server identifier and
     * a 1-of-1 command index.
     */
    public Command(String id, Agent agent, ActionTypeEnum action, String vlinkId) {
        timeStamp = System.currentTimeMillis();
        this.id = toProtobufId(id);
        this.agent = agent;
        this.action = action;
        this.vlinkId = vlinkId;
    }    
    
    public Command(String id, AgentTaskItem taskItem) {
        timeStamp = System.currentTimeMillis();
        this.id = toProtobufId(id);
        this.agentTaskItem = taskItem;
    }
    
    public Command(String id, EndpointFilesTask endpointFilesTask) {
        timeStamp = System.currentTimeMillis();
        this.id = toProtobufId(id);
        this.endpointFilesTask = endpointFilesTask;
    }    

    public Map<String, Supplier<byte[]>> getPayload() {
        return payload;
    }
    
    public Command setPayload(Map<String, Supplier<byte[]>> payload) {
        this.payload = payload;
        return this;
    }   

    /**
     * Precedence is task item, then endpoint files task, then the field. If a task item is present
     * but yields null, the field is not consulted at all.
     */
    public Agent getAgent() {
        if ( agentTaskItem != null ) {
            return getAgentFromTaskItem();
        }

        if ( endpointFilesTask != null ) {
            return getAgentFromEndpointFilesTask();
        }

        return this.agent;
    }

    private Agent getAgentFromEndpointFilesTask() {
        // Yields null when the key has no agent, and in that case the agent field is not used as a
        // fallback either.
        com.branovia.core.agents.entities.Agent agentIfExists = endpointFilesTask.getKey().getAgentIfExists();
        if ( agentIfExists != null){
            return new Agent(agentIfExists.getName(), agentIfExists.getVersion());
        }
        return null;
    }

    /**
     * Returns null when the task item has no agent or the agent has no name, while a null version
     * is passed through as is.
     */
    private Agent getAgentFromTaskItem() {
        com.branovia.core.agents.entities.Agent taskItemAgent = this.agentTaskItem.getAgent();
        if ( taskItemAgent == null ){
            return null;
        }
        String name = taskItemAgent.getName();
        String version = taskItemAgent.getVersion();

        if ( name == null ) {
            return null;
        }

        return new Agent(name, version);
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    /**
     * The endpoint files task is used only when its own action is non-null; otherwise the action
     * field is returned.
     */
    public ActionTypeEnum getAction() {
        if ( agentTaskItem != null ) {
            return getActionFromTaskItem();
        } else if ( endpointFilesTask != null && endpointFilesTask.getAction() != null) {
            return getActionFromEndpointFilesTask();
        }
        return action;
    }
    
    /**
     * With a task item, the id comes from task, then activity, then creating user, and a null
     * anywhere on that chain gives null even if createUserId was set.
     */
    public Long getCreateUserId() {
        if ( agentTaskItem != null ) {
            AppUser user = getUserByAgentTaskItem();
            if (user != null) {
                return user.getId();
            }
            return null;
        }
        
        return createUserId;
    }    
    
    /**
     * The user name is only available through a task item; without one this is always null.
     */
    public String getCreateUserName() {
        if ( agentTaskItem != null ) {
            AppUser user = getUserByAgentTaskItem();
            if (user != null) {
                return user.getUsername();
            }
        }
        return null;
    }
    
    private AppUser getUserByAgentTaskItem() {
        AgentTask task = agentTaskItem.getTask();
        if (task != null) {
            Activity activity = task.getActivity();
            if (activity != null) {
                return activity.getCreateUser();
            }
        }
        return null;
    }    
    
    public void setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
    }

    /**
     * A pending download overrides the task's action. For example, a LIST_FILES task with a file
     * name set and no file received yet maps to GET_FILE, and once setFileGotFromVlink stores a
     * file the same task maps to FILES_LIST. Actions not listed in the switch throw
     * UnsupportedOperationException.
     */
    private ActionTypeEnum getActionFromEndpointFilesTask() {
        if (endpointFilesTask.getFileNameToGetFromVLink() != null &&
                endpointFilesTask.getFileGotFromVlink() == null) {
            return ActionTypeEnum.GET_FILE;
        }
        EndpointFilesTaskAction origAction = this.endpointFilesTask.getAction();
        switch (origAction) {
            case GET_FILE_CONTENT:
                return this.endpointFilesTask.isCleaningUp() ? ActionTypeEnum.DELETE_FILE : ActionTypeEnum.FILE_CONTENT;
            case LIST_FILES:
                return ActionTypeEnum.FILES_LIST;
            case CONNECTOR_DATA_FILE:
                return ActionTypeEnum.CONNECTOR_DATA_PACKAGE;
            case GET_VAGENT_PACKAGE:
                return ActionTypeEnum.GET_VAGENT_PACKAGE;
            case GET_VAGENT_CONFIG:
                return ActionTypeEnum.GET_VAGENT_CONFIG;
            case COLLECT_ENDPOINT_DATA:
                return ActionTypeEnum.COLLECT_ENDPOINT_DATA;
        }
        throw new UnsupportedOperationException("Task of type " + origAction.name() + " not supported yet.");

    }

    /**
     * The task item must have a task. RUN_SCRIPT, REGISTER, DEREGISTER and SET_GROUPS all collapse
     * to RUN_SCRIPT, and any action without a case throws UnsupportedOperationException.
     */
    private ActionTypeEnum getActionFromTaskItem() {
        AgentTaskAction origTask = this.agentTaskItem.getTask().getAction();
        switch (origTask) {
            case INSTALL_VLINK:
                return ActionTypeEnum.INSTALL_VLINK;
            case REMOVE_VLINK:
                return ActionTypeEnum.UNINSTALL_VLINK;
            case UPGRADE_LOADER:
                return ActionTypeEnum.UPGRADE_VLINK_LOADER;
            case UPGRADE_VLINK:
                return ActionTypeEnum.UPGRADE_VLINK;
            case RECONFIGURE_VLINK:
                return ActionTypeEnum.RECONFIGURE_VLINK;
            case STOP:
                return ActionTypeEnum.STOP;
            case REMOVE:
                return ActionTypeEnum.UN_VIRTUALIZE;
            case MARK_FOR_REMOVAL:
                return ActionTypeEnum.UN_VIRTUALIZE_KEEP_PACKAGE;
            case START:
                return ActionTypeEnum.START;
            case UPDATE_STATE:
                return ActionTypeEnum.GET_STATUS;
            case RUN_SCRIPT:
            case REGISTER:
            case DEREGISTER:
            case SET_GROUPS:
                return ActionTypeEnum.RUN_SCRIPT;
            case RUN_AUTOMATION_TASK:
                return ActionTypeEnum.RUN_SCRIPT_TO_FILE;
            case NOTIFY_REBOOT:
                return ActionTypeEnum.NOTIFY_REBOOT;
            case PRE_PATCHING_NOTIFICATION:
                return ActionTypeEnum.PRE_PATCHING_NOTIFICATION;
            case INVOKE_RUNNABLE:
                return ActionTypeEnum.INVOKE_RUNNABLE;
            case RESTART:
                return ActionTypeEnum.RESTART_SERVICE;
            case TAKEOVER:
                return ActionTypeEnum.TAKEOVER_VAGENT;
            case UPDATE_VAGENT_CONFIG_ID:
                return ActionTypeEnum.UPDATE_VAGENT_CONFIG_ID;

                
        }
        throw new UnsupportedOperationException("Task of type " + origTask.name() + " not supported yet.");
    }

    public Command setAction(ActionTypeEnum action) {
        this.action = action;
        return this;
    }


    /**
     * Returns a readable placeholder instead of throwing, so toString and logs still work before
     * an id is assigned.
     */
    public String getId() {
        if (null == this.id) {
            return "<null>";
        }
        return this.id.getId();
    }

    /**
     * With a task item, its model status is converted via ResultTypeEnum.from, and the
     * resultStatus field is ignored.
     */
    public ResultTypeEnum getResultStatus() {
        if (this.agentTaskItem != null) {
            return ResultTypeEnum.from(this.agentTaskItem.getStatus());
        }
        return resultStatus;
    }
    
    public boolean isFailed() {
        return ResultTypeEnum.Failed.equals(getResultStatus());
    }

    public boolean isSuccess() {
        return ResultTypeEnum.Success.equals(getResultStatus());
    }
    
    /**
     * The logging check runs before the assignment so it can compare against the previous field
     * value. A null status clears the field but leaves the task item untouched, and a DONE status
     * also wipes the task item's error data.
     */
    public void setResultStatus(ResultTypeEnum resultStatus) {
        logIfStatusChangedForNonStatusCommands(resultStatus);
        if (this.agentTaskItem != null && resultStatus != null) {
            this.agentTaskItem.setStatus(resultStatus.getModelValue());
            if (resultStatus.getModelValue() == AgentTaskItemStatus.DONE ) {
                this.agentTaskItem.setErrorData(null);//explicitly remove the error, if statusitem is done.
            }
        }
        this.resultStatus = resultStatus;
    }

    /**
     * Logs only real transitions. It skips a null new value, a null or equal previous value and
     * GET_STATUS commands. It compares the field, not the task item's status.
     */
    private void logIfStatusChangedForNonStatusCommands(ResultTypeEnum resultStatus) {
        if (resultStatus == null) {
            return;//it is allowed to null the status to clean it
        }

        if (this.resultStatus == null || resultStatus.equals(this.resultStatus)) {
            return;//no transition was made
        }

        if (ActionTypeEnum.GET_STATUS.equals(getAction())) {
            return;
        }

        if (ResultTypeEnum.Failed.equals(this.resultStatus) &&
                !StringUtils.isBlank(getErrorData())) {
            logger.info("Detected status change from {} to {} , error {}",
                    this.resultStatus, resultStatus, getErrorData());
        } else {
            logger.info("Detected {} status change from {} to {}", getAction(),
                    this.resultStatus, resultStatus);
        }
    }

    public ChannelCommon.CommandId getRawId() {
        return id;
    }

    public void setRawId(ChannelCommon.CommandId id) {
        this.id = id;
    }

    public void setError(VlinkError.Error error) {
        this.error = error;
    }

    public VlinkError.Error getError() {
        return error;
    }

    public void setPackageMeta(Packaging.PackageMeta packageMeta) {
        this.packageMeta = packageMeta;
    }

    public Packaging.PackageMeta getPackageMeta() {
        return packageMeta;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Identity is the CommandId alone, so two commands with the same id are equal whatever their
     * task, status or payload. hashCode follows the same rule, with a null id hashing to 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Command that = (Command) o;

        return new EqualsBuilder()
                .append(id, that.id)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public boolean includesAgentPackage() {
        return this.agentTaskItem != null && this.agentTaskItem.getAgentPackage() != null;
    }

    public void setEndpointFilesTask(EndpointFilesTask endpointFilesTask) {
        this.endpointFilesTask = endpointFilesTask;
    }

    /**
     * The clone shares the task item, key, payload map and parameter map references, but gets its
     * own EndpointFilesTask instance.
     */
    public Command cloneMe() {
        Command cmd = new Command();
        cmd.copyFrom(this);
        return cmd;
    }

    /**
     * Order matters. The non-task members are copied before the task item is attached, so on a
     * fresh clone setRunnableResult only stores the field instead of changing the shared task
     * item's status. The file name setters inside that step do nothing while this command has no
     * endpoint files task, and copyEndpointFilesTask then supplies a copy that already carries the
     * source's file names.
     */
    protected void copyFrom(Command cmd) {
        setRawId(cmd.getRawId());
        setTimeStamp(cmd.getTimeStamp());
        copyMembersNotYetCoveredByAgentTaskItem(cmd);
        copyEndpointFilesTask(cmd);
        if(cmd.getAgentTaskItem()!=null) {
            //copy only if we have an agent task
            setAgentTaskItem(cmd.getAgentTaskItem());
        } else {
            // Only reached when the source has no task item, so these getters return the source's
            // own fields, or values derived from its endpoint files task.
            copyMembersOtherwiseCoveredByAgentTaskItem(cmd);
        }
    }

    private void copyMembersOtherwiseCoveredByAgentTaskItem(Command cmd) {
        setResultStatus(cmd.getResultStatus());
        setVlinkId(cmd.getVlinkId());
        setAction(cmd.getAction());
        setAgent(cmd.getAgent());
    }

    private void copyMembersNotYetCoveredByAgentTaskItem(Command cmd) {
        setPackageMeta(cmd.getPackageMeta());
        setFileNameToGetFromVLink(cmd.getFileNameToGetFromVLink());
        setFileToDeleteFromVlink(cmd.getFileToDeleteFromVlink());
        // Passing false asks the activity service not to clean transient data. If the source has
        // no stored script but has a task item, this call builds one, and it may fill the source's
        // payload before getPayload is read below.
        setScriptToRun(cmd.getScriptToRun(false));
        setRunnableResult(cmd.getRunnableResult());
        setParamMap(cmd.getParamMap());
        setPayload(cmd.getPayload());
    }

    private Command setParamMap(Map<Integer, Object> paramMap) {
        this.parameters = paramMap;
        return this;
    }    

    /**
     * A new EndpointFilesTask is built on the same key, so later file name changes on the clone do
     * not alter the source's task.
     */
    private void copyEndpointFilesTask(Command cmd) {
        EndpointFilesTask other = cmd.endpointFilesTask;
        if (other == null) {
            return;
        }
        setEndpointFilesTask(new EndpointFilesTask(other.getKey())
                .setFileGotFromVlink(other.getFileGotFromVlink())
                .setFileNameToGetFromVLink(other.getFileNameToGetFromVLink())
                .setFileToDeleteFromVlink(other.getFileToDeleteFromVlink())
                .setRecursiveDownload(other.isRecursiveDownload())
                .setLimitSizeMb(other.getLimitSizeMb())
                .setNotOlderThenMin(other.getNotOlderThenMin())
                .setSkipAgentsLog(other.getSkipAgentsLog())
        );
    }

    /**
     * Clearing through setErrorData means that with a task item its error is nulled and its
     * failure reason reset to UNDEFINED.
     */
    public void removeError() {
        setError(null);
        setErrorData(null);
        setErrorDetails(null);
    }

    public String getErrorData() {
        if (this.agentTaskItem != null) {
            return this.agentTaskItem.getErrorData();
        }
        return errorData;
    }
    
    public String getErrorDetails() {
        return errorDetails;
    }    

    public void setErrorData(String errorData) {
        // The failure reason defaults to UNDEFINED when the caller gives none.
        setErrorData(errorData, AgentTaskItemFailureReason.UNDEFINED);
    }
    
    /**
     * With a task item, both values go to it and the errorData field is left as it was; without
     * one the reason is dropped.
     */
    public void setErrorData(String errorData, AgentTaskItemFailureReason reason) {
        if (this.agentTaskItem != null) {
            this.agentTaskItem.setErrorData(errorData);
            this.agentTaskItem.setFailureReason(reason);           
        } else {
            this.errorData = errorData;
        }
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    /**
     * Returns 0 when there is no endpoint files task.
     */
    public int getDepth() {
        if (this.endpointFilesTask == null) {
            return 0;
        }
        return this.endpointFilesTask.getDepth();
    }

    /**
     * Must only be called when an endpoint files task is set; unlike the neighbouring getters it
     * has no null check.
     */
    public boolean getRecursiveDownload() {
        return this.endpointFilesTask.isRecursiveDownload();
    }

    public String getTargetPath() {
        if (this.endpointFilesTask == null) {
            return null;
        }
        return this.endpointFilesTask.getTargetPath();
    }

    /**
     * With a task item, backend actions resolve to the core server id of the agent package's
     * backend, and other actions to that of the item's endpoint server, which must then be
     * non-null. The vlinkId field is used only without a task item.
     */
    public String getVlinkId() {
        String resultVlinkId = this.vlinkId;
        
        if (this.agentTaskItem != null) {
            AgentTaskAction action = this.agentTaskItem.getTask().getAction();
            if (action.isBackendAction()) {
                resultVlinkId = getBackendFromAgentTaskItem(this.agentTaskItem);
            } else {
                //get current endpoint server
                EndpointServer endpointServer = this.agentTaskItem.getEndpointServer();
                resultVlinkId = endpointServer.getCoreServerId();
            }
        }
        return resultVlinkId;
    }

    /**
     * Returns null and logs a warning when the package or its backend is missing, so callers must
     * handle a null vlink id.
     */
    private String getBackendFromAgentTaskItem(AgentTaskItem item) {
        String result = null;
        AgentPackage agentPackage = item.getAgentPackage();
        AgentTaskAction action = item.getTask().getAction();
        if (agentPackage == null) {
            logger.warn("Illegal state during {}. vAgent package is missing"
                    + " from task item", action);
        } else {            
            EndpointServer backend = agentPackage.getBackend();
            if (backend == null) {
                logger.warn("Illegal state during {}."
                        + "Backend server is missing from vAgent package."
                        + " This is an illegal state", action);
            } else {
                result = backend.getCoreServerId();
            }
        }
        return result;
    }    
    
    public void setVlinkId(String vlinkId) {
        this.vlinkId = vlinkId;
    }

    public String getFileNameToGetFromVLink() {
        if (this.endpointFilesTask == null) {
            return null;
        }
        return this.endpointFilesTask.getFileNameToGetFromVLink();
    }

    /**
     * Like the other file setters here, this silently does nothing when no endpoint files task is
     * attached.
     */
    public void setFileNameToGetFromVLink(String fileNameToGetFromVLink) {
        if (this.endpointFilesTask == null) {
            return;
        }
        this.endpointFilesTask.setFileNameToGetFromVLink(fileNameToGetFromVLink);
    }

    public File getFileGotFromVlink() {
        if (this.endpointFilesTask == null) {
            return null;
        }
        return this.endpointFilesTask.getFileGotFromVlink();
    }

    public void setFileGotFromVlink(File fileGotFromVlink) {
        if (this.endpointFilesTask == null) {
            return;
        }
        this.endpointFilesTask.setFileGotFromVlink(fileGotFromVlink);
    }

    public String getFileToDeleteFromVlink() {
        if (this.endpointFilesTask == null) {
            return null;
        }
        return this.endpointFilesTask.getFileToDeleteFromVlink();
    }

    public void setFileToDeleteFromVlink(String fileToDeleteFromVlink) {
        if (this.endpointFilesTask == null) {
            return;
        }
        this.endpointFilesTask.setFileToDeleteFromVlink(fileToDeleteFromVlink);
    }

    public boolean isCommandIssuedByUser() {
        return commandIssuedByUser;
    }

    public void setCommandIssuedByUser(boolean commandIssuedByUser) {
        this.commandIssuedByUser = commandIssuedByUser;
    }

    /**
     * A stored script always wins. Otherwise it is rebuilt from the task item on every call rather
     * than cached, and the automation branch may replace the payload as a side effect.
     * cleanTransientData is passed through to the activity service lookup.
     */
    public ScriptToRun getScriptToRun(boolean cleanTransientData) {
        if (this.scriptToRun == null && this.agentTaskItem != null) {
            // NOTIFY_REBOOT returns before any service lookup; its settings are read by
            // collectNotifyRebootParameters instead.
            if ( this.agentTaskItem.getTask().getAction() == AgentTaskAction.NOTIFY_REBOOT){
                return null;
            }            
            
            // The activity is looked up for every remaining branch, because its unmanaged flag is
            // passed to each ScriptToRun. It may be null.
            AutomationTaskActivity taskActivity = SpringBeanContainer.getInstance()
                    .getBean(AutomationTaskActivityService.class)
                    .getActivityByAgentTaskItemAndUpdateTransientData(agentTaskItem.getId(),
                            cleanTransientData);
            boolean unmanagedTask = taskActivity!=null && taskActivity.getUnmanagedTask();
            // Backend actions run the orchestration script of the item's agent package, with
            // environment and arguments computed by OrchestrationTaskService. A missing script
            // raises IllegalStateException naming the package.
            if ( agentTaskItem.getTask().getAction().isBackendAction()) {
                AgentPackage agentPackage = agentTaskItem.getAgentPackage();
                OrchestrationScript script = agentPackage.getOrchestrationScript();
                OrchestrationTaskService service = SpringBeanContainer.getInstance().getBean(OrchestrationTaskService.class);
                if (script == null) {
                    throw new IllegalStateException("script was not uploaded into current "
                            + "configuration package (" + agentPackage.getName() + ")");
                }
                String content = script.getContent();
                // String.getBytes() without an argument encodes with the platform default charset.
                return new ScriptToRun(
                        script.getId().toString(),
                        script.getName(),
                        service.createOrchestrationEnv(agentTaskItem), //env vars
                        service.createOrchestrationArgs(agentTaskItem), //command args
                        content == null ? null : content.getBytes(),
                        unmanagedTask
                );
            } else {
                // An attached verification script takes precedence over an automation task
                // activity.
                VerificationScript script = agentTaskItem.getVerificationScript();
                if(script != null) {
                    String content = script.getContent();
                    return new ScriptToRun(
                            script.getId().toString(),
                            script.getScriptName(),
                            script.getEnvVarsMap(),
                            script.getCommandArg(),
                            content == null ? null : content.getBytes(),
                            unmanagedTask);
                }
                
                // Any other action without a verification script has nothing to run and gets null.
                if (this.agentTaskItem.getTask().getAction() != AgentTaskAction.RUN_AUTOMATION_TASK) {
                    return null;
                }
                ScriptToRun scriptToRunRes = null;
    
                // A RUN_AUTOMATION_TASK item whose activity cannot be found also returns null.
                if (taskActivity != null) {
                    ScriptScheduler scheduler = new ScriptScheduler();
    
                    // The timeout is applied only when positive; zero or negative leaves the
                    // scheduler's default.
                    if (taskActivity.geTimeOutSec() > 0) {
                        scheduler.setTimeoutInSec(taskActivity.geTimeOutSec());
                    }
    
                    EndpointServer endpointServer = agentTaskItem.getEndpointServer();
                    boolean isUnixSystem = false;
                    // The OS family picks which variant of the activity's name and content is
                    // used.
                    if (endpointServer == null) {
                        //no endpoint server - use the OS list of the activity's script
                        AutomationTask task = taskActivity.getTask();
                        if (task != null && task.getScript() != null) {
                            isUnixSystem = OsName.isUnixSystem(task.getScript().getOsList());
                        }
                    } else {
                        isUnixSystem = endpointServer.getOsName().isUnixSystem();
                    }
    
                    AutomationTaskActivityUtil activityUtil = 
                            SpringBeanContainer.getInstance().
                                    getBean(AutomationTaskActivityUtil.class);
                    Map<String, Supplier<byte[]>> payload = new TreeMap<>();
                    String activityName = taskActivity.getName(isUnixSystem);
                    // isUnixSystem is reassigned above, so it cannot be captured by the lambdas
                    // below; this final copy is what they capture.
                    boolean unix = isUnixSystem;
                    byte[] content;
                    // For example, 70 MB of content exceeds the 62 MB limit, so only a supplier is
                    // stored and the inline bytes are empty, while 10 MB is read immediately and
                    // sent inline.
                    if( activityUtil.getContentSize( taskActivity, isUnixSystem ) > MAX_CONTENT_SIZE_INLINE ) {
                        payload.put(activityName, ()->activityUtil.getContent( taskActivity, unix ));
                        content = new byte[] {};
                    } else {
                        content = activityUtil.getContent( taskActivity, isUnixSystem );
                    }
                                        
                    scriptToRunRes = new ScriptToRun(
                        taskActivity.getId().toString(),
                        activityName,
                        taskActivity.getEnvVarsMap(),
                        activityUtil.buildCommandArgs(taskActivity),
                        content,
                        scheduler,
                        unmanagedTask   
                    );
                    
                    // The internal script is added to the ScriptToRun content map under its own
                    // name, using the same size limit and empty placeholder rule.
                    if (taskActivity.hasInternalScript()) {
                        String internalScriptName = activityUtil.getInternalScriptName(taskActivity, isUnixSystem);
                        if (activityUtil.getInternalScriptContentSize(taskActivity) > MAX_CONTENT_SIZE_INLINE) {
                            payload.put(internalScriptName, () -> activityUtil.getInternalScriptContent(taskActivity, unix));
                            scriptToRunRes.getContent().put(internalScriptName, new byte[] {});
                        } else {
                            scriptToRunRes.getContent().put(internalScriptName, activityUtil.getInternalScriptContent(taskActivity, isUnixSystem));
                        }
                    }

                    // The activity's task is assumed non-null here. The data file's text is stored
                    // under its file name, either inline or as a deferred supplier.
                    DataFile dataFile = taskActivity.getTask().getDataFile();
                    if (dataFile != null) {
                        if (dataFile.getContentSize() > MAX_CONTENT_SIZE_INLINE) {
                            payload.put(dataFile.getName(), () -> dataFile.getContent().getBytes());
                            scriptToRunRes.getContent().put(dataFile.getName(), new byte[] {});
                        } else {
                            scriptToRunRes.getContent().put(dataFile.getName(), dataFile.getContent().getBytes());
                        }
                    }
                    // The payload is replaced only when something was deferred, so an earlier
                    // payload stays in place otherwise. The TreeMap keeps entries ordered by name.
                    if ( payload.size() > 0) {
                        setPayload(payload);
                    }
                }
                return scriptToRunRes;
            }
        }
        return scriptToRun;
    }

    /**
     * Each constant's ordinal is used as the key in the parameter map.
     */
    public enum Parameters {
        FILE_NAME, FILE_CONTENT, FILE_VERSION, READINESS_SCAN_DELAY, TIMEOUT, NR_COUNT, NR_TIMEOUT_MIN, NR_ALLOW_CANCEL, NR_REBOOT_ONLY_IF_NEEDED, NR_RP_ID, NR_AUTO_COMPLETE, NR_SNOOZE_MIN
    }
    
    /**
     * Requires the activity lookup to succeed, and it cleans transient data. Task parameters whose
     * names getKey recognises are copied under NR_* keys, unknown names are skipped, and the
     * remediation plan id is always stored.
     */
    public void collectNotifyRebootParameters() {
        if(this.agentTaskItem == null){
            return;
        }
        AutomationTaskActivity taskActivity = SpringBeanContainer.getInstance()
            .getBean(AutomationTaskActivityService.class)
            .getActivityByAgentTaskItemAndUpdateTransientData(agentTaskItem.getId(), true);
        
        AutomationTask task = taskActivity.getTask();                
        task.getParameters().forEach( param ->
            {
                Integer paramKey = getKey( param.getParameter().getName());
                if( paramKey != null ) {
                    getParamMap().put(paramKey, param.getValue());
                }
            }
        );        
        
        getParamMap().put(Parameters.NR_RP_ID.ordinal(), task.getRemediationPlanId());
    }

    /**
     * Returns null for any name not listed, which tells the caller to skip that parameter.
     */
    private Integer getKey(String name) {
        switch(name) {
            case "notifyCount": return Parameters.NR_COUNT.ordinal();
            case "timeoutMin":  return Parameters.NR_TIMEOUT_MIN.ordinal();
            case "allowCancel": return Parameters.NR_ALLOW_CANCEL.ordinal();
            case "rebootOnlyIfNeeded": return Parameters.NR_REBOOT_ONLY_IF_NEEDED.ordinal();
            case "completeAutomatically": return Parameters.NR_AUTO_COMPLETE.ordinal();
            case "snoozeMin": return Parameters.NR_SNOOZE_MIN.ordinal();
        }
        return null;
    }
    
    public void setScriptToRun(ScriptToRun scriptToRun) {
        this.scriptToRun = scriptToRun;
    }

    public VlinkProtocol.RunnableResult getRunnableResult() {
        return runnableResult;
    }

    /**
     * A null result is ignored. With a task item the result is not stored, so getRunnableResult
     * keeps returning the previous value. Status is set on the item directly, which bypasses
     * setResultStatus logging and its clearing of error data.
     */
    public void setRunnableResult(VlinkProtocol.RunnableResult result) {
        if(result == null) {
            return;
        }
        if (this.agentTaskItem != null) {
            if ( this.agentTaskItem.getTask().getAction().isBackendAction()) {
                // Backend actions take their status from the converted exit code, and their error
                // data is computed by OrchestrationTaskService.
                VLinkExitResultExitCodeConverter vLinkExitResultExitCodeConverter = new VLinkExitResultExitCodeConverter();
                long exitCode = vLinkExitResultExitCodeConverter.convert(result.getExitCode());
                AgentTaskItemStatus newStatus = AgentTaskItemStatus.fromExitcode(exitCode);
                this.agentTaskItem.setStatus(newStatus);
                OrchestrationTaskService orchestrationTaskService = SpringBeanContainer.getInstance().getBean(OrchestrationTaskService.class);
                String errorData = orchestrationTaskService.calculateErrorData(result, agentTaskItem);
                this.agentTaskItem.setErrorData(errorData);
            }else{
                //update script result for script action
                SpringBeanContainer springContainer = SpringBeanContainer.getInstance();
                AgentTaskItemProgressCallback callback = springContainer.getAgentTaskItemProgressCallback();
                // The verification and automation callbacks both run before the status changes.
                // CANNOT_RUN then maps to FAILED and every other run state to DONE.
                callback.onVerificationScriptUpdate(result, this.agentTaskItem);
                
                callback.onAutomationTaskUpdate(result, this.agentTaskItem);
                
                AgentTaskItemStatus newStatus = VlinkProtocol.RunnableResult.RunState.CANNOT_RUN.equals(result.getRunState()) ? AgentTaskItemStatus.FAILED:AgentTaskItemStatus.DONE;
                this.agentTaskItem.setStatus(newStatus);
            }
        }else {
            this.runnableResult = result;
        }
    }

    public AgentTaskItem getAgentTaskItem() {
        return agentTaskItem;
    }

    public void setAgentTaskItem(AgentTaskItem agentTaskItem) {
        this.agentTaskItem = agentTaskItem;
    }

    /**
     * The core id comes from the server identity singleton, and the command index is always
     * current 1 of last 1.
     */
    private ChannelCommon.CommandId toProtobufId(String id) {
        ChannelCommon.CommandId.Builder commandId = ChannelCommon.CommandId.newBuilder();
        commandId.setId(id);
        commandId.setCoreId(BranoviaServerIdentityManager.getInstance().getServerIdentifier());
        commandId.setCmdIndex(createCommandIndex());
        return commandId.build();
    }

    private static ChannelCommon.CommandId.CommandIndex.Builder createCommandIndex() {
        ChannelCommon.CommandId.CommandIndex.Builder commandIndex = ChannelCommon.CommandId.CommandIndex.newBuilder();
        commandIndex.setCurrent(1);
        commandIndex.setLast(1);
        return commandIndex;
    }

    public EndpointFilesTask getEndpointFilesTask() {
        return endpointFilesTask;
    }

    /**
     * Read from the endpoint files task key; null without a task.
     */
    public String getSubFolderPath() {
        if( this.endpointFilesTask != null ) {
            return this.endpointFilesTask.getKey().getSubfolderPath();
        }
        return  null;
    }

    /**
     * The stored value is cast, so a non-String put under FILE_CONTENT through setParameter would
     * raise ClassCastException here.
     */
    public String getFileContent() {
        return (String) getParamMap().get(Parameters.FILE_CONTENT.ordinal());
    }

    public Command setFileContent( String fileContent ) {
        getParamMap().put(Parameters.FILE_CONTENT.ordinal(), fileContent);
        return this;
    }

    public String getFileName() {
        return (String) getParamMap().get(Parameters.FILE_NAME.ordinal());
    }
    public Command setFileName(String fileName) {
        getParamMap().put(Parameters.FILE_NAME.ordinal(), fileName);
        return this;
    }

    public String getFileVersion() {
        return (String) getParamMap().get(Parameters.FILE_VERSION.ordinal());
    }
    public Command setFileVersion(String fileVersion) {
        getParamMap().put(Parameters.FILE_VERSION.ordinal(), fileVersion);
        return this;
    }

    /**
     * Cast to Long, so values stored under this key must be Long rather than Integer.
     */
    public Long getReadinessScanDelay() {
        return (Long) getParamMap().get(Parameters.READINESS_SCAN_DELAY.ordinal());
    }
    public Command setReadinessScanDelay(Long readinessScanDelay) {
        getParamMap().put(Parameters.READINESS_SCAN_DELAY.ordinal(), readinessScanDelay);
        return this;
    }

    public Command setParameter(Parameters parameter, Object value) {
        getParamMap().put(parameter.ordinal(), value);
        return this;
    }

    public Object getParameter( Parameters parameter ) {
        return getParamMap().get( parameter.ordinal() );
    }

    /**
     * Created on first use, so every parameter getter and setter works without a prior setParamMap
     * call.
     */
    private Map<Integer, Object>  getParamMap() {
        if( this.parameters == null ) {
            this.parameters = new HashMap<>();
        }
        return this.parameters;
    }
}
