/*
 * Remediates open, auto-remediable compliance exceptions in pages of 1000 and returns the total
 * that remediateRemediatable reports. Scheduled rules go first, in priority order. Each rule is
 * checked against the current local time in its scheduler's time zone. Exceptions inside the
 * rule's time frame are remediated, and those outside it get a next-attempt date at the start of
 * the rule's next time frame. A final pass then remediates open auto-remediable exceptions without
 * regard to rules. Every query is limited to the exception types that have a remediator, read once
 * from RemediatorsHandler and cached.
 */
package com.branovia.management.compliance.remediation.utils;

import com.branovia.core.time.services.TimeService;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.exceptions.services.ComplianceExceptionService;
import com.branovia.management.compliance.remediation.services.ComplianceRemediationService;
import com.branovia.management.compliance.rules.bos.TimeFramesSchedulerBo;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.entities.ComplianceRuleScheduler;
import com.branovia.management.compliance.rules.entities.TimeFrame;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
public class ComplianceRemediationHelper {
  private static final int DEFAULT_PAGE_SIZE = 1000;
  /**
   * One shared first-page request; later pages come from Page.nextPageable(), so each pass keeps
   * this page size.
   */
  private static final PageRequest firstPage = PageRequest.of(0, DEFAULT_PAGE_SIZE);

  @Autowired
  private ComplianceRemediationService remediationService;

  @Autowired
  private ComplianceExceptionService exceptionService;

  @Autowired
  private ComplianceRuleService complianceRuleService;

  @Autowired
  private RemediatorsHandler remediatorsHandler;

  @Autowired
  private TimeService timeService;

  /**
   * Filled on first use by getRemediatableTypes and reused after that.
   */
  private Set<ComplianceExceptionType> remediatableTypes;

  /**
   * Remediates compliance exceptions based on the remediation handlers implementations injected to the context.
   */
  public long remediate() {
    long result = 0L;
    // The scheduled pass runs before the general pass, and both counts are summed into one total.
    result += handleScheduledRules();
    result += handleNonScheduledRules();
    return result;
  }

  private long handleScheduledRules() {
    long result = 0L;
    List<ComplianceRule> scheduledRules = complianceRuleService.readEnabledScheduledOrderedByPriority();
    for (ComplianceRule scheduledRule : scheduledRules) {
      ComplianceRuleScheduler ruleScheduler = scheduledRule.getScheduler();
      String timeZone = ruleScheduler.getTimeZone();
      // The local time is taken once per rule and passed to both steps, so remediation and
      // rescheduling judge the time frame at the same minute.
      LocalDateTime localDateTime = timeService.localDateTime(timeZone);
      result += remediate(scheduledRule, localDateTime);
      updateNextAttempt(scheduledRule, localDateTime);
    }
    return result;
  }

  private long remediate(ComplianceRule scheduledRule, LocalDateTime localDateTime) {
    ComplianceRuleScheduler ruleScheduler = scheduledRule.getScheduler();
    DayOfWeek dayOfWeek = localDateTime.getDayOfWeek();
    // Minutes since local midnight: at 14:30, 14 * 60 + 30 = 870.
    int minuteOfTheDay = localDateTime.getHour() * 60 + localDateTime.getMinute();
    // A scheduler whose type equals the name of ExceptionType.ALL uses the time-frame query. Any
    // other type uses the query that also filters by type.
    if (ruleScheduler.getType().equals(TimeFramesSchedulerBo.ExceptionType.ALL.name())) {
      return remediate(pg -> exceptionService.readPageOpenAndAutoRemediableInRulesTimeFrame(scheduledRule, dayOfWeek,
              minuteOfTheDay, getRemediatableTypes(), pg));
    } else {
      return remediate(pg -> exceptionService.readPageOpenAndAutoRemediableInRulesTimeFrameAndType(scheduledRule,
              dayOfWeek, minuteOfTheDay, getRemediatableTypes(), pg));
    }
  }

  private void updateNextAttempt(ComplianceRule scheduledRule, LocalDateTime localDateTime) {
    DayOfWeek dayOfWeek = localDateTime.getDayOfWeek();
    int minuteOfTheDay = localDateTime.getHour() * 60 + localDateTime.getMinute();
    // The first page is read up front, so the next time frame is looked up only when some
    // exception lies outside the current frame.
    Page<ComplianceException> page = exceptionService.readPageNotInTimeFrame(scheduledRule, dayOfWeek, minuteOfTheDay, getRemediatableTypes(), firstPage);
    if (!page.hasContent()) {
      return;
    }
    TimeFrame nextValidFrame = complianceRuleService.readNextTimeFrameByIdAndTime(scheduledRule.getId(), dayOfWeek, minuteOfTheDay);
    if (nextValidFrame == null) { // a scheduler without time frames has no next attempt
      return;
    }
    // The next frame's weekday and start hour and minute are turned into a Date in the rule's time
    // zone.
    Date nextAttempt = timeService.convertToLocalDate(scheduledRule.getScheduler().getTimeZone(),
            nextValidFrame.getDayOfWeek(), nextValidFrame.getStartHour(), nextValidFrame.getStartMin());
    Date now = timeService.readCurrentDate();
    if (nextAttempt.before(now)) { // never schedule the next attempt in the past
      nextAttempt = now;
    }
    // Every page of out-of-frame exceptions gets the same next-attempt date. The loop stops on an
    // empty page or when there is no next page.
    while (page.hasContent()) {
      List<ComplianceException> content = page.getContent();
      exceptionService.updateScheduledAndNextAttempt(nextAttempt, content.stream()
              .map(ComplianceException::getId).collect(Collectors.toList()));
      if (!page.hasNext()) {
        break;
      }
      page = exceptionService.readPageNotInTimeFrame(scheduledRule, dayOfWeek, minuteOfTheDay, getRemediatableTypes(), page.nextPageable());
    }
  }

  private long handleNonScheduledRules() {
    return remediate(pg -> exceptionService.readPageOpenAndAutoRemediable(getRemediatableTypes(), pg));
  }

  /**
   * Runs a paging query from the first page and sends each page's ids to the remediation service,
   * summing the counts it returns. It stops when a page is empty or has no next page, so an empty
   * first page yields 0.
   */
  private long remediate(Function<Pageable, Page<ComplianceException>> function) {
    long result = 0L;
    Page<ComplianceException> page = function.apply(firstPage);
    while (page.hasContent()) {
      List<ComplianceException> exceptionList = page.getContent();
      List<Long> exceptionsIds = exceptionList.stream().map(ComplianceException::getId).collect(Collectors.toList());
      result += remediationService.remediateRemediatable(exceptionsIds);
      if (!page.hasNext()) {
        break;
      }
      page = function.apply(page.nextPageable());
    }
    return result;
  }

  /**
   * The first call reads the set from the handler, and later calls return that same set.
   */
  private Set<ComplianceExceptionType> getRemediatableTypes() {
    if (remediatableTypes == null) {
      remediatableTypes = remediatorsHandler.readRemediatableTypes();
    }
    return remediatableTypes;
  }
}
