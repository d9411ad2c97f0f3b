/*
 * Checks automation task input before it is saved: single parameter values against a declared
 * type, and task DTOs for a name, a unique name and script pair, and a script or a command. Each
 * DTO rule that fails logs a localized message and throws it as an IllegalArgumentException or
 * EntityExistsException. The uniqueness count goes to the task service only when creating, or when
 * an update changes the name or the script. validateEntityNotNull turns a null lookup result into
 * a logged EntityNotFoundException.
 */
package com.branovia.automation.tasks.services;

import com.google.common.base.Strings;
import com.branovia.automation.tasks.AutomationScriptParameterType;
import com.branovia.automation.tasks.dtos.AutomationTaskDto;
import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.core.localization.services.Messages;

import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AutomationTaskValidator {

	private Logger logger = LoggerFactory.getLogger(getClass());
	private final static String TASK_NOT_FOUND = "Task not found";

	@Autowired
	private AutomationTaskService taskService;

	
	
	
	public AutomationTaskService getTaskService() {
		return taskService;
	}


	/**
	 * The type text is upper-cased and passed to valueOf, so an unknown type name throws
	 * IllegalArgumentException. Only NUMBER, BOOLEAN and IP are checked, and any other type passes
	 * whatever the value.
	 */
	public boolean validate(String value, String type) {
		
		
		AutomationScriptParameterType typeEnum = AutomationScriptParameterType.valueOf(type.toUpperCase());
		boolean valid = true;
		switch (typeEnum) {
		case NUMBER:
			try {
				// Float.parseFloat trims whitespace and accepts exponents and "NaN", so " 1e3 "
				// counts as a valid number.
				Float.parseFloat(value);
			} catch (NumberFormatException e) {
				valid = false;
			}
			break;
		case BOOLEAN:
			// Case does not matter, so "True" passes, while "yes" or "1" fail.
			String upperCaseValue = value.toUpperCase();
			if (!("TRUE".equals(upperCaseValue) || "FALSE".equals(upperCaseValue))) {
				valid = false;
			}
			break;
		case IP:
			Pattern pattern = Pattern.compile("((25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)");
			Matcher matcher = pattern.matcher(value);
			if (!matcher.matches()) {
				valid = false;
			}
			break;

		default:
			break;
		}
		return valid;
	}




	/**
	 * With no persisted task, the name and script pair is always checked for duplicates.
	 */
	public void validate(AutomationTaskDto automationTaskDto) {
		validate(automationTaskDto, null);
	}

	public void validate(AutomationTaskDto automationTaskDto, AutomationTask persistedTask) {
		// create task - check task name
		if (Strings.isNullOrEmpty(automationTaskDto.getName())) {
			String msg = Messages.message("automation-tasks.task-name-required"); //$NON-NLS-1$
            logger.error(msg);
			throw new IllegalArgumentException(msg);
		}

		// create task - check existence with the same task name and script name
		if (isTaskNameOrScriptChanged(automationTaskDto, persistedTask)
				&& (getTaskService().countByTaskAndScriptName(automationTaskDto.getName(),
						automationTaskDto.getScriptName()) != 0)) {
			String msg = Messages.message("automation-tasks.task-exists-with-name", //$NON-NLS-1$
					new String[] { automationTaskDto.getName(), automationTaskDto.getScriptName() });
            logger.error(msg);
			throw new EntityExistsException(msg);
		}

		// create task - check command and script Id, one should exists
		if (Strings.isNullOrEmpty(automationTaskDto.getExecutionCommand())
				&& automationTaskDto.getScriptId() == null) {
			String msg = Messages.message("automation-tasks.script-or-command-required"); //$NON-NLS-1$
            logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
	}
	
	private boolean isTaskNameOrScriptChanged(AutomationTaskDto automationTaskDto, AutomationTask persistedTask) {
		if (persistedTask == null) {
			return true;
		}

		return isTaskNameChanged(persistedTask, automationTaskDto)
				|| isScriptChanged(persistedTask, automationTaskDto);
	}

	private boolean isTaskNameChanged(AutomationTask automationTask, AutomationTaskDto automationTaskDto) {
		// equals is called on the persisted name, so the comparison is case-sensitive.
		return !((automationTask.getName()).equals(automationTaskDto.getName()));
	}

	/**
	 * The script counts as changed when only one side has a script, or when both have one with
	 * different ids. Both missing counts as unchanged.
	 */
	private boolean isScriptChanged(AutomationTask automationTask, AutomationTaskDto automationTaskDto) {
		AutomationScript automationScript = automationTask.getScript();
		Long automationScriptIdFromDto = automationTaskDto.getScriptId();
		boolean isScriptChanged = false;

		if (automationScript == null && automationScriptIdFromDto != null) {
			isScriptChanged = true;
		} else if (automationScript != null) {
			isScriptChanged = (automationScriptIdFromDto == null
					|| !(automationScript.getId()).equals(automationScriptIdFromDto));
		}
		return isScriptChanged;

	}
	
	public String taskNotFoundMessage() {
		return TASK_NOT_FOUND;
	}
	
	 /**
	  * func is called once. A non-null result is returned as is. On null, the message supplier is
	  * called, the message is logged if it is not null, and an EntityNotFoundException is thrown
	  * with it.
	  */
	 public <T> T validateEntityNotNull(Supplier<T>  func, Supplier<String> errorMsg) {
	    	T result = func.get();
	    	
			if (result == null) {
				String msg = errorMsg.get();
				if (msg != null) {
					logger.error(msg);
				}
				throw new EntityNotFoundException(msg);
			}
	    	return result;
	    }
}
