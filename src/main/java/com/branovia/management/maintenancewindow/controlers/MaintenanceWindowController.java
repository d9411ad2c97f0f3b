/*
 * Serves JSON endpoints under /experimental/patch-governance for maintenance windows: pages and
 * CSV reports of computers with their assigned windows, assignment of a window to computers chosen
 * by a query, and create, read, update and delete of windows and their schedule entries. Both
 * computer-listing endpoints share one helper. It searches computers and refreshes the next time
 * slot of each distinct window found, and it runs inside a txExecutor call together with DTO
 * conversion. Window create and update run validate before converting the DTO to an entity and
 * passing it, with the logged-in user, to the service. Schedule entry endpoints convert between
 * ScheduleTimeDto and ScheduleTime through the same converter.
 */
package com.branovia.management.maintenancewindow.controlers;

import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.dtos.PageDto;
import com.branovia.management.maintenancewindow.dtos.MaintenanceWindowDto;
import com.branovia.management.maintenancewindow.dtos.MaintenanceWindowSchedulesDto;
import com.branovia.management.maintenancewindow.dtos.NameNoteDto;
import com.branovia.management.maintenancewindow.dtos.ScheduleTimeDto;
import com.branovia.management.maintenancewindow.dtos.ServerMaintenanceWindowDto;
import com.branovia.management.maintenancewindow.dtos.ServerMaintenanceWindowReportDto;
import com.branovia.management.maintenancewindow.dtos.UpdateMaintenanceToServersDto;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.ScheduleTime;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.patchgovernance.RequireAttentionHelper;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.ComputerComplianceService;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.reports.ReportUtil;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.opencsv.exceptions.CsvException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/experimental/patch-governance", produces = MediaType.APPLICATION_JSON_VALUE)
public final class MaintenanceWindowController {

    /**
     * The listing helper applies this when the page request carries no sort, ordering computers by
     * name descending.
     */
    private static final String DEFAULT_SORT = "computerName:desc";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private static final String ID = "/{id}";

    @Autowired
    private JsonQueryConverter jsonQueryConverter;
    @Autowired
    private PageConverter pageConverter;
    @Autowired
    private MaintenanceWindowConverter converter;

    @Autowired
    private PgComputerService pgComputerService;
    @Autowired
    private MaintenanceWindowService maintenanceWindowService;

    @Autowired
    private ReportUtil reportUtil;

    @Autowired
    private TransactionalExecutor txExecutor;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private ComputerComplianceService computerComplianceService;

    @Autowired
    private RequireAttentionHelper requireAttentionHelper;

    /**
     * Injected through the setter below; it supplies the endpoint scope passed to each computer's
     * conversion.
     */
    private ScopeByServersUtil scopeByServersUtil;

    @Autowired
    public void setScopeByServersUtil(ScopeByServersUtil scopeByServersUtil) {
        this.scopeByServersUtil = scopeByServersUtil;
    }

    private static final String EP_MAINTENANCE_WINDOWS_URL = "/servers-maintenance-windows";
    private static final String EP_MAINTENANCE_WINDOWS_REPORT_URL = "/servers-maintenance-windows/report";

    @RequestMapping(value = EP_MAINTENANCE_WINDOWS_URL, method = RequestMethod.GET)
    public PageDto<ServerMaintenanceWindowDto> getMaintenanceWindowsForEndpoints(
            PageRequestDto pageRequest, @RequestParam(defaultValue = "{}", required = false) String query) {

        // Search, window refresh and conversion all run in one txExecutor call, and its result is
        // cast to a raw PageDto to fit the declared return type.
        return (PageDto) txExecutor.invoke(() -> {
            SearchResult<PgComputer> searchResult = getMaintenanceWindowsForEndpointsHelper(pageRequest, query);
            // The scope lookup sits inside the per-computer lambda, so it is called once per
            // result row, e.g. twenty times for a page of twenty computers.
            return pageConverter.toDto(searchResult,
                    computer -> converter.toDto(computer, scopeByServersUtil.getAllUserEndpointsScope(null, false)));
        });
    }

