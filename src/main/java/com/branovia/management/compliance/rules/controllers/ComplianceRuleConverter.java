/*
 * Converts compliance rules between three shapes: persisted entities, request/response DTOs and
 * the business objects handed to the service. On the read path, toDto takes an entity to a DTO and
 * delegates to enum-mapping and scheduler helpers. On the write path, toBo takes a DTO to a BO,
 * and the public toDao overloads map BO values to entity enums and scheduler entities. Every enum
 * switch logs and throws IllegalStateException on a constant it does not list, and a null passed
 * to an unguarded switch throws NullPointerException. Scheduler exception types are stored as one
 * comma-separated string, written sorted and split again on read.
 */
package com.branovia.management.compliance.rules.controllers;

import com.branovia.core.localization.services.Messages;
import com.branovia.management.compliance.rules.bos.ComplianceRuleBo;
import com.branovia.management.compliance.rules.bos.TimeFrameBo;
import com.branovia.management.compliance.rules.bos.TimeFramesSchedulerBo;
import com.branovia.management.compliance.rules.dtos.ComplianceRuleDto;
import com.branovia.management.compliance.rules.dtos.TimeFrameDto;
import com.branovia.management.compliance.rules.dtos.TimeFramesSchedulerDto;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRetryStrategy;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.entities.ComplianceRuleScheduler;
import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.management.compliance.rules.entities.TimeFrame;
import com.branovia.model.SavedFilter;
import com.branovia.rest.dtos.SimpleDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ComplianceRuleConverter {

    /**
     * Used only to log the unsupported constant in the default branches, just before each
     * IllegalStateException is thrown.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Builds the full response DTO. The name feeds both displayName and name, and the owner and
     * last modifier are shown as "first last" with a single space. The management service and tool
     * version are filled only when the rule has an agent package; otherwise both are null. The fix
     * strategy is rebuilt from the stored retry strategy and the auto-remediable flag together.
     * Owner, modify user, modify date, condition, severity, applied-for and filter are read
     * without null checks, so each must be present.
     */
    public ComplianceRuleDto toDto(ComplianceRule complianceRule) {
        return new ComplianceRuleDto()
                .setId(complianceRule.getId())
                .setDisplayName(complianceRule.getName())
                .setName(complianceRule.getName())
                .setManagementToolVersion(complianceRule.getAgentPackage() != null ? complianceRule.getAgentPackage().getAgent().getVersion() : null)
                .setCondition(toDto(complianceRule.getCondition()))
                .setManagementService(complianceRule.getAgentPackage() != null ? new SimpleDto()
                        .setId(complianceRule.getAgentPackage().getId())
                        .setDisplayName(complianceRule.getAgentPackage().getFullName()) : null)
                .setSmartGroups(toDto(complianceRule.getFilter()))
                .setAppliedFor(toBo(complianceRule.getAppliedFor()))
                .setFixStrategy(toBo(complianceRule.getRetryStrategy(), complianceRule.isAutoRemediable()))
                .setOwner(complianceRule.getOwner().getFirstName() + " " + complianceRule.getOwner().getLastName())
                .setOwnerId(complianceRule.getOwner().getId())
                .setLastModifier(complianceRule.getModifyUser().getFirstName() + " " + complianceRule.getModifyUser().getLastName())
                .setLastModified(complianceRule.getModifyDate().getTime())
                .setSeverity(toDto(complianceRule.getSeverity()))
                .setEnabled(complianceRule.isEnabled())
                .setTimeFramesScheduler(toDto(complianceRule.getScheduler()));
    }

    /**
     * Turns a request DTO into the BO for the service, taking the tool id from the caller rather
     * than from the body. An absent appliedFor defaults to SERVICE, and an absent management
     * service leaves its id null.
     */
    ComplianceRuleBo toBo(ComplianceRuleDto dto, long toolId) {
        ComplianceRuleBo result = new ComplianceRuleBo();
        // At most one smart group is accepted. Null or empty leaves the smart group id unset, and
        // one group supplies its id. Two or more are rejected with a localized
        // IllegalArgumentException before anything else is set.
        if (CollectionUtils.isNotEmpty(dto.getSmartGroups())) {
            if (dto.getSmartGroups().size() > 1) {
                throw new IllegalArgumentException(Messages.message("compliance_rule_create_multiple_smart_groups"));
            }
            result.setSmartGroupId(dto.getSmartGroups().iterator().next().getId());
        }
        // Severity and fix strategy pass through unchanged, null included. The toDao mappings are
        // where a null severity becomes MEDIUM and a null fix strategy becomes NO_RETRY.
        return result.setFixStrategy(dto.getFixStrategy())
                .setName(dto.getName()).setCondition(dto.getCondition())
                .setEnabled(dto.getEnabled())
                .setToolId(toolId)
                .setAppliedFor(dto.getAppliedFor() == null ? ComplianceRuleBo.AppliedFor.SERVICE : dto.getAppliedFor())
                .setManagementServiceId(dto.getManagementService() != null ? dto.getManagementService().getId() : null)
                .setOwnerId(dto.getOwnerId())
                .setSeverity(dto.getSeverity())
                .setScheduler(toBo(dto.getTimeFramesScheduler()));
    }

    /**
     * A null scheduler DTO gives a null BO. Otherwise the time zone and exception types are copied
     * and the time frames are converted one by one.
     */
    private TimeFramesSchedulerBo toBo(TimeFramesSchedulerDto timeFramesSchedulerDto) {
        if (timeFramesSchedulerDto == null) {
            return null;
        }
        TimeFramesSchedulerBo timeFramesSchedulerBo = new TimeFramesSchedulerBo();
        List<TimeFrameDto> timeFrames = timeFramesSchedulerDto.getTimeFrames();
        timeFramesSchedulerBo
                .setTimeZone(timeFramesSchedulerDto.getTimeZone())
                .setExceptionTypes(timeFramesSchedulerDto.getExceptionTypes())
                .setTimeFrames(convertTimeFramesToBo(timeFrames));
        return timeFramesSchedulerBo;
    }

    private List<TimeFrameBo> convertTimeFramesToBo(List<TimeFrameDto> timeFrames) {
        // A missing list becomes an empty list, so a BO built here never carries null time frames;
        // toDao(TimeFramesSchedulerBo) streams that list without a check.
        if (timeFrames == null) {
            return Collections.emptyList();
        }
        return timeFrames.stream().map(this::toBo).collect(Collectors.toList());
    }

    private TimeFrameBo toBo(TimeFrameDto timeFrameDto) {
        // Null entries inside the list stay null in the result rather than being dropped.
        if (timeFrameDto == null) {
            return null;
        }
        TimeFrameBo timeFrameBo = new TimeFrameBo();
        timeFrameBo
                .setGroupId(timeFrameDto.getGroupId())
                .setDay(timeFrameDto.getDay())
                .setStart(timeFrameDto.getStart())
                .setEnd(timeFrameDto.getEnd());
        return timeFrameBo;
    }

    /**
     * A null severity falls back to MEDIUM; LOW, MEDIUM and HIGH map to the entity constants of
     * the same name.
     */
    public ComplianceSeverity toDao(ComplianceRuleBo.Severity severity) {
        ComplianceSeverity result = ComplianceSeverity.MEDIUM;
        if (severity != null) {
            switch (severity) {
                case LOW:
                    result = ComplianceSeverity.LOW;
                    break;
                case MEDIUM:
                    result = ComplianceSeverity.MEDIUM;
                    break;
                case HIGH:
                    result = ComplianceSeverity.HIGH;
                    break;
                default:
                    logger.error("Failed to convert compliance rule severity {} since it is not supported", severity);
                    throw new IllegalStateException();
            }
        }
        return result;
    }

    /**
     * Maps each constant to the one with the same name. Unlike the severity mapping there is no
     * null default, so appliedFor must not be null.
     */
    public AppliedFor toDao(ComplianceRuleBo.AppliedFor appliedFor) {
        AppliedFor result;
        switch (appliedFor) {
            case TOOL:
                result = AppliedFor.TOOL;
                break;
            case SERVICE:
                result = AppliedFor.SERVICE;
                break;
            default:
                logger.error("Failed to convert compliance appliedFor {} since it is not supported", appliedFor);
                throw new IllegalStateException();
        }
        return result;
    }

    /**
     * Maps each constant to the one with the same name, with no null default, so the condition
     * must not be null.
     */
    public ComplianceCondition toDao(ComplianceRuleBo.Condition condition) {
        ComplianceCondition result;
        switch (condition) {
            case SHOULD_EXIST:
                result = ComplianceCondition.SHOULD_EXIST;
                break;
            case SHOULD_NOT_EXIST:
                result = ComplianceCondition.SHOULD_NOT_EXIST;
                break;
            default:
                logger.error("Failed to convert compliance condition {} since it is not supported", condition);
                throw new IllegalStateException();
        }
        return result;
    }

    /**
     * True for any non-null strategy other than OFF, so ONCE, MODERATELY and AGGRESSIVELY all mark
     * a rule auto-remediable. Together with toDao(FixStrategy) this yields the flag and retry
     * strategy pair that toBo(ComplianceRetryStrategy, boolean) reads back.
     */
    public boolean isAutoRemediatable(ComplianceRuleBo.FixStrategy fixStrategy) {
        return ComplianceRuleBo.FixStrategy.OFF != fixStrategy && fixStrategy != null;
    }

    /**
     * OFF and null keep the rule's default NO_RETRY (the column is non-null); the rule's
     * auto-remediable flag is what marks them off. ONCE is stored as NO_RETRY.
     */
    public ComplianceRetryStrategy toDao(ComplianceRuleBo.FixStrategy fixStrategy) {
        ComplianceRetryStrategy result = ComplianceRetryStrategy.NO_RETRY;
        if (fixStrategy != null) {
            switch (fixStrategy) {
                case OFF:
                    break;
                case ONCE:
                    result = ComplianceRetryStrategy.NO_RETRY;
                    break;
                case MODERATELY:
                    result = ComplianceRetryStrategy.MODERATELY;
                    break;
                case AGGRESSIVELY:
                    result = ComplianceRetryStrategy.AGGRESSIVELY;
                    break;
                default:
                    logger.error("Failed to convert compliance fix strategy {} since it is not supported", fixStrategy);
                    throw new IllegalStateException();
            }
        }
        return result;
    }

    public ComplianceRuleBo.Condition toDto(ComplianceCondition condition) {
        ComplianceRuleBo.Condition result;
        switch (condition) {
            case SHOULD_EXIST:
                result = ComplianceRuleBo.Condition.SHOULD_EXIST;
                break;
            case SHOULD_NOT_EXIST:
                result = ComplianceRuleBo.Condition.SHOULD_NOT_EXIST;
                break;
            default:
                logger.error("Failed to convert compliance condition {} since it is not supported", condition);
                throw new IllegalStateException();
        }
        return result;
    }

    public ComplianceRuleBo.AppliedFor toBo(AppliedFor appliedFor) {
        ComplianceRuleBo.AppliedFor result;
        switch (appliedFor) {
            case TOOL:
                result = ComplianceRuleBo.AppliedFor.TOOL;
                break;
            case SERVICE:
                result = ComplianceRuleBo.AppliedFor.SERVICE;
                break;
            default:
                logger.error("Failed to convert applyFor {} since it is not supported", appliedFor);
                throw new IllegalStateException();
        }
        return result;
    }

    /**
     * Inverse of the write mapping. The result is OFF whenever auto-remediation is disabled or no
     * strategy is stored; otherwise NO_RETRY reads as ONCE and the others keep their names. Round
     * trip: OFF is written as NO_RETRY with the flag false and reads back as OFF, while ONCE is
     * written as NO_RETRY with the flag true and reads back as ONCE.
     */
    public ComplianceRuleBo.FixStrategy toBo(ComplianceRetryStrategy strategy, boolean autoRemediationEnabled) {
        ComplianceRuleBo.FixStrategy result = ComplianceRuleBo.FixStrategy.OFF;
        if (autoRemediationEnabled && strategy != null) {
            switch (strategy) {
                case NO_RETRY:
                    result = ComplianceRuleBo.FixStrategy.ONCE;
                    break;
                case MODERATELY:
                    result = ComplianceRuleBo.FixStrategy.MODERATELY;
                    break;
                case AGGRESSIVELY:
                    result = ComplianceRuleBo.FixStrategy.AGGRESSIVELY;
                    break;
                default:
                    logger.error("Failed to convert compliance retry strategy {} since it is not supported", strategy);
                    throw new IllegalStateException();
            }
        }
        return result;
    }

    /**
     * Wraps the single saved filter as a one-element smart group list, which matches the one-group
     * limit in toBo; the filter must not be null.
     */
    private List<SimpleDto> toDto(SavedFilter savedFilter) {
        return Collections.singletonList(new SimpleDto().setId(savedFilter.getId()).setDisplayName(savedFilter.getName()));
    }

    /**
     * Returns null both when there is no scheduler and when it has no time frames, so a stored
     * time zone or exception types are dropped from the DTO when there are no frames.
     */
    private TimeFramesSchedulerDto toDto(ComplianceRuleScheduler scheduler) {
        if (scheduler == null) {
            return null;
        }
        if (scheduler.getTimeFrames() == null || scheduler.getTimeFrames().isEmpty()) {
            return null;
        }
        TimeFramesSchedulerDto timeFramesSchedulerDto = new TimeFramesSchedulerDto();
        String types = scheduler.getType();
        List<TimeFrame> timeFrames = scheduler.getTimeFrames();
        timeFramesSchedulerDto
                .setTimeZone(scheduler.getTimeZone())
                .setTimeFrames(convertTimeFramesToDto(timeFrames))
                .setExceptionTypes(convertExceptionTypesFromStringToList(types));
        return timeFramesSchedulerDto;
    }

    private List<TimeFrameDto> convertTimeFramesToDto(List<TimeFrame> timeFrames) {
        if (timeFrames == null) {
            return Collections.emptyList();
        }
        return timeFrames.stream().map(this::toDto).collect(Collectors.toList());
    }

    private List<TimeFramesSchedulerBo.ExceptionType> convertExceptionTypesFromStringToList(String types) {
        // A null or empty stored string gives an empty list, which is how an empty list written by
        // toDao(List) reads back.
        if (types == null || types.isEmpty()) {
            return Collections.emptyList();
        }
        // Each comma-separated token is resolved with Enum.valueOf, which throws
        // IllegalArgumentException for a name that matches no constant, including one with
        // surrounding spaces.
        return Arrays.stream(types.split(",")).map(TimeFramesSchedulerBo.ExceptionType::valueOf).collect(Collectors.toList());
    }

    /**
     * A null frame gives null. The entity's separate hour and minute fields are passed in pairs to
     * the DTO's start and end setters, and the id and group id are copied as well.
     */
    private TimeFrameDto toDto(TimeFrame timeFrame) {
        if (timeFrame == null) {
            return null;
        }
        TimeFrameDto timeFrameDto = new TimeFrameDto();
        timeFrameDto
                .setId(timeFrame.getId())
                .setGroupId(timeFrame.getGroupId())
                .setDay(timeFrame.getDayOfWeek())
                .setStart(timeFrame.getStartHour(), timeFrame.getStartMin())
                .setEnd(timeFrame.getEndHour(), timeFrame.getEndMin());
        return timeFrameDto;
    }

    /**
     * Maps back to the BO enum constant of the same name. Unlike toDao(Severity) there is no
     * MEDIUM default, so a null stored severity throws.
     */
    private ComplianceRuleBo.Severity toDto(ComplianceSeverity severity) {
        ComplianceRuleBo.Severity result;
        switch (severity) {
            case LOW:
                result = ComplianceRuleBo.Severity.LOW;
                break;
            case MEDIUM:
                result = ComplianceRuleBo.Severity.MEDIUM;
                break;
            case HIGH:
                result = ComplianceRuleBo.Severity.HIGH;
                break;
            default:
                logger.error("Failed to convert compliance rule severity {} since it is not supported", severity);
                throw new IllegalStateException();
        }
        return result;
    }

    /**
     * Builds a new scheduler entity and gives each converted time frame a back-reference to it,
     * linking the frames to their owner from the child side. The lambda can use
     * complianceRuleScheduler mid-chain because the object already exists and only its reference
     * is stored. The BO's time frames must be non-null, which holds for a BO built by toBo.
     */
    public ComplianceRuleScheduler toDao(TimeFramesSchedulerBo scheduler) {
        if (scheduler == null) {
            return null;
        }
        ComplianceRuleScheduler complianceRuleScheduler = new ComplianceRuleScheduler();
        complianceRuleScheduler
                .setTimeZone(scheduler.getTimeZone())
                .setTimeFrames(scheduler.getTimeFrames().stream().map(timeFrameBo -> toDao(timeFrameBo, complianceRuleScheduler)).collect(Collectors.toList()))
                .setType(toDao(scheduler.getExceptionTypes()));
        return complianceRuleScheduler;
    }

    /**
     * A null BO gives a null frame. Start and end are copied as single values here, whereas the
     * read side fills the DTO from separate hour and minute fields.
     */
    public TimeFrame toDao(TimeFrameBo timeFrameBo, ComplianceRuleScheduler scheduler) {
        if (timeFrameBo == null) {
            return null;
        }
        TimeFrame timeFrame = new TimeFrame();
        timeFrame
                .setGroupId(timeFrameBo.getGroupId())
                .setDayOfWeek(timeFrameBo.getDay())
                .setStart(timeFrameBo.getStart())
                .setEnd(timeFrameBo.getEnd())
                .setScheduler(scheduler);
        return timeFrame;
    }

    /**
     * Null stays null, while an empty list gives an empty string, which the read side turns back
     * into an empty list. Names are sorted before joining, so a list holding B then A is stored as
     * "A,B", and lists with the same elements in any order give the same string.
     */
    public String toDao(List<TimeFramesSchedulerBo.ExceptionType> exceptionTypes) {
        if (exceptionTypes == null) {
            return null;
        }
        return String.join(",", toStringList(exceptionTypes));
    }

    /**
     * Uses name(), which matches the valueOf used when parsing on read.
     */
    private List<String> toStringList(List<TimeFramesSchedulerBo.ExceptionType> exceptionTypes) {
        return exceptionTypes.stream().map(Enum::name).sorted().collect(Collectors.toList());
    }
}
