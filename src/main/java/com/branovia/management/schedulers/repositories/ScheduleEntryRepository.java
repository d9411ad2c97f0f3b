package com.branovia.management.schedulers.repositories;

import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.utils.ScheduleEntryType;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ScheduleEntryRepository extends JpaRepository<ScheduleEntry, Long> {

  /**
   * Derived query for entries of the given type whose next slot start is strictly before the date;
   * an entry starting exactly then is excluded, and order is unspecified.
   */
  List<ScheduleEntry> findAllByNextSlotStartBeforeAndType(Date date, ScheduleEntryType type);

  // Earliest next slot start at or after the given date for the given type, or null if none.
  @Query(nativeQuery = true, value = "select min(se.next_slot_start) from schedule_entry se where se.next_slot_start >= ?1 and se.type = ?2")
  Date findScheduleEntryByNearestNextSlotStart(Date date, String type);

}
