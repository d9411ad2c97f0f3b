/*
 * Translates automation scripts, their files, parameters and exit codes between entities and DTOs
 * in both directions. Outgoing non-empty password parameter values are replaced by a fixed mask.
 * Incoming parameter values must pass AutomationTaskValidator for their declared type, and
 * password values are then encrypted through SecureStringService. The exception is a mask sent
 * back for an existing script, which is replaced by the stored encrypted value, so an unchanged
 * password survives a round trip. Missing categories default to the GENERAL category, and null
 * list fields stay null.
 */
package com.branovia.automation.tasks.services;

import com.google.common.base.Strings;
import com.branovia.automation.tasks.AutomationScriptParameterType;
import com.branovia.automation.tasks.dtos.AutomationScriptDto;
import com.branovia.automation.tasks.dtos.AutomationScriptParameterDto;
import com.branovia.automation.tasks.dtos.ExitCodeDto;
import com.branovia.automation.tasks.dtos.ScriptFileDto;
import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptCategory;
import com.branovia.automation.tasks.entities.AutomationScriptExitCode;
import com.branovia.automation.tasks.entities.AutomationScriptFile;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationScriptType;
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

@Component
public class AutomationScriptConverter {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AutomationScriptFileService scriptFileService;
    @Autowired
    private AutomationScriptService scriptService;
    @Autowired
    private AutomationTaskValidator validator;
    @Autowired
    private SecureStringService secureStringService;

    public ScriptFileDto toDto(final AutomationScriptFile automationScriptFile) {
        return new ScriptFileDto().setId(automationScriptFile.getId()).setFileName(automationScriptFile.getName());
    }

    /**
     * Null file, type, creator and modifier become null fields, and null Boolean flags become
     * false. The creation and modification times are read without a null check, so both must be
     * set. Null exit-code or parameter lists stay null in the DTO.
     */
    public AutomationScriptDto toDto(final AutomationScript script) {
        return new AutomationScriptDto()
                .setId(script.getId())
                .setName(script.getName())
                .setFileName(script.getFile() == null ? null : script.getFile().getName())
                .setDescription(script.getDescription())
                .setCategory(script.getCategory())
                .setType(script.getType() == null ? null : script.getType().name())
                .setOs(script.getOsList())
                .setScriptFileId(script.getFile() == null ? null : script.getFile().getId())
                .setInlineScript(script.getInlineScript())
                .setCreatedBy(script.getCreatedBy() == null ? null : script.getCreatedBy().getFullName())
                .setCreationTime(script.getCreationTime().getTime())
                .setModifiedBy(script.getModifiedBy() == null ? null : script.getModifiedBy().getFullName())
                .setModificationTime(script.getModificationTime().getTime())
                .setExitCodes(mapList(script.getExitCodes(), this::toDto))
                .setParameters(mapList(script.getParameters(), this::toDto))
                .setBuiltIn(script.getBuiltIn() != null && script.getBuiltIn())
                .setActive(script.getActive() != null && script.getActive());
    }

    /**
     * A null required flag becomes false. The value passes through convertIfPassword, so a
     * non-empty password value is returned only as the mask.
     */
    AutomationScriptParameterDto toDto(final AutomationScriptParameter param) {
        return new AutomationScriptParameterDto().setId(param.getId()).setName(param.getName())
                .setType(param.getType()).setDescription(param.getDescription())
                .setValue(convertIfPassword(param.getType(), param.getValue()))
                .setRequired(param.getRequired() != null && param.getRequired());
    }

    /**
     * The type string is upper-cased before Enum.valueOf, so "password" matches PASSWORD, and a
     * name matching no constant throws IllegalArgumentException. Null or empty password values are
     * returned unchanged, which lets the client tell an unset password from a set one.
     */
    private String convertIfPassword(final String type, final String value) {
        AutomationScriptParameterType typeEnum = AutomationScriptParameterType.valueOf(type.toUpperCase());
        if (AutomationScriptParameterType.PASSWORD.equals(typeEnum) && !Strings.isNullOrEmpty(value)) {
            return "********";
        }
        return value;
    }

    /**
     * A null code is sent as 0, and a null success flag as false.
     */
    private ExitCodeDto toDto(final AutomationScriptExitCode exitCode) {
        return new ExitCodeDto().setId(exitCode.getId()).setCode(exitCode.getCode() == null ? 0 : exitCode.getCode().intValue())
                .setDescription(exitCode.getDescription()).setSuccess(exitCode.getSuccess() != null && exitCode.getSuccess());
    }

