/*
 * Converts automation tasks, their parameter values and their exit code settings between persisted
 * entities and DTOs. Going out, toDto builds the task DTO and maps each child list through the
 * per-item toDto overloads via mapList, masking password values on the way. Coming in, toEntity
 * resolves the script, each script parameter and each script exit code by id through the script
 * service, passing the validator a message supplier for ids that do not resolve. Parameter values
 * are checked against their declared type and required flag, then password values are encrypted
 * with the constant key, or a masked value is swapped back for the value already stored. The DTO's
 * task id is handed down to the child conversions so they can reach that task's stored data.
 */
package com.branovia.automation.tasks.services;

import com.google.common.base.Strings;
import com.branovia.automation.tasks.AutomationScriptParameterType;
import com.branovia.automation.tasks.dtos.AutomationScriptParameterDto;
import com.branovia.automation.tasks.dtos.AutomationTaskDto;
import com.branovia.automation.tasks.dtos.AutomationTaskExitCodeDto;
import com.branovia.automation.tasks.dtos.AutomationTaskParameterDto;
import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptExitCode;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskExitCode;
import com.branovia.automation.tasks.entities.AutomationTaskParameterValue;
import com.branovia.automation.tasks.entities.AutomationTaskType;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.securestrings.services.SecureStringService;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Servicing converter of automation tasks. Converts the entities into and from the dto classes.
 */
