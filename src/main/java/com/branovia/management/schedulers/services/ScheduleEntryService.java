/*
 * Declares storage operations for schedule entries (create, update, read, search, delete)
 * alongside slot calculations that produce start/end pairs of absolute times and lookups filtered
 * by ScheduleEntryType.
 */
package com.branovia.management.schedulers.services;

import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.utils.AbsoluteTimesPair;
import com.branovia.management.schedulers.utils.ScheduleEntryType;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.Date;
import java.util.List;

public interface ScheduleEntryService {

    ScheduleEntry create(ScheduleEntry scheduleEntry);

    ScheduleEntry update(ScheduleEntry scheduleEntry);

    List<ScheduleEntry> readAll();

    SearchResult<ScheduleEntry> search(JsonQuery query);

    ScheduleEntry read(Long id);

    void delete(ScheduleEntry scheduleEntry);

    /**
     * Computes a single slot relative to referenceTime and returns it as an AbsoluteTimesPair.
     */
    AbsoluteTimesPair calcNextSlot(ScheduleEntry entry, Date referenceTime);

    List<ScheduleEntry> findAllByNextSlotStartBeforeAndType(Date startTime, ScheduleEntryType type);

    Date findScheduleEntryByNearestNextSlotStartAndType(Date referenceTime, ScheduleEntryType type);

    ScheduleEntry saveUnconditionally(ScheduleEntry entry);

    /**
     * Returns up to count slots after afterTime as a list of pairs, not just one.
     */
    List<AbsoluteTimesPair> calcNextSlotByCount(ScheduleEntry scheduleEntry, Date afterTime, int count);

    /**
     * Turns one start/end pair into a float duration.
     */
    float convertToDuration(AbsoluteTimesPair pair);

    boolean updateEntryWithNextSlot(ScheduleEntry entry);
}
