/*
 * Exposes maintenance windows under /rest-api: listing their IDs, reading schedule times for a set
 * of window IDs, deleting schedule times or windows by ID list, deleting every window, and adding
 * a schedule time to one window. Each handler logs its input and delegates to
 * MaintenanceWindowService. Only the two window-deletion handlers catch service failures and turn
 * them into a 500 response; failures in the others propagate out of the handler.
 */
package com.branovia.management.maintenancewindow.controlers;

import com.branovia.management.maintenancewindow.dtos.MaintenanceWindowSimpleDto;
import com.branovia.management.maintenancewindow.dtos.ScheduleTimeDto;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rest-api")
@Slf4j
public class MaintenanceWindowApiKeyController {

	@Autowired
	private MaintenanceWindowService maintenanceWindowService;

	@GetMapping(value = "maintenance-windows")
	public ResponseEntity<List<MaintenanceWindowSimpleDto>> getAllMaintenanceWindowIds() {
		log.info("Getting all maintenance windows IDs");
		return new ResponseEntity<>(maintenanceWindowService.getAllMaintenanceWindowIds(), HttpStatus.OK);
	}

	/**
	 * Get scheduled times for maintenance windows
	 */
	@GetMapping(value = "maintenance-windows/{ids}/schedule-times")
	public ResponseEntity<List<ScheduleTimeDto>> getMaintenanceWindowScheduleTimes(
			@PathVariable("ids") List<Long> maintenanceWindowIds) {
		// Spring binds the {ids} segment to List<Long> by converting a comma-separated value, so
		// maintenance-windows/3,7/schedule-times passes [3, 7]; a non-numeric element fails
		// binding before this method runs.
		log.info("Getting Schedule Time IDs by Maintenance Windows IDs {}", maintenanceWindowIds);
		return new ResponseEntity<>(maintenanceWindowService.getScheduleTimes(maintenanceWindowIds), HttpStatus.OK);
	}

	@DeleteMapping(value = "maintenance-windows/schedule-times/{ids}")
	public ResponseEntity<String> deleteScheduleTimes(@PathVariable("ids") List<Long> scheduleTimeIds) {
		log.info("Deleting Schedule Times by IDs {}", scheduleTimeIds);
		// Returns 200 with "Deleted" once the call returns; unlike the window deletions below, an
		// exception from the service is not caught here.
		maintenanceWindowService.deleteScheduleTimeByIds(scheduleTimeIds);
		return ResponseEntity.ok("Deleted");
	}

	@DeleteMapping(value = "maintenance-windows/{ids}")
	public ResponseEntity<String> deleteMaintenanceWindows(@PathVariable("ids") List<Long> maintenanceWindowIds) {
		log.info("Deleting Maintenance Windows by IDs {}", maintenanceWindowIds);
		// A failure from the service is logged with its message and the caller gets 500.
		try {
			maintenanceWindowService.deleteMaintenanceWindowsWithSchedules(maintenanceWindowIds);
		} catch (Exception e) {
			log.error("Error deleting maintenance windows with IDs {}: {}", maintenanceWindowIds, e.getMessage());
			return new ResponseEntity<>("Error deleting maintenance windows", HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return ResponseEntity.ok("Deleted");
	}

	/**
	 * Spring prefers this literal pattern over maintenance-windows/{ids}, so a DELETE to .../all
	 * lands here instead of trying to parse "all" as an ID list.
	 */
	@DeleteMapping(value = "maintenance-windows/all")
	public ResponseEntity<String> deleteAllMaintenanceWindows() {
		log.info("Deleting All Maintenance Windows");
		try {
			maintenanceWindowService.deleteAllMaintenanceWindowsWithSchedules();
		} catch (Exception e) {
			log.error("Error deleting all maintenance windows: {}", e.getMessage());
			return new ResponseEntity<>("Error deleting all maintenance windows", HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return ResponseEntity.ok("All maintenance windows deleted");
	}

	@PostMapping(value = "maintenance-windows/{id}/schedule-time")
	public ResponseEntity<String> addScheduleTimes(@PathVariable("id") Long maintenanceWindowId,
			@RequestBody ScheduleTimeDto dto) {
		// Validation runs on the body as received, before the path ID is copied in, so it cannot
		// rely on maintenanceWindowId; the path value then replaces whatever ID the body carried.
		dto.validateDto();
		dto.setMaintenanceWindowId(maintenanceWindowId);
		log.info("Adding schedule entry with name {} for maintenance window id: {}", dto.getName(),
				dto.getMaintenanceWindowId());

		// The service result is not used; the caller only gets "Added" with 201 Created.
		maintenanceWindowService.createSchedule(dto);

		return new ResponseEntity<>("Added", HttpStatus.CREATED);
	}

}
