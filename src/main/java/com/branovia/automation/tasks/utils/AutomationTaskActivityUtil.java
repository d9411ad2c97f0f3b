package com.branovia.automation.tasks.utils;

import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;

/**
 * Both methods taking a compressed flag return a byte form and a size form, so a caller should
 * pass the same flag to each to keep the pair matched.
 */
public interface AutomationTaskActivityUtil {

	byte[] getContent(AutomationTaskActivity measure, boolean compressed);

	long getContentSize(AutomationTaskActivity measure, boolean compressed);

	byte[] getInternalScriptContent(AutomationTaskActivity activity, boolean compressed);

	long getInternalScriptContentSize(AutomationTaskActivity activity);

	String getInternalScriptName(AutomationTaskActivity activity, boolean calculate);

	String buildCommandArgs(AutomationTaskActivity task);

	AutomationTaskActivityState calculateState(AutomationTaskActivity activity);
}
