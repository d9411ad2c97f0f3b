/*
 * Keeps the list of request states being worked on for one server state and moves them through
 * their life: creation from a command, handing out their next vlink commands, feeding back
 * success, failure and status results, and dropping them once finished. Most result, status and
 * timeout paths end in removeFinishedRequests or removeCommand, which take finished requests off
 * the list and release their handles. The list is the only shared state. It is a copy-on-write
 * list, so the loops here walk a snapshot and removals during or after a loop do not disturb them.
 * Requests are scanned in insertion order, so older requests come first.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.VlinkError;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.Agent;
import com.branovia.es.data.Command;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.exceptions.CommandFailedException;
import com.branovia.es.logging.MdcHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveRequestsManager implements Serializable {

	private static final long serialVersionUID = -8368917571244538592L;
	
	static final Logger logger = LoggerFactory.getLogger(ActiveRequestsManager.class);
	
	/**
	 * Insertion-ordered; being copy-on-write, its iterators never throw
	 * ConcurrentModificationException and see the contents as they were when the loop started.
	 */
	private List<RequestStateBase> activeRequestStates = new CopyOnWriteArrayList<RequestStateBase>();

    /**
     * Passed to RequestStateFactory for each request this manager creates.
     */
    private BaseVlinkState serverState;

    public ActiveRequestsManager(BaseVlinkState server){
        this.serverState = server;
    }
    
    /**
     * Returns null when the command was already marked failed, or when preparing it threw
     * IllegalStateException; in both cases the request is not added to the list. A request whose
     * first preparation yields no commands is still added, so getNextVlinkCommands can try it
     * again later.
     */
    public RequestState createActiveRequestStateFor(Command command){
        try (MdcHelper mdc = MdcHelper.get()) {
            mdc.setCommandContext(command);
            if (ResultTypeEnum.Failed.equals(command.getResultStatus())) {
                logger.warn("command requested to executed but it was already marked as failed");
                return null;
            }
            RequestStateBase requestStateBase = RequestStateFactory.create(getServerState(), command);
            RequestState vlinkCommands = getVlinkCommandFromRequest(requestStateBase);
            activeRequestStates.add(requestStateBase);
            return vlinkCommands;
        } catch (IllegalStateException e) {
            return null;
        } catch (RuntimeException e) {
            logger.debug("TEST - @@@@@ {} ", "breakToCommandList: execption thrown ");
            command.setResultStatus(ResultTypeEnum.Failed);
            command.setError(VlinkError.Error.OTHER);
            command.setErrorData("Failed prepossessing command: " + e.getMessage());
            throw new IllegalStateException("getCommand::Failed prepossessing command:" + command, e);
            
        }
    }
    
    /**
     * Matches the id against each request's source request and then against its child request's
     * source request, and returns the first match's active commands, or null when nothing matches.
     * Only one child level is checked.
     */
    public RequestState getVlinkCommandByCommandId(String commandId){
        RequestState retVal = null;
        for (RequestStateBase cmd : activeRequestStates) {
            if (cmd.getSourceRequest().getId().equals(commandId)){
                retVal = cmd.getVlinkActiveCommands();
                break;
            }else 
            if (cmd.getChildRequest()!=null && cmd.getChildRequest().getSourceRequest().getId().equals(commandId)){
                retVal = cmd.getChildRequest().getVlinkActiveCommands();
                break;
            }
            
        }
        
        return retVal;
    }

    
    /**
     * Walks requests from the head of the list and stops at the first one that yields commands, so
     * requests after it are not prepared in this call. Requests whose preparation throws
     * IllegalStateException are removed and released, and finished ones are pruned afterwards.
     * Returns null when no request has commands ready.
     */
    public RequestState getNextVlinkCommands(){
        RequestState vlinkCommands= null;
        Iterator<RequestStateBase> cmdIter = activeRequestStates.iterator();
        RequestStateBase cmd = null;
        Collection<RequestStateBase> cmdsToRemove= new ArrayList<RequestStateBase>();
        while (cmdIter.hasNext() && vlinkCommands==null ){
            try {
                cmd =  cmdIter.next();
            
                vlinkCommands = getVlinkCommandFromRequest(cmd);
            } catch (IllegalStateException e) {
                cmdsToRemove.add(cmd);
            }           
        }
        
        removeCommandsAndReleaseHandle(cmdsToRemove);
        if (null!=vlinkCommands){
            // When the loop stopped on a hit, cmd still points at the request that produced the
            // commands.
            logActiveRenewedRequest(cmd);
        }
        removeFinishedRequests();
        return vlinkCommands;
    }

    /**
     * Handles are released only when removeAll changed the list. For the single request that
     * removeCommand passes, this keeps a request that was already removed from being released a
     * second time.
     */
    private void removeCommandsAndReleaseHandle(Collection<RequestStateBase> cmdsToRemove) {
        boolean anyCommandWasRemoved = activeRequestStates.removeAll(cmdsToRemove);
        if (anyCommandWasRemoved){
            for (RequestStateBase requestStateBase : cmdsToRemove){
                RequestStateWrapper requestAction = requestStateBase.getRequestAction();
                requestAction.releaseHandle();
            }
        }
    }
    
    private void removeCommand(RequestStateBase requestState) {
        Collection<RequestStateBase> cmdsToRemove = new ArrayList<RequestStateBase>();
        cmdsToRemove.add(requestState);
        removeCommandsAndReleaseHandle(cmdsToRemove);
    }

    private void logActiveRenewedRequest(RequestStateBase cmd) {
        RequestStateWrapper requestAction = cmd.getRequestAction();
        logger.debug("request {} asks for renewed execution of request {} ", requestActionName(cmd), requestAction.getCurrentAction().name() );
    }

    /**
     * Duplicates are kept, one entry per unfinished request.
     */
    public List<ActionTypeEnum> getAllActionsInProcess(){
        List<ActionTypeEnum> retVal = new LinkedList<ActionTypeEnum>();
        for (RequestStateBase cmd : activeRequestStates){
            RequestStateWrapper requestAction = cmd.getRequestAction();
            if (!requestAction.isFinished()){
                retVal.add(requestAction.getAction());
            }
        }
        
        return retVal;
    }

    /**
     * Unlike getAllActionsInProcess, this also lists finished requests that have not been pruned
     * yet.
     */
    public List<ActionTypeEnum> getAllActionsForDebug(){
        List<ActionTypeEnum> retVal = new LinkedList<ActionTypeEnum>();
        for (RequestStateBase cmd : activeRequestStates){
            RequestStateWrapper requestAction = cmd.getRequestAction();
            retVal.add(requestAction.getAction());
        }
        
        return retVal;
    }

    public List<RequestStateWrapper> getAllCommandsInProcess(){
        List<RequestStateWrapper> retVal = new LinkedList<RequestStateWrapper>();
        for (RequestStateBase cmd : activeRequestStates){
            RequestStateWrapper requestAction = cmd.getRequestAction();
            if (!requestAction.isFinished()){
                retVal.add(requestAction);
            }
        }
        
        return retVal;
    }


    public boolean isCommandInProcess(ActionTypeEnum actionTypeEnum) {
        List<ActionTypeEnum> inProcessCommands = getAllActionsInProcess();
        return inProcessCommands.contains(actionTypeEnum);
    }

    /**
     * Collects first and removes in one call, so handles are released only when at least one
     * request was really removed.
     */
    public void removeFinishedRequests() {
        List<RequestStateBase> finishedRequests=  new LinkedList<RequestStateBase>();
        for (RequestStateBase cmd : activeRequestStates){
            RequestStateWrapper requestAction = cmd.getRequestAction();
            if (requestAction.isFinished()){
                finishedRequests.add(cmd);
                
            }
        }   
        removeCommandsAndReleaseHandle(finishedRequests);
    }

    /**
     * Returns null in three cases: the request is already finished, it has no command available,
     * or preperToExecute finished it. In the last case the request is marked succeeded or failed
     * from the wrapper's failure flag. Otherwise it returns the wrapper's active commands. A
     * runtime exception goes to failRequestProcessingOnException, which returns normally only for
     * CommandFailedException, giving null here.
     */
    private RequestState getVlinkCommandFromRequest(RequestStateBase cmd) {
        RequestStateWrapper requestAction=null;
        try{
            requestAction = cmd.getRequestAction();
            if (requestAction.isFinished()){
                logger.debug("TEST - @@@@@ {} ", "request is finished before preper to execute");
                return null;
            }
            if (!requestAction.isCommandAvailable()){
                return null;
            }
            requestAction.preperToExecute();
            if (requestAction.isFinished()){
                logger.debug("TEST - @@@@@ {} ", "req finished after preparing to execute");
                if (!requestAction.isFailed()){
                    cmd.setRequestSuccess();
                    return null;
                } else {
                    cmd.setFailed();
                    return null;
                }
            }else{
                return requestAction.getVlinkActiveCommands();
            }
        }catch(RuntimeException e){
            failRequestProcessingOnException(cmd, requestAction, e);
        }
        return null;
    }

    /**
     * When the wrapper was obtained, records the error on it and force-fails it; if building a
     * VlinkError from the exception itself throws, a null error is recorded instead. Only a
     * CommandFailedException ends here. Anything else is rethrown as IllegalStateException, which
     * getNextVlinkCommands answers by removing the request and createActiveRequestStateFor by not
     * adding it.
     */
    private void failRequestProcessingOnException(RequestStateBase cmd, RequestStateWrapper requestAction, RuntimeException e) {
        if (e instanceof CommandFailedException){
            logger.error("failRequestProcessingOnExceptionRethrow: *******  encountered Operational Exception ******* ", e);
        }
        else {
            logger.error("failRequestProcessingOnExceptionRethrow: ******* encountered Runtime Exception ******* ", e);
        }
        
        VlinkError vlinkError = null;
        if (requestAction!=null){
            try {
                vlinkError = new VlinkError(e);
            } catch (RuntimeException e1){
                vlinkError  = null;
            }
            requestAction.commandError(vlinkError);
            requestAction.forceFail();
        } 
        if (!(e instanceof CommandFailedException)){
            throw new IllegalStateException("failRequestProcessingOnExceptionRethrow::Failed prepossessing command:" + cmd, e);
        }
    }
    
    /**
     * The argument must be a RequestStateBase, as the cast requires; the request is removed at
     * once only if this result finishes it.
     */
    public void commandSuccessCallBack(RequestState commands, CommandResult res) {
        RequestStateBase requestState = (RequestStateBase) commands;
        RequestStateWrapper requestAction = requestState.getRequestAction();
        requestAction.commandSuccess(res);
        if (requestAction.isFinished()){
            removeCommand(requestState);
        }
    }

    /**
     * Same flow as commandSuccessCallBack, but through the wrapper's asynchronous success handler.
     */
    public void statusCommandSuccessAsync(RequestState commands, CommandResult result) {
        RequestStateBase requestState = (RequestStateBase) commands;
        RequestStateWrapper requestAction = requestState.getRequestAction();
        requestAction.commandSuccessAsync(result);
        if (requestAction.isFinished()){
            removeCommand(requestState);
        }

    }

    /**
     * With a request, force-fails it with INTERNAL_PROBLEM. Without one there is no request to
     * blame, so each active request gets a temporary error with a null error instead.
     */
    private void handleInvalidCommandDelivery(RequestState commands) {
        if (commands!=null){
            RequestStateWrapper requestAction = ((RequestStateBase)commands).getRequestAction();
            logger.error(String.format("[%s] command delivery was called with invalid result atgument , command is set to fail",requestAction.getCurrentAction()));
            requestAction.commandError(new VlinkError(VlinkError.Error.INTERNAL_PROBLEM));
            requestAction.forceFail();
        } else {
            logger.error("command delivery was called without a command");
            temporaryfailCommands(null, null);
        }
    }
    
    
    /**
     * Marks each active request failed with the given error, but removes none of them from the
     * list.
     */
    public void forceFailAllCommands(VlinkError vlinkError){
        if (this.activeRequestStates.isEmpty()){
            logger.trace("No active commands to fail");
            return;
        }
        
        for (RequestStateBase cmd : activeRequestStates){
            RequestStateWrapper requestAction = cmd.getRequestAction();
            logger.info("force fail command {} (R: {}) ", cmd.getActionNameAndParent(), cmd.getRequestId());
            requestAction.commandError(vlinkError);
            requestAction.forceFail();
        }
        
    }

    /**
     * Invalid parameters skip all of this and go to handleInvalidCommandDelivery. With
     * failOtherCommands, all active requests, this one included, get the error as a temporary
     * error before it is recorded on this request. Finished requests are pruned last.
     */
    public void commandFailCallBack(RequestState commands, CommandResult res, boolean failOtherCommands) {
        if (isInvalidCommandCallBackParams(commands, res)){
            handleInvalidCommandDelivery(commands);
            return;
        }
        
        VlinkError commandErr = res.getDataAsVlinkError();
        logFailureMessage(commands, res, commandErr);
        RequestStateBase requestState = (RequestStateBase) commands;
        RequestStateWrapper requestAction = requestState.getRequestAction();
        if (failOtherCommands){
            logger.debug("setting temporary errors on all active commands");
            temporaryfailCommands(null, commandErr);
        }
        requestAction.commandError(commandErr);
        removeFinishedRequests();
    }


    private static String requestActionName(RequestStateBase requestState) {
        return requestState.getActionNameAndParent();
    }

    /**
     * Failures of GET_STATUS requests are logged at debug level, others at error level.
     */
    private void logFailureMessage(RequestState commands, CommandResult res, VlinkError status) {
        String msg = String.format("handleError::  %s cause %s %s", res.getResult().name(), status.getError().name(), status.getCause().getMessage() );
        if (ActionTypeEnum.GET_STATUS.equals(commands.getAction())){
            logger.debug(msg);
        } else {
            logger.error(msg);
        }
    }

    

    /**
     * A null agent applies the temporary error to each active request. Otherwise only requests
     * whose agent has the same name get it, and requests without an agent are skipped.
     */
    private void temporaryfailCommands(Agent agent, VlinkError vlinkError) {
        if (logger.isDebugEnabled()){
            if (agent==null){
                logger.debug("failAndRemoveCommands: set temporary errors on all active requests");
            } else {
                logger.debug("failAndRemoveCommands: set temporary errors on commands from the same agent: "+agent.getName());
            }
        }
        
        
        for (RequestStateBase cmd : activeRequestStates){
            Agent requestAgent = cmd.getAgent();
            if (agent==null){
                cmd.getRequestAction().setTemporaryErrorOnRequest(vlinkError);
            }
            else if (requestAgent!=null && requestAgent.getName().equals(agent.getName())){
                cmd.getRequestAction().setTemporaryErrorOnRequest(vlinkError);
            }
        }
    }


    
    
    /**
     * Only requests that opt in through isMatchRequestWithStatus receive the status. Each runs in
     * its own logging context, which is closed before the next request, and requests the status
     * finished are pruned at the end.
     */
    public void updateActiveCommands(VlinkStatus commandsStatus) {
        for (RequestStateBase cmd : activeRequestStates){
            try (MdcHelper mdc = MdcHelper.get()) {
                mdc.setContextForRequestStatusProcessing(cmd);
                RequestStateWrapper requestAction = cmd.getRequestAction();
                if (requestAction.isMatchRequestWithStatus()){
                    requestAction.updateCommandWithStatus(commandsStatus);
                }
            }
        }
        removeFinishedRequests();
    }

    /**
     * Finished requests that have not been pruned yet also count.
     */
    public boolean hasNonStatusActiveRequests() {
        for (RequestStateBase cmd : activeRequestStates){
            if (!ActionTypeEnum.GET_STATUS.equals(cmd.getAction())){
                return true;
            }
        }
        return false;
    }

    protected BaseVlinkState getServerState() {
        return serverState;
    }
    
    /**
     * Also true when the result carries no data, since the failure path reads that data as an
     * error.
     */
    public boolean isInvalidCommandCallBackParams(RequestState cmd, CommandResult res){
        return cmd==null || res==null || res.getResult()==null || !res.isDataAvailable();
    }

    /**
     * Completes the first INSTALL_VLINK request with a synthetic Success result; does nothing if
     * no such request is in the list.
     */
    public void setInstallCommandAsSucceeded() {
        RequestStateBase command = getActiveCommand(ActionTypeEnum.INSTALL_VLINK);
        if (command!=null){
            CommandResult res = new CommandResult(ResultTypeEnum.Success);
            commandSuccessCallBack(command, res);
        }
        
    }

    /**
     * Returns the first request with the given action, finished or not, or null.
     */
    private RequestStateBase getActiveCommand(ActionTypeEnum actionToBeSuccessed) {
        for (RequestStateBase cmd : activeRequestStates){
            RequestStateWrapper requestAction = cmd.getRequestAction();
            if (actionToBeSuccessed.equals(requestAction.getAction())){
                return cmd;
            }
        }
        
        return null;
    }

    public boolean isHeavyLoadOnMachineCommandIsActive() {
        for (RequestStateBase cmd : activeRequestStates){
            RequestStateWrapper requestAction = cmd.getRequestAction();
            if (requestAction.isHeavyLoadOnMachine()){
                return true;
            }
        }
        return false;
    }

    /**
     * Lets each request detect its own timeout, then prunes the requests that became finished.
     */
    public void assureCommandTimeoutIsDetected() {
        for (RequestStateBase cmd : activeRequestStates){
            RequestStateWrapper requestAction = cmd.getRequestAction();
            requestAction.checkForAssuredTimeout();
        }
        removeFinishedRequests();
    }

}