@Component
public class AutomationTaskConverter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AutomationScriptService scriptService;

    @Autowired
    private AutomationTaskService taskService;

    @Autowired
    private AutomationTaskValidator validator;

    @Autowired
    private SecureStringService secureStringService;

    /**
     * Converts an automation task entity into the dto class version of it
     *
     * @param automationTask automation task entity to convert
     * @return converted dto class
     */
    public AutomationTaskDto toDto(AutomationTask automationTask) {

        // A task without a script is a command-line task: its category becomes "Command Line" and
        // its script name and id stay null.
        AutomationScript script = automationTask.getScript();
        boolean cmdTask = script == null;
        // The script name is three-way: null without a script, an empty string when a script
        // exists but the type is CMD, and the script's own name otherwise.
        return new AutomationTaskDto()
                .setId(automationTask.getId())
                .setName(automationTask.getName())
                .setDescription(automationTask.getDescription())
                .setCategory(cmdTask ? "Command Line" : script.getCategory())
                .setType(automationTask.getType() == null ? null : automationTask.getType().name())
                .setScriptName(cmdTask ? null : AutomationTaskType.CMD == automationTask.getType() ? "" : script.getName())
                .setScriptId(cmdTask ? null : script.getId())
                .setExecutionCommand(automationTask.getExecutionCommand())
                .setCreatedBy(automationTask.getCreatedBy() == null ? null : automationTask.getCreatedBy().getFullName())
                .setCreationTime(automationTask.getCreationTime().getTime())
                .setModifiedBy(automationTask.getModifiedBy() == null ? null : automationTask.getModifiedBy().getFullName())
                .setModificationTime(automationTask.getModificationTime().getTime())
                .setTimeOutSec(automationTask.getTimeOutSec())
                .setParameters(mapList(automationTask.getParameters(), this::toDto))
                .setExitCodes(mapList(automationTask.getExitCodes(), this::toDto));

    }

    /**
     * Converts an automation task parameter value entity into the dto class version of it
     *
     * @param taskParam automation task parameter value entity to convert
     * @return converted dto class
     */
    public AutomationTaskParameterDto toDto(AutomationTaskParameterValue taskParam) {
        // The DTO combines the script parameter's definition (its id, name, description, type and
        // required flag) with the task's own value id and value.
        AutomationScriptParameter param = taskParam.getParameter();
        String paramType = param.getType();
        // A null task value falls back to the script parameter's value before masking. For
        // example, a STRING parameter with task value null and script value "abc" yields "abc",
        // while a password parameter holding ciphertext yields the eight-asterisk mask.
        return (AutomationTaskParameterDto) new AutomationTaskParameterDto()
                .setScriptParamId(param.getId())
                .setId(taskParam.getId())
                .setName(param.getName())
                .setDescription(param.getDescription())
                .setType(paramType)
                .setRequired(param.getRequired())
                .setValue(convertIfPassword(paramType, taskParam.getValue() == null ? param.getValue() : taskParam.getValue()));
    }

    /**
     * Code, success flag and description come from the script's exit code definition. The id and
     * the post-execution action come from the task's own entry, and the script exit code's id goes
     * into scriptExitCode.
     */
    private AutomationTaskExitCodeDto toDto(AutomationTaskExitCode entity) {
        AutomationScriptExitCode exitCode = entity.getScriptExitCode();
        return (AutomationTaskExitCodeDto) new AutomationTaskExitCodeDto()
                .setScriptExitCode(exitCode.getId())
                .setPostExecutionAction(entity.getAction())
                .setCode(exitCode.getCode())
                .setSuccess(exitCode.getSuccess())
                .setDescription(exitCode.getDescription())
                .setId(entity.getId());
    }

    /**
     * Converts a dto class of an automation task into the entity version of it
     *
     * @param automationTaskDto dto class of automation task to convert
     * @return Converted entity class
     */
    public AutomationTask toEntity(AutomationTaskDto automationTaskDto) {
        // This id is not set on the returned entity. It is only passed to the parameter and exit
        // code conversions so they can look up what is stored for an existing task.
        Long id = automationTaskDto.getId();
        Long scriptId = automationTaskDto.getScriptId();
        // A null script id yields no script, which means a command-line task. The type string must
        // equal an AutomationTaskType constant name exactly, or Enum.valueOf throws
        // IllegalArgumentException.
        return new AutomationTask()
                .setScript(scriptId == null ? null :
                        validator.validateEntityNotNull(() -> scriptService.read(scriptId, true),
                        () -> Messages.message("automation-tasks.invalid-script-id", String.valueOf(scriptId))))
                .setName(automationTaskDto.getName())
                .setType(automationTaskDto.getType() == null ? null : AutomationTaskType.valueOf(automationTaskDto.getType()))
                .setDescription(automationTaskDto.getDescription())
                .setExecutionCommand(automationTaskDto.getExecutionCommand())
                .setTimeOutSec(automationTaskDto.getTimeOutSec())
                .setParameters(mapList(automationTaskDto.getParameters(), param -> toEntity(param, id)))
                .setExitCodes(mapList(automationTaskDto.getExitCodes(), exitCode -> toEntity(exitCode, id)));
    }

    /**
     * Converts a dto class of an automation task parameter value into the entity version of it
     *
     * @param parameterDto dto class of a task parameter value to convert
     * @return Converted entity class
     */
    public AutomationTaskParameterValue toEntity(AutomationTaskParameterDto parameterDto, Long taskId) {
        String value = parameterDto.getValue();

        Long scriptParamId = parameterDto.getScriptParamId();
        // The script parameter is resolved first, so an unknown scriptParamId fails before the
        // value is even examined.
        AutomationScriptParameter scriptParameter = validator.validateEntityNotNull(() -> scriptService.readParameterById(scriptParamId),
                () -> Messages.message("automation-tasks.invalid-script-param-id", String.valueOf(scriptParamId)));

        // The value is checked against the type sent in the DTO, not the script parameter's stored
        // type. A null or empty value passes unchecked unless the parameter is required, and in
        // that case the value is stored exactly as received.
        if (!Strings.isNullOrEmpty(value)) {
            String type = parameterDto.getType();
            if (!validator.validate(value, type)) {
                String msg = Messages.message("automation-tasks.wrong-value-type", parameterDto.getName(), value, type);
                logger.error(msg);
                throw new IllegalArgumentException(msg);
            }

            // Encryption happens only after validation, so the type check always sees the plain
            // value.
            value = encryptOrGetEncryptedIfPassword(taskId, value, scriptParameter, type);
        } else if (parameterDto.isRequired()) {
            String msg = Messages.message("automation-tasks.required-value-missing", parameterDto.getName());
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }

        // The value entity returned here carries neither its own id nor a link to the task.
        return new AutomationTaskParameterValue()
                .setValue(value)
                .setParameter(scriptParameter);

    }

    /**
     * Resolves the script exit code named by the DTO and records the task id on the built entity.
     * The DTO's own id is not carried over.
     */
    public AutomationTaskExitCode toEntity(AutomationTaskExitCodeDto dto, Long taskId) {
        AutomationScriptExitCode scriptExitCode = validator.validateEntityNotNull(() -> scriptService.readExitCodeById(dto.getScriptExitCode()),
                () -> Messages.message("automation-tasks.invalid-script-exit-code-id", String.valueOf(dto.getScriptExitCode())));

        return AutomationTaskExitCode.builder()
                .scriptExitCode(scriptExitCode)
                .action(dto.getPostExecutionAction())
                .taskId(taskId)
                .build();
    }

    /**
     * The type is upper-cased so it matches a constant name case-insensitively. Non-password
     * values are returned unchanged.
     */
    private String encryptOrGetEncryptedIfPassword(Long taskId, String value, AutomationScriptParameter scriptParameter, String type) {
        AutomationScriptParameterType typeEnum = AutomationScriptParameterType.valueOf(type.toUpperCase());
        if (AutomationScriptParameterType.PASSWORD.equals(typeEnum)) {
            // Only a value equal to the mask written by convertIfPassword triggers this lookup.
            // For a new task, where taskId is null, whatever was sent gets encrypted, even the
            // mask itself.
            if ("********".equals(value) && taskId != null) {
                // The masked value came back unchanged, so keep the stored encrypted value if there is one
                AutomationTaskParameterValue parameterValue = taskService.readParameterValueByTaskIdAndParameter(taskId, scriptParameter);
                if (parameterValue != null) {
                    value = parameterValue.getValue();
                } else {
                    // No stored value exists for this task and parameter, so the mask string
                    // itself is encrypted.
                    value = secureStringService.secureUsingConstantKey(value).getEncryptedContent();
                }
            } else {
                value = secureStringService.secureUsingConstantKey(value).getEncryptedContent();
            }
        }
        return value;
    }

    /**
     * Replaces a non-empty password value with the same eight asterisks that
     * encryptOrGetEncryptedIfPassword recognises; the two literals must stay identical. Null and
     * empty values come back as they are.
     */
    private String convertIfPassword(String type, String value) {
        AutomationScriptParameterType typeEnum = AutomationScriptParameterType.valueOf(type.toUpperCase());
        if (AutomationScriptParameterType.PASSWORD.equals(typeEnum) && !Strings.isNullOrEmpty(value)) {
            value = "********";
        }
        return value;
    }

    /**
     * A null input list gives null rather than an empty list. Elements that map to null are
     * dropped from the new list.
     */
    private <T, R> List<R> mapList(List<T> inList, Function<T, R> mapFunc) {
        if (inList == null) {
            return null;
        }
        return inList.stream()
                .map(mapFunc)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

}
