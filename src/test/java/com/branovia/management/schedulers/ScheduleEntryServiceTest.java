/*
 * Checks `calcNextSlot` for a daily entry against fixed reference instants, then checks that
 * `create()` stores entries and computes their slot from the current clock, and that `update()`
 * rejects an entry that has no id. `daily()` builds a new entry on every call, so changing the
 * time zone in one call leaves the others untouched.
 */
package com.branovia.management.schedulers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.management.schedulers.utils.ScheduleEntryType;

import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

/** Schedule entries get their next slot computed from the entry (time of day, zone, repeat) when saved. */
@SpringBootTest
@AutoConfigureMockMvc
class ScheduleEntryServiceTest {

    /**
     * Milliseconds from midnight to 02:30: 2×60+30 is 150 minutes, and 150 × 60,000 gives
     * 9,000,000 ms.
     */
    private static final int TWO_THIRTY = (2 * 60 + 30) * 60 * 1000;

    @Autowired
    private ScheduleEntryService service;

    private ScheduleEntry daily(Integer repeatCount) {
        return new ScheduleEntry().setType(ScheduleEntryType.TASK_SCHEDULER).setRepeatType(RepeatTypeEnum.daily)
                .setRepeatCount(repeatCount).setDayOffsetStart(TWO_THIRTY).setTimezone("UTC");
    }

    @Test
    void dailyEntriesStartAtTheirTimeOfDayAndInvalidOnesGetNoSlot() {
        // A reference at 01:00 UTC is before 02:30, so the slot falls the same day. In the next
        // assertion the reference is 12:00, past 02:30, so the slot moves to the next day.
        assertThat(service.calcNextSlot(daily(1), Date.from(Instant.parse("2026-01-10T01:00:00Z"))).getStart())
                .isEqualTo(Date.from(Instant.parse("2026-01-10T02:30:00Z")));
        assertThat(service.calcNextSlot(daily(1), Date.from(Instant.parse("2026-01-10T12:00:00Z"))).getStart())
                .isEqualTo(Date.from(Instant.parse("2026-01-11T02:30:00Z")));
        // Tokyo is UTC+9, so 02:30 there is 17:30 UTC of the previous UTC day. The reference at
        // 12:00 UTC is 21:00 in Tokyo, and the next local 02:30 falls on the following Tokyo day,
        // which is 17:30 UTC on the reference's own date.
        assertThat(service.calcNextSlot(daily(1).setTimezone("Asia/Tokyo"), Date.from(Instant.parse("2026-01-10T12:00:00Z"))).getStart())
                .isEqualTo(Date.from(Instant.parse("2026-01-10T17:30:00Z")));

        ScheduleEntry saved = service.create(daily(1));
        assertThat(saved.getId()).isNotNull();
        // The saved slot comes from the real clock, so only "after now" can be asserted.
        assertThat(saved.getNextSlotStart()).isAfter(new Date());
        // An entry with a repeat count of 0 is still saved, but it gets no next slot.
        assertThat(service.create(daily(0)).getNextSlotStart()).isNull();

        // `daily()` never sets an id, so the update must fail with exactly this message.
        assertThatThrownBy(() -> service.update(daily(1))).hasMessage("ScheduleEntry ID cannot be null");
    }
}
