package com.branovia.automation.tasks.utils;

import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;

/**
 * Both methods taking an isUnixSystem flag return a byte form and a size form, so a caller should
 * pass the same flag to each to keep the pair matched.
 */
public interface AutomationTaskActivityUtil {

	byte[] getContent(AutomationTaskActivity taskActivity, boolean isUnixSystem);

	long getContentSize(AutomationTaskActivity taskActivity, boolean isUnixSystem);

	byte[] getInternalScriptContent(AutomationTaskActivity activity, boolean isUnixSystem);

	long getInternalScriptContentSize(AutomationTaskActivity activity);

	String getInternalScriptName(AutomationTaskActivity activity, boolean isUnixSystem);

	String buildCommandArgs(AutomationTaskActivity activity);

	AutomationTaskActivityState calculateState(AutomationTaskActivity activity);
}
