package com.branovia.automation.tasks.repositories;

import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.SavedFilter;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;

public interface AutomationTaskSchedulerRepository extends JpaRepository<AutomationTaskScheduler, Long> {

	/**
	 * Every scheduler with its saved filters, schedule entry, task and last editor, which the controller converts after the read.
	 */
	@Override
	@EntityGraph(attributePaths = {"savedFilters", "scheduleEntry", "automationTask", "modifiedBy"})
	List<AutomationTaskScheduler> findAll();

	@Override
	@EntityGraph(attributePaths = {"savedFilters", "scheduleEntry", "automationTask", "modifiedBy"})
	Optional<AutomationTaskScheduler> findById(Long id);

	/**
	 * Schedulers that reference any of the given saved filters.
	 */
	List<AutomationTaskScheduler> findAllBySavedFiltersIn(Collection<SavedFilter> filter);

	/**
	 * Schedulers that use any of the given schedule entries, with the saved filters the evaluation job reads after the read.
	 */
	@EntityGraph(attributePaths = {"savedFilters", "scheduleEntry", "automationTask", "modifiedBy"})
	List<AutomationTaskScheduler> findAllByScheduleEntryIn(Collection<ScheduleEntry> filter);
}
