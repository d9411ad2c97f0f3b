/*
 * Maps an action and the endpoint's situation to a numeric priority, where values above
 * STATUS_AFTER_EXPIRATION count as high priority.
 */
package com.branovia.es.sm;

import com.branovia.es.data.ActionTypeEnum;

public class CommandToPriorityMapper {

	private static final int STATUS_AFTER_FAILURE = 2;
	private static final int STATUS_NO_CONNECTOR = 3;
	private static final int SCHEDULED_STATUS = 4;
	/**
	 * This value is never returned here; it serves only as the high-priority threshold.
	 */
	private static final int STATUS_AFTER_EXPIRATION = 5;
	private static final int NON_STATUS_COMMAND = 6;
	private static final int RUN_SCRIPT_COMMAND = 7;
	private static final int STATUS_AFTER_COMMAND = 8;

	private static int getPriorityOfStatusAfterFailure(){ return STATUS_AFTER_FAILURE;}
	private static int getPriorityOfStatusNoVlink(){ return STATUS_NO_CONNECTOR;}
	public static int getPriorityOfScheduledStatus(){ return SCHEDULED_STATUS;}
	public static int getPriorityOfNonStatusCommand(){ return NON_STATUS_COMMAND;}
	public static int getPriorityForRunScriptCommand(){ return RUN_SCRIPT_COMMAND;}
	private static int getPriorityOfStatusAfterCommand(){ return STATUS_AFTER_COMMAND;}

	public static boolean isHighPriorityCommand(int commandsPriority) {
		// Priorities 6, 7 and 8 count as high; 2 to 5 do not.
		return (commandsPriority > STATUS_AFTER_EXPIRATION);
	}


	/**
	 * The checks run in order and the first match wins. Run-script actions give 7. Any other
	 * non-status action, or any user-requested status, gives 6. A scheduled status then gives 8
	 * with active commands, 2 after failures, 3 with no connector, and 4 otherwise. For example, a
	 * scheduled GET_STATUS with an error counter of 1 and no connector gives 2, because failure is
	 * checked first.
	 */
	public static int getPriorityOfCommand(ActionTypeEnum action, boolean hasActiveCommands, int statusCmdErrorCounter, boolean isVlinkInstalled, boolean requestByUser){

		if (ActionTypeEnum.RUN_SCRIPT.equals(action) || ActionTypeEnum.RUN_SCRIPT_TO_FILE.equals(action)){
			return getPriorityForRunScriptCommand() ;
		}

		if (!ActionTypeEnum.GET_STATUS.equals(action) || requestByUser){
			return getPriorityOfNonStatusCommand();
		}

		if (hasActiveCommands){
			return getPriorityOfStatusAfterCommand();
		}

		if (statusCmdErrorCounter > 0){
			return getPriorityOfStatusAfterFailure();
		}

		if (!isVlinkInstalled){
			return getPriorityOfStatusNoVlink();
		}

		return getPriorityOfScheduledStatus();
	}

}