    /**
     * The DTO's own id, not any path id, keys the lookup of stored password parameters. The type
     * string goes to AutomationScriptType.valueOf without a case change, so it must match a
     * constant name exactly. A file id is resolved to its entity through scriptFileService.
     */
    public AutomationScript toEntity(final AutomationScriptDto automationScriptDto) {
        Long id = automationScriptDto.getId();
        return new AutomationScript()
                .setName(automationScriptDto.getName())
                .setFile(automationScriptDto.getScriptFileId() == null ? null : scriptFileService.read(automationScriptDto.getScriptFileId()))
                .setDescription(automationScriptDto.getDescription())
                .setCategory(getDefaultIfEmpty(automationScriptDto.getCategory()))
                .setType(automationScriptDto.getType() == null ? null : AutomationScriptType.valueOf(automationScriptDto.getType()))
                .setOsList(automationScriptDto.getOs())
                .setInlineScript(automationScriptDto.getInlineScript())
                .setExitCodes(mapList(automationScriptDto.getExitCodes(), this::toEntity))
                .setParameters(mapList(automationScriptDto.getParameters(), param -> toEntity(param, id)))
                .setBuiltIn(automationScriptDto.isBuiltIn()).setActive(automationScriptDto.isActive());
    }

    /**
     * Null and empty both fall back to the GENERAL category name; a string of spaces is kept as
     * given.
     */
    private String getDefaultIfEmpty(String category) {
        if (category != null && !category.isEmpty()) {
            return category;
        }
        return AutomationScriptCategory.GENERAL.getName();
    }

    /**
     * Null or empty values skip both type validation and encryption and are stored as given. Any
     * other value must pass validator.validate for the declared type. If it fails, the localized
     * message naming the parameter, value and type is logged and thrown as
     * IllegalArgumentException.
     */
    AutomationScriptParameter toEntity(final AutomationScriptParameterDto dto, final Long id) {
        String value = dto.getValue();
        String type = dto.getType();
        if (value != null && !value.isEmpty()) {
            if (!validator.validate(value, type)) {
                String msg = Messages.message("automation-tasks.wrong-value-type", new String[]{dto.getName(), value, type});
                logger.error(msg);
                throw new IllegalArgumentException(msg);
            }
            value = encryptOrGetEncryptedIfPassword(dto, id, value, type);
        }
        return new AutomationScriptParameter()
                .setName(dto.getName()).setType(type).setDescription(dto.getDescription()).setValue(value)
                .setRequired(dto.isRequired());
    }

    /**
     * Non-password types pass through unchanged. For a password, the mask arriving with a script
     * id means the value is unchanged, so the stored value of that script's parameter with the
     * same name is reused as is. Without an id, or when no such parameter exists, the incoming
     * text is encrypted with the constant key as the new value, even if it is the mask itself.
     */
    private String encryptOrGetEncryptedIfPassword(final AutomationScriptParameterDto dto, final Long id, String value, final String type) {
        AutomationScriptParameterType typeEnum = AutomationScriptParameterType.valueOf(type.toUpperCase());
        if (AutomationScriptParameterType.PASSWORD.equals(typeEnum)) {
            if ("********".equals(value) && id != null) {
                AutomationScriptParameter parameter = scriptService.readParameterByScriptIdAndName(id, dto.getName());
                if (parameter != null) {
                    value = parameter.getValue();
                } else {
                    value = secureStringService.secureUsingConstantKey(value).getEncryptedContent();
                }
            } else {
                value = secureStringService.secureUsingConstantKey(value).getEncryptedContent();
            }
        }
        return value;
    }

    private AutomationScriptExitCode toEntity(final ExitCodeDto dto) {
        return new AutomationScriptExitCode()
                .setCode(dto.getCode()).setDescription(dto.getDescription()).setSuccess(dto.isSuccess());
    }

    /**
     * A null list maps to null rather than an empty list, and any element mapped to null is
     * dropped from the result.
     */
    private <T, R> List<R> mapList(final List<T> inList, final Function<T, R> mapFunc) {
        if (inList == null) {
            return null;
        }
        return inList.stream().map(mapFunc).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
