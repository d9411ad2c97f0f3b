/*
 * Holds the current request state for one request and passes delivery results, status updates and
 * lifecycle queries on to it. A state can hand over to another through getRequestAction(). After
 * processing, and after each delivery callback, the wrapper adopts that replacement while the
 * request is still unfinished. Finish and failure checks, forced failure, temporary errors and
 * handle release go to the topmost state in the parent chain. The heavy-load check walks the chain
 * upward from the current state.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.VlinkError;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.CommandResult;
import com.branovia.es.exceptions.CommandFailedException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestStateWrapper {
	/**
	 * The logger is named after RequestStateBase rather than this wrapper class.
	 */
	final static Logger logger = LoggerFactory
			.getLogger(RequestStateBase.class);

	/**
	 * This field is not final because handleInjection and preperToExecute reassign it when a state
	 * hands over to another.
	 */
	RequestStateBase requestState;

	public RequestStateWrapper(RequestStateBase requestState) {
		this.requestState = requestState;
	}

	public void commandSuccess(CommandResult cmdResult) {

		requestState.onCommandDeliverySuccess(cmdResult);

		handleInjection("commandSuccess:: command delivery success");
	}

	public void commandSuccessAsync(CommandResult cmdResult) {

		requestState.onCommandAsyncDeliverySuccess(cmdResult);

		handleInjection("commandSuccessAsync:: command delivery asynchronously success");

	}

	public String toString() {
		return StringUtils.join(new String[] { printActionToString(),
				printAgentToString() }, ", ");
	}

	private String printAgentToString() {
		return requestState.getAgent() != null ? "Agent = "
				+ requestState.getAgent() : "";
	}

	private String printActionToString() {
		return "Action = " + requestState.getActionNameAndParent() + "("
				+ requestState.getRequestId() + ")";
	}

	public ActionTypeEnum getAction() {
		return requestState.getAction();
	}

	public void commandError(VlinkError vlinkError) {
		requestState.handleCommandError(vlinkError);
		handleInjection("commandError:: command error ");

	}

	/**
	 * getRequestAction returns a wrapper whose state may differ from the current one. The current
	 * state is kept if it returned itself or if the top parent has already finished. Otherwise the
	 * change is logged and the new state is adopted, but, unlike in preperToExecute, the new state
	 * is not processed here.
	 */
	private void handleInjection(String msg) {

		RequestStateWrapper wrapper = requestState.getRequestAction();

		if (requestState == wrapper.requestState) {
			return;
		}

		if (isFinished()) {
			return;
		}

		logActionReplaced(msg, wrapper);

		requestState = wrapper.requestState;
	}

	public boolean isFinished() {
		return getRequestStateTopParent().isFinishedAction();
	}

	public boolean isFailed() {
		return getRequestStateTopParent().isFailed();
	}

	public void forceFail() {
		getRequestStateTopParent().forceFail();
	}

	/**
	 * Follows parent links until a state has no parent. A state with no parent is its own top
	 * parent.
	 */
	private RequestStateBase getRequestStateTopParent() {

		RequestStateBase topParent = requestState;

		while (topParent.getParentRequest() != null) {
			topParent = topParent.getParentRequest();
		}

		return topParent;
	}

	public boolean isMatchRequestWithStatus() {
		return requestState.isMatchRequestWithStatus();
	}

	public void updateCommandWithStatus(VlinkStatus commandsStatus) {

		requestState.updateWithStatus(commandsStatus);

	}

	public ActionTypeEnum getCurrentAction() {
		return requestState.getAction();
	}

	/**
	 * Both exception types mark the state failed, with the error parsed from the exception and its
	 * localized message. Only the RuntimeException branch then checks the result and forces the
	 * failure.
	 */
	private void processState() {
		try {
			requestState.processState();
		} catch (CommandFailedException e) {
			requestState.setFailed(VlinkError.parseException(e),
					e.getLocalizedMessage());
		} catch (RuntimeException e) {
			requestState.setFailed(VlinkError.parseException(e),
					e.getLocalizedMessage());
			// setFailed may leave the request unfailed; a runtime exception always fails it
			if (!requestState.isFailed()) {
				requestState.forceFail();
			}
		}

	}

	/**
	 * Processes the current state. If it handed over to another state, the wrapper switches to it
	 * and recurses, so each replacement is processed in turn until a state returns itself. The
	 * command is issued with processCommand only once there is no replacement and the request is
	 * not finished.
	 */
	public void preperToExecute() {
		processState();

		RequestStateWrapper action = requestState.getRequestAction();

		if (requestState != action.requestState) {

			logActionReplaced("preperToExecute:: Process State ", action);

			requestState = action.requestState;

			preperToExecute();

			return;
		}

		if (isFinished()) {
			return;
		}

		requestState.processCommand();

	}

	private void logActionReplaced(String msg, RequestStateWrapper action) {
		logger.debug("{} replace the action object from {} to {}", msg,
				requestState.getActionName(),
				action.requestState.getActionName());
	}

	public RequestState getVlinkActiveCommands() {
		return requestState.getVlinkActiveCommands();
	}

	public void setTemporaryErrorOnRequest(VlinkError vlinkError) {
		getRequestStateTopParent().setTemporaryErrorOnRequest(vlinkError);
	}

	public boolean isCommandAvailable() {
		return requestState.isCommandAvailable();
	}
	
	/**
	 * Starts at the current state, not the top parent, then checks each ancestor. Returns true as
	 * soon as any one of them reports heavy load.
	 */
	public boolean isHeavyLoadOnMachine() {
		RequestStateBase requestUpLopper = requestState;
		do {
			if (requestUpLopper.isHeavyLoadOnMachine()) {
				return true;
			}
			
			requestUpLopper = requestUpLopper.getParentRequest();
		} while (requestUpLopper != null);
		
		return false;
	}

	public void releaseHandle() {
		getRequestStateTopParent().releaseHandle();
	}

	public void checkForAssuredTimeout() {

		requestState.checkForAssuredTimeout();

	}

}
