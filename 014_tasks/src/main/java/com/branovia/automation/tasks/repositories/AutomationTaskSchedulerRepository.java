package com.branovia.automation.tasks.repositories;

import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.SavedFilter;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutomationTaskSchedulerRepository extends JpaRepository<AutomationTaskScheduler, Long> {

	/**
	 * Schedulers that reference any of the given saved filters.
	 */
	List<AutomationTaskScheduler> findAllBySavedFiltersIn(Collection<SavedFilter> filter);

	/**
	 * Schedulers that use any of the given schedule entries.
	 */
	List<AutomationTaskScheduler> findAllByScheduleEntryIn(Collection<ScheduleEntry> filter);
}
