/*
 * Produces what an agent runs for an automation task activity. Tasks without an execution command
 * use the activity's stored content or plain name=value arguments. Tasks with a command template
 * get it filled in: each @name placeholder is replaced by a parameter value, and @file by the
 * script name. Shell, Python, awk and Perl files that lack a shebang get one prepended. getContent
 * and getContentSize reload the activity inside txExec, copy the caller's transient parameters
 * onto the reloaded task, then follow the same branch logic. calculateState maps the agent item
 * status and the activity exit status to a display state.
 */
package com.branovia.automation.tasks.utils;

import com.google.common.base.Strings;
import com.branovia.automation.tasks.AutomationScriptParameterType;
import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.entities.AutomationActivityExitStatus;
import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.AutomationTaskParameterValue;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.services.AutomationTaskService;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.os.OsName;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AutomationTaskActivityUtilImpl implements AutomationTaskActivityUtil {

    final Pattern variablePattern = Pattern.compile("([\\s,\\\\,/]|^)@(\\w+)");
    /**
     * Any whitespace in a substituted value causes getValue to wrap the value in double quotes.
     */
    final Pattern specialsPattern = Pattern.compile("\\s");
    private final SecureStringService secureStringService;
    private final AutomationTaskActivityService automationTaskActivityService;
    private final TransactionalExecutor txExec;
    private final AutomationTaskService automationTaskService;

    @Autowired
    public AutomationTaskActivityUtilImpl(final SecureStringService secureStringService, final AutomationTaskActivityService automationTaskActivityService, final TransactionalExecutor txExec,
                                          final AutomationTaskService automationTaskService) {
        this.secureStringService = secureStringService;
        this.automationTaskActivityService = automationTaskActivityService;
        this.txExec = txExec;
        this.automationTaskService = automationTaskService;
    }

    public String buildCommandArgs(final AutomationTaskActivity taskActivity) {
        // Returns null whenever a command template exists, because the arguments are then
        // substituted into that command.
        final AutomationTask task = automationTaskService.read(taskActivity.getTask().getId(), false);
        //if an execution command for this task exists return null since command args will be included in the execution command
        if (!Strings.isNullOrEmpty(task.getExecutionCommand())) {
            return null;
        }
        StringBuilder commandArg = new StringBuilder();
        List<AutomationTaskParameterValue> parameters = task.getParameters();
        for (AutomationTaskParameterValue value : parameters) {
            // Each pair ends with a space, and trim drops the final one. With port=22 and a null
            // user value, the result is "port=22 user=".
            commandArg.append(value.getParameter().getName()).append('=').append(Strings.nullToEmpty(getValueForTask(value))).append(' ');
        }
        return commandArg.toString().trim();
    }

    private String getValueForTask(AutomationTaskParameterValue value) {
        String type = value.getParameter().getType();
        // The stored type string is matched case-insensitively to the enum, so an unknown type
        // name throws IllegalArgumentException. PASSWORD values go through readConstantKey rather
        // than being used as stored.
        AutomationScriptParameterType typeEnum = AutomationScriptParameterType.valueOf(type.toUpperCase());
        if (AutomationScriptParameterType.PASSWORD == typeEnum) {
            return secureStringService.readConstantKey(new SecureString(value.getValue()));
        } else {
            return value.getValue();
        }
    }

    public byte[] getContent(final AutomationTaskActivity taskActivity, boolean isUnixSystem) {
        return txExec.invoke(() -> {
            // The activity is reloaded inside the transaction so its task, script and parameters
            // are read there. The reloaded task does not carry the caller's transient parameters,
            // so they are copied over on the next line.
            final AutomationTaskActivity attachedActivity = automationTaskActivityService.getActivityById(taskActivity.getId());
            AutomationTask task = attachedActivity.getTask();
            task.setTransientParameters(taskActivity.getTask().getTransientParameters());
            byte[] content;
            if (Strings.isNullOrEmpty(task.getExecutionCommand())) {
                content = attachedActivity.getContent();
            } else {
                if (task.getScript() != null) {
                    // When a script is attached but the template never mentions @file, the script
                    // is put in front. On Unix, a command of "-v" becomes "./@file -v", which
                    // substitutes to something like "./deploy.sh -v".
                    if (!task.getExecutionCommand().contains("@file")) {
                        final String currDir= (isUnixSystem ? "./" : "");
                        task.setExecutionCommand(currDir+"@file " + task.getExecutionCommand());
                    }
                }
                // getBytes uses the platform default charset.
                content = buildExecutionCommand(task, task.getParameters(), isUnixSystem)
                        .toString()
                        .trim()
                        .getBytes();
            }

            // The shebang is chosen from the activity's file name, and AIX endpoints get ksh
            // instead of bash.
            return addInterpreterIfNeeded(attachedActivity.getName(isUnixSystem), content, isAixOs(attachedActivity));
        });
    }

    private boolean isAixOs(AutomationTaskActivity taskActivity) {
        // Follows the agent task item, then its endpoint server, then that server's OS name, so
        // the activity must already be assigned to an agent.
        return taskActivity.getAgentTaskItem().getEndpointServer().getOsName().isOfOsType(OsName.ALL_AIX);
    }

    public long getContentSize(final AutomationTaskActivity taskActivity, boolean isUnixSystem) {
        return txExec.invoke(() -> {
            final AutomationTaskActivity attachedActivity = automationTaskActivityService.getActivityById(taskActivity.getId());
            AutomationTask task = attachedActivity.getTask();
            task.setTransientParameters(taskActivity.getTask().getTransientParameters());
            long size;
            if (Strings.isNullOrEmpty(task.getExecutionCommand())) {
                size = attachedActivity.getContentSize();
            } else {
                if (task.getScript() != null) {
                    if (!task.getExecutionCommand().contains("@file")) {
                        final String currDir= (isUnixSystem ? "./" : "");
                        task.setExecutionCommand(currDir+"@file " + task.getExecutionCommand());
                    }
                }
                // This repeats getContent's command-building steps, so for command tasks the size
                // is that of the bytes getContent builds, shebang included.
                final byte[] content = buildExecutionCommand(task, task.getParameters(), isUnixSystem)
                        .toString()
                        .trim()
                        .getBytes();
                size = addInterpreterIfNeeded(attachedActivity.getName(isUnixSystem), content, isAixOs(attachedActivity)).length;
            }
            return size;
        });

    }

    public byte[] getInternalScriptContent(final AutomationTaskActivity taskActivity, boolean isUnixSystem) {
        try {
            // The shebang is chosen from the script's execution name for the target system.
            return addInterpreterIfNeeded(getInternalScriptName(taskActivity, isUnixSystem), taskActivity.getTask().getScript().getContent(), isAixOs(taskActivity));
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException("IO error while reading automation script content", e);
        }

    }

    public long getInternalScriptContentSize(final AutomationTaskActivity taskActivity) {
        try {
            return taskActivity.getTask().getScript().getContentSize();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getInternalScriptName(final AutomationTaskActivity taskActivity, boolean isUnixSystem) {
        return getScriptNameForExecution(taskActivity.getTask().getScript(), isUnixSystem);
    }

    @Override
    public AutomationTaskActivityState calculateState(AutomationTaskActivity taskActivity) {
        // PENDING remains the result when the activity, its agent item or the item's status is
        // null, or when the status matches no case below.
        AutomationTaskActivityState state = AutomationTaskActivityState.PENDING;
        if (taskActivity != null && taskActivity.getAgentTaskItem() != null && taskActivity.getAgentTaskItem().getStatus() != null) {
            switch (taskActivity.getAgentTaskItem().getStatus()) {
                case QUEUED:
                    state = AutomationTaskActivityState.IN_PROGRESS;
                    break;
                case DONE:
                    // A finished item is judged by the script's exit status. Any value other than
                    // SUCCESS or FAILURE, including null, counts as ERROR.
                    if (AutomationActivityExitStatus.SUCCESS.equals(taskActivity.getExitStatus())) {
                        state = AutomationTaskActivityState.SUCCEEDED;
                    } else if (AutomationActivityExitStatus.FAILURE.equals(taskActivity.getExitStatus())) {
                        state = AutomationTaskActivityState.FAILED;
                    } else {
                        state = AutomationTaskActivityState.ERROR;
                    }
                    break;
                case CANCELLED:
                    state = AutomationTaskActivityState.CANCELLED;
                    break;
                case FAILED:
                    // An agent-side failure is reported as ERROR. FAILED is used only for a script
                    // that ran and exited with FAILURE.
                    state = AutomationTaskActivityState.ERROR;
                    break;
            }
        }
        return state;
    }

    private String getScriptNameForExecution(AutomationScript script, boolean isUnixSystem) {
        return script.getNameForExecution(isUnixSystem);
    }


    public StringBuffer buildExecutionCommand(final AutomationTask task, final List<AutomationTaskParameterValue> parameters, boolean isUnixSystem) {
        // "file" is inserted before the parameters, so a parameter named file replaces the script
        // name.
        final Map<String, String> valueMap = new TreeMap<>();
        if (task.getScript() != null) {
            valueMap.put("file", getScriptNameForExecution(task.getScript(), isUnixSystem));
        }
        for (final AutomationTaskParameterValue value : parameters) {
            // A null value is stored as is; getValue turns it into an empty string during
            // substitution.
            valueMap.put(value.getParameter().getName(), getValueForTask(value));
        }
        // Example: the template "@file --host @host" with file=run.sh and host="my host" yields
        // run.sh --host "my host".
        return replaceValues(task.getExecutionCommand(), valueMap);
    }

    private byte[] addInterpreterIfNeeded(final String name, byte[] content, boolean useKsh) {
        // Only the text after the last dot is compared, case-insensitively, so "a.tar.SH" counts
        // as sh. Names without a dot, or with other extensions, come back unchanged.
        int extensionIndex = name.lastIndexOf('.');
        if (extensionIndex >= 0) {
            final String extension = name.substring(extensionIndex + 1);
            switch (extension.toLowerCase()) {
                case "sh":
                    // The blank line after the shebang separates it from the script body.
                    content = addInterpreterIfNeededHelper("#!/usr/bin/env " + (useKsh ? "ksh\n\n" : "bash\n\n"), content);
                    break;
                case "py":
                    content = addInterpreterIfNeededHelper("#!/usr/bin/env python\n\n", content);
                    break;
                case "awk":
                    content = addInterpreterIfNeededHelper("#!/usr/bin/awk -f\n\n", content);
                    break;
                case "pl":
                    content = addInterpreterIfNeededHelper("#!/usr/bin/env perl\n\n", content);
                    break;
                default:
                    break;
            }
        }
        return content;
    }

    private byte[] addInterpreterIfNeededHelper(String interpreter, byte[] content) {
        // The bytes are decoded only to test for a leading "#!". Content that already has a
        // shebang is returned untouched.
        final String contentStr = new String(content);
        if (!contentStr.startsWith("#!")) {
            final byte[] interb = interpreter.getBytes();
            // The new array holds the interpreter line followed by the original bytes, so its
            // length is the sum of both lengths.
            final byte[] arr = new byte[interb.length + content.length];
            System.arraycopy(interb, 0, arr, 0, interb.length);
            System.arraycopy(content, 0, arr, interb.length, content.length);
            content = arr;
        }
        return content;
    }

    private StringBuffer replaceValues(final String template, final Map<String, String> values) {

        // appendReplacement and appendTail copy the text between and after matches into this
        // buffer, leaving text outside placeholders unchanged.
        final StringBuffer sb = new StringBuffer();
        Matcher matcher = variablePattern.matcher(template);
        while (matcher.find()) {
            String key = matcher.group(2);
            // Group 1 is put back because the match consumed the separator before @.
            // quoteReplacement makes $ and backslashes in values literal rather than group
            // references.
            String replacement = matcher.group(1) + getValue(values, key);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb;
    }

    private String getValue(Map<String, String> values, String key) {
        // A placeholder with no matching key is replaced by an empty string, so "@missing"
        // vanishes from the command.
        String value = Strings.nullToEmpty(values.get(key));
        // Values with whitespace are quoted so they stay one argument. A value already starting
        // with a double quote is assumed to be quoted and is left alone.
        if (specialsPattern.matcher(value).find() && !value.startsWith("\"")) {
            return "\"" + value + "\"";
        }
        return value;
    }
}
