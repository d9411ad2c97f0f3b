/*
 * Turns each row of `rules()` into its own test run. Each row gives a label, a prepared entry, a
 * reference instant, and the expected slot start, or null for none. The test calls `calcNextSlot`
 * with the row's entry and reference and compares the start. The runner and annotations come from
 * JUnit 4 (`Parameterized`, `org.junit.Test`), not JUnit 5.
 */
package com.branovia.management.schedulers;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.management.schedulers.utils.AbsoluteTimesPair;
import com.branovia.management.schedulers.utils.DayOfWeekHint;
import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.management.schedulers.utils.ScheduleEntryType;
import com.branovia.utils.test.runners.ParametrizedSpringRunner;

import java.time.DayOfWeek;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The next slot of the repeat rules a schedule entry can hold (weekly, daily with a stored start, monthly by day, by
 * weekday hint and with a day offset, one shot), and the invalid entries that get none; one row each, run by the
 * project's parametrized Spring runner against the started server's schedule entry service.
 */
@RunWith(ParametrizedSpringRunner.class)
@SpringBootTest
@AutoConfigureMockMvc
public class ScheduleSlotRulesTest {

    /**
     * 150 minutes in milliseconds: 9,000,000 ms, which is 02:30 after midnight.
     */
    private static final int TWO_THIRTY = (2 * 60 + 30) * 60 * 1000;

    /**
     * `Parameterized` fills these four fields from array positions 0 to 3 of a row. `rule` serves
     * only as the assertion's description.
     */
    @Parameterized.Parameter(0)
    public String rule;
    @Parameterized.Parameter(1)
    public ScheduleEntry entry;
    @Parameterized.Parameter(2)
    public String reference;
    @Parameterized.Parameter(3)
    public String expected;

    @Autowired
    private ScheduleEntryService service;

    /**
     * Every entry built here fires at 02:30 UTC. With no weekdays, `daysOfWeek` stays null, since
     * `EnumSet.copyOf` throws on an empty plain collection.
     */
    private static ScheduleEntry entry(RepeatTypeEnum repeat, int every, DayOfWeek... days) {
        return new ScheduleEntry().setType(ScheduleEntryType.TASK_SCHEDULER).setRepeatType(repeat).setRepeatCount(every)
                .setDayOffsetStart(TWO_THIRTY).setTimezone("UTC")
                .setDaysOfWeek(days.length == 0 ? null : EnumSet.copyOf(Arrays.asList(days)));
    }

    private static Date at(String instant) {
        return Date.from(Instant.parse(instant));
    }

    /**
     * Runs statically before any test instance exists, so rows can use only the static helpers and
     * not the injected service.
     */
    @Parameterized.Parameters
    public static Collection<Object[]> rules() {
        // Traces: a Tuesday reference gives Thursday two days later, the nearer of Monday and
        // Thursday. The every-third-day cadence runs from the stored start at +3, +6 and +9 days,
        // and the +6 point is before the reference, so +9 comes next. A 28-day February turns day
        // 31 into day 28. Day 32 is invalid. In January the last Friday and the second Tuesday
        // plus two days are asked for; the reference falls between that Tuesday and its offset, so
        // the offset day is next.
        return Arrays.asList(new Object[][] {
                {"weekly: the nearest selected weekday", entry(RepeatTypeEnum.weekly, 1, DayOfWeek.MONDAY, DayOfWeek.THURSDAY),
                        "2026-01-13T12:00:00Z", "2026-01-15T02:30:00Z"},
                {"weekly without days: none", entry(RepeatTypeEnum.weekly, 1), "2026-01-13T12:00:00Z", null},
                {"every third day: in the cadence of the stored start",
                        entry(RepeatTypeEnum.daily, 3).setNextSlotStart(at("2026-01-01T02:30:00Z")), "2026-01-08T12:00:00Z",
                        "2026-01-10T02:30:00Z"},
                {"monthly on the 31st: the last day of a shorter month", entry(RepeatTypeEnum.monthly, 1).setDayInMonth((short) 31),
                        "2026-02-10T12:00:00Z", "2026-02-28T02:30:00Z"},
                {"monthly on the 32nd: none", entry(RepeatTypeEnum.monthly, 1).setDayInMonth((short) 32), "2026-02-10T12:00:00Z", null},
                {"monthly on the last Friday", entry(RepeatTypeEnum.monthly, 1, DayOfWeek.FRIDAY).setDayOfWeekHint(DayOfWeekHint.last),
                        "2026-01-10T12:00:00Z", "2026-01-30T02:30:00Z"},
                {"monthly two days after the second Tuesday, asked between the two",
                        entry(RepeatTypeEnum.monthly, 1, DayOfWeek.TUESDAY).setDayOfWeekHint(DayOfWeekHint.second).setDayInMonth((short) 2),
                        "2026-01-14T12:00:00Z", "2026-01-15T02:30:00Z"},
                {"one shot whose start has passed: at once",
                        new ScheduleEntry().setType(ScheduleEntryType.ONE_SHOT).setStartDate(at("2026-01-01T00:00:00Z")),
                        "2026-01-10T12:00:00Z", "2026-01-10T12:00:00Z"},
        });
    }

    @Test
    public void theNextSlotStartsWhereTheEntrySays() {
        AbsoluteTimesPair slot = service.calcNextSlot(entry, at(reference));
        // `getStart()` is called on the result even for the "none" rows, so the service must
        // return a slot whose start is null, never a null slot.
        assertThat(slot.getStart()).as(rule).isEqualTo(expected == null ? null : at(expected));
    }
}