    private SearchResult<PgComputer> getMaintenanceWindowsForEndpointsHelper(PageRequestDto pageRequest,
                                                                             String query) {
        // The default is written back into the request object so the JsonQuery built next carries
        // it.
        if (pageRequest.getSort() == null) {
            pageRequest.setSort(DEFAULT_SORT);
        }
        
        JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);

        SearchResult<PgComputer> searchResult = pgComputerService.searchComputers(jsonQuery, true);
        // Windows are gathered in a HashSet so a window shared by several computers is refreshed
        // once, as far as MaintenanceWindow equality makes them one element; computers with no
        // window contribute null. For example, results with windows A, A, B and none give {A, B,
        // null}, and after the null filter the service is called twice.
        Set<MaintenanceWindow> mwSet = new HashSet<>();
        searchResult.getResults().forEach(c->mwSet.add(c.getMaintenanceWindow()));
        // The refresh runs before the helper returns, so both callers convert results only after
        // every distinct window has been passed to updateNextTimeSlotIfNeeded.
        mwSet.stream().filter(Objects::nonNull).forEach(mw -> maintenanceWindowService.updateNextTimeSlotIfNeeded(mw));
        return searchResult;
    }

    @RequestMapping(value = EP_MAINTENANCE_WINDOWS_REPORT_URL, method = RequestMethod.GET)
    public void getMaintenanceWindowsReportForEndpoints(PageRequestDto pageRequest, HttpServletResponse resp,
                                                    @RequestParam(defaultValue = "{}", required = false) String query)
            throws IOException, CsvException {

        // The report uses the same search helper. Each computer DTO is wrapped in a
        // ServerMaintenanceWindowReportDto before leaving the txExecutor call, and file work
        // starts only after that call returns.
        List<ServerMaintenanceWindowReportDto> converted = txExecutor.invoke(() -> {
            SearchResult<PgComputer> searchResult = getMaintenanceWindowsForEndpointsHelper(pageRequest, query);
            List<ServerMaintenanceWindowDto> content = pageConverter.getContent(searchResult.getResults(),
                    computer -> converter.toDto(computer, scopeByServersUtil.getAllUserEndpointsScope(null, false)));
            return content.stream().map(ServerMaintenanceWindowReportDto::new).collect(Collectors.toList());
        });

        // The CSV is built from the report DTO class and sent as a zip straight into the servlet
        // response, which is why the handler returns nothing; IOException and CsvException from
        // these calls propagate.
        File csv = reportUtil.createCSV(converted, "Endpoints_Maintenance_Report", ServerMaintenanceWindowReportDto.class);
        reportUtil.sendReportZip(csv, resp);
    }

    @RequestMapping(value = EP_MAINTENANCE_WINDOWS_URL, method = RequestMethod.POST)
    public ResponseEntity<String> updateMaintenanceWindowForComputers(@RequestBody UpdateMaintenanceToServersDto updateWindow) {

        // Computers come from either the compliance search or the plain computer search, depending
        // on the DTO's query entity. All matches, with the window ID and action, go to the service
        // in one call, and the reply is an empty body with 200.
        List<PgComputer> pgComputers = getComputersByFilter(updateWindow.getQuery(), updateWindow.getSubQuery(), updateWindow.getQueryEntity());
        pgComputerService.updateMaintenanceWindowToComputers(pgComputers, updateWindow.getMaintenanceWindowId(), updateWindow.getAction());

        return new ResponseEntity<>("", HttpStatus.OK);
    }

    @RequestMapping(value = ("/maintenance-windows"), method = RequestMethod.POST)
    public ResponseEntity<MaintenanceWindowDto> createMaintenanceWindow(@RequestBody MaintenanceWindowDto msDto) {
        // validate throws IllegalArgumentException before conversion, so an invalid DTO never
        // reaches the service.
        validate(msDto);
        // The logged-in user is read per request and handed to the service with the converted
        // entity; the response is built from the entity the service returns, with 201.
        MaintenanceWindow maintenanceWindow = maintenanceWindowService.create(converter.toMaintenanceWindowEntity(msDto),
                authorizationService.readLoggedInUser());
        logger.info("Created Maintenance Window with name: {}", maintenanceWindow.getName());
        return new ResponseEntity<>(converter.convertToDto(maintenanceWindow),HttpStatus.CREATED);
    }

    @RequestMapping(value = ("/maintenance-windows"), method = RequestMethod.GET)
    public ResponseEntity<List<MaintenanceWindowDto>> getAllMaintenanceWindows() {
        List<MaintenanceWindow> windows = maintenanceWindowService.getAllMaintenanceWindows();
        List<MaintenanceWindowDto> dtos = new LinkedList<>();
        for (final MaintenanceWindow window : windows) {
            MaintenanceWindowDto maintenanceWindowDto  = converter.convertToDto(window);
            dtos.add(maintenanceWindowDto);
        }
        return new ResponseEntity<>(dtos, HttpStatus.OK);
    }

    @RequestMapping(value = ("/maintenance-windows"), method = RequestMethod.PUT)
    public ResponseEntity<MaintenanceWindowDto> updateMaintenanceWindow(@RequestBody MaintenanceWindowDto msDto) {
        validate(msDto);
        // Runs the same validate as create, including the name uniqueness check with this DTO's
        // ID; the entity the service returns is converted for the 200 response.
        MaintenanceWindow maintenanceWindow = maintenanceWindowService.updateMaintenanceWindow(converter.toMaintenanceWindowEntity(msDto),
                authorizationService.readLoggedInUser());
        logger.info("Maintenance Window with name: {} was updated", maintenanceWindow.getName());
        return new ResponseEntity<>(converter.convertToDto(maintenanceWindow),HttpStatus.OK);
    }

    @RequestMapping(value = ("/maintenance-windows" + ID), method = RequestMethod.DELETE)
    public ResponseEntity<String> deleteMaintenanceWindow(@PathVariable Long id,@RequestParam(defaultValue = "true", required = false)boolean cascadedelete) {
        // cascadedelete defaults to true, so by default the window's schedules are deleted before
        // the window itself; with cascadedelete=false only the window deletion is requested.
        if(cascadedelete){
                    maintenanceWindowService.deleteMaintenanceWindowSchedules(id);
                }
        maintenanceWindowService.deleteMaintenanceWindow(id);
        logger.info(String.format("Maintenance window with id:%d was deleted", id));
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = ("/maintenance-schedule-entries"), method = RequestMethod.POST)
    public ResponseEntity<ScheduleTimeDto> createMaintenanceSchedule(@RequestBody ScheduleTimeDto seDto) {
        // Validation runs on the DTO before conversion. Unlike the /rest-api endpoint, which hands
        // the DTO to the service, this one converts to a ScheduleTime entity first and answers
        // with the schedule the service returns, converted back to a DTO.
        seDto.validateDto();
        ScheduleTime schedule = maintenanceWindowService.createSchedule(converter.convertToScheduleTime(seDto));
        logger.info("Created schedule entry with name {} for maintenance window with name: {}", schedule.getName(), schedule.getMaintenanceWindow().getName());
        return new ResponseEntity<>(converter.convertToScheduleDto(schedule), HttpStatus.CREATED);
    }

    @RequestMapping(value = ("/maintenance-schedule-entries"), method = RequestMethod.PUT)
    public ResponseEntity<ScheduleTimeDto> updateMaintenanceSchedule(@RequestBody ScheduleTimeDto seDto) {
        seDto.validateDto();
        // Same flow as creation but through updateSchedule, answering 200 instead of 201.
        ScheduleTime schedule = maintenanceWindowService.updateSchedule(converter.convertToScheduleTime(seDto));
        logger.info("Schedule entry with name {} for maintenance window with name: {} was updated", schedule.getName(), schedule.getMaintenanceWindow().getName());
        return new ResponseEntity<>(converter.convertToScheduleDto(schedule), HttpStatus.OK);
    }

    @PatchMapping(value = "/maintenance-schedule-entries/{id}/name-notes")
    public void updateMaintenanceScheduleNameDescription(@PathVariable Long id , @RequestBody NameNoteDto nameNoteDto) {
        // Only name and notes are passed for the given schedule ID, with no validateDto step; the
        // void handler lets Spring answer 200 with an empty body when no exception is thrown.
        maintenanceWindowService.updateScheduleNameNote(id, nameNoteDto.getName(), nameNoteDto.getNotes());
        logger.info("Schedule entry with name " + nameNoteDto.getName() + " was updated");
    }

    @RequestMapping(value = ("/maintenance-schedule-entries" + ID), method = RequestMethod.DELETE)
    public ResponseEntity<String> deleteMaintenanceSchedule(@PathVariable Long id) {
        maintenanceWindowService.deleteSchedule(id);
        logger.info("Schedule entry with id " + id + " was deleted");
        return new ResponseEntity<>(HttpStatus.OK);
    }

    private List<PgComputer> getComputersByFilter(String query,String subQuery,UpdateMaintenanceToServersDto.QueryEntity queryEntity) {

        // For COMPLIANCE, requireAttentionHelper first rewrites the query, which then runs against
        // compliance records including unmanaged ones, each mapped to its computer; any other
        // query entity searches computers directly. Both branches add the optional sub-query
        // through getJsonQuery.
        if (queryEntity.equals(UpdateMaintenanceToServersDto.QueryEntity.COMPLIANCE)) {
            query = requireAttentionHelper.buildRequireAttentionQuery(query);
            JsonQuery jsonQuery = getJsonQuery(query, subQuery);
            return computerComplianceService.searchInclUnmanaged(jsonQuery, null).getResults().stream().map(ComputerCompliance::getComputer).collect(Collectors.toList());
        } else {
            JsonQuery jsonQuery = getJsonQuery(query, subQuery);
            return pgComputerService.searchComputers(jsonQuery, true).getResults();
        }
    }

    private JsonQuery getJsonQuery(String filterStr , String subQuery) {
        // Unlike the listing endpoint, no page request or default sort is involved; the sub-query
        // is added only when it is non-null.
        Filter filter = new Filter(filterStr);
        if(subQuery!=null)
            filter.addSubQueries(subQuery);

        return new JsonQuery(filter);
    }

    private void validate(final MaintenanceWindowDto msDto) {
        final String wsName = msDto.getName();
        // Blank checks trim first, so a name of only spaces is rejected like a null one. Checks
        // run in the order name, timezone, uniqueness, and the first failure is logged and thrown
        // as IllegalArgumentException.
        if (wsName == null || (wsName.trim().length() == 0)) {
            final String error = "Maintenance window name should not be empty";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        final String timeZone = msDto.getTimezone();
        if (timeZone == null || (timeZone.trim().length() == 0)) {
            final String error = "Maintenance window timezone should not be empty";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        // Reached only with a non-blank name and timezone; the DTO's ID is passed along with the
        // name to the service's uniqueness check.
        if(!maintenanceWindowService.validateNameUniqueness(wsName, msDto.getId())) {
            final String error =  "Such a maintenance window name is already exist. Please define another name.";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        if (msDto.getName() == null || msDto.getTimezone()==null) {
            final String error = "Missing value for the required fields";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
    }
    
    @RequestMapping(value = "/maintenance-window-schedule-times/{maintenanceWindowId}", method = RequestMethod.GET)
    public MaintenanceWindowSchedulesDto getMaintenanceWindow(@PathVariable Long maintenanceWindowId) {
		// Loads the window by ID, then its schedule times, and the converter merges both into one
		// DTO.
		MaintenanceWindow maintenanceWindow = maintenanceWindowService.getMaintenanceWindow(maintenanceWindowId);
		List<ScheduleTime> scheduleTimes = maintenanceWindowService.getScheduleTimes(maintenanceWindow);
		return converter.toDto(maintenanceWindow, scheduleTimes);
	}

}
