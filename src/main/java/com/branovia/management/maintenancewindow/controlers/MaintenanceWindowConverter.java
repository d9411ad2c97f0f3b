/*
 * Translates between maintenance-window entities and the DTOs sent to and received from the web
 * layer, and fills outbound DTOs with data from several injected services. The per-computer toDto
 * resolves the computer's window and its next slot formatted in the window's time zone, the group
 * names the caller may see, the tags, and whether maintenance rules are attached. convertToDto
 * adds an assigned-computer count, obtained by running a JSON query through the computer search,
 * plus the schedule count and rule names. Schedule times go through convertToScheduleDto, which
 * works out upcoming slots and a duration before handing off to ScheduleEntryConverter. The
 * inbound methods build new entities that hold only ids for related windows.
 */
package com.branovia.management.maintenancewindow.controlers;

import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.maintenancerule.entities.MaintenanceRule;
import com.branovia.management.maintenancerule.services.MaintenanceRuleService;
import com.branovia.management.maintenancewindow.dtos.MaintenanceWindowDto;
import com.branovia.management.maintenancewindow.dtos.MaintenanceWindowSchedulesDto;
import com.branovia.management.maintenancewindow.dtos.ScheduleTimeDto;
import com.branovia.management.maintenancewindow.dtos.ServerMaintenanceWindowDto;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindowSource;
import com.branovia.management.maintenancewindow.entities.ScheduleTime;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.schedulers.converters.ScheduleEntryConverter;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.management.schedulers.utils.AbsoluteTimesPair;
import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.management.schedulers.utils.ScheduleEntryType;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.Tag;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class MaintenanceWindowConverter {

   
    /**
     * Search filter in the query engine's JSON syntax matching non-deleted computers whose
     * maintenanceWindowId is in the list put in place of %s; getPgComputerCountWithScope fills in
     * a single id, so 42 gives [42].
     */
    private static final String QUERY =
            "{\"$and\":[{\"maintenanceWindowId\":{\"$in\":[%s]}},"
            + "{\"deleted\":{\"$eq\":false}}]}";

    @Autowired
    private PgComputerService pgComputerService;
    @Autowired
    private MaintenanceWindowService maintenanceWindowService;
    @Autowired
    private TimeService timeService;
    @Autowired
    private ScheduleEntryConverter scheduleEntryConverter;
    @Autowired
    private ScheduleEntryService scheduleEntryService;
    @Autowired
    private MaintenanceRuleService maintenanceRuleService;
    @Autowired
    private JsonQueryConverter jsonQueryConverter;
    
    /**
     * ServerMaintenanceWindowDto - info about computer and computer's maintenance window
     */
    ServerMaintenanceWindowDto toDto(PgComputer computer, UserEndpointsScope groupScope) {
        Long computerId = computer.getId();
        String computerName = computer.getEndpointName();
        // These stay null when the computer has no maintenance window, so the DTO then carries
        // null for every window field and zero schedules.
        Long maintenanceWindowId = null;
        String externalId = null;
        String maintenanceWindowName = null;
        String maintenanceWindowDescription = null;
        String nextTimeSlotStart = null;
        String nextTimeSlotEnd = null;
        String timezone = null;
        // Kept unfiltered because the rule lookup below uses every group of the computer, not only
        // the ones the caller may see; a group whose saved filter is null puts null into this set.
        Set<SavedFilter> savedFilters = computer.getGroups().stream()
            .map(ComputerGroup::getSavedFilter)
            .collect(Collectors.toSet());

        // A filter's name is listed if the filter is global and the scope manages smart groups, if
        // the caller created it, or if its id is in the scope's saved-filter list; null filters
        // are skipped first.
        List<String> computerGroups = savedFilters
            .stream()
            .filter(sf -> sf != null && ((groupScope.managesSmartGroups() && sf.getType() == SavedFilterType.GLOBAL)
                || groupScope.getUserId() == sf.getCreator().getId() || groupScope.getSavedFilters().contains(sf.getId())))
            .map(SavedFilter::getName)
            .collect(Collectors.toList());

        String source = null;
        MaintenanceWindow mw = computer.getMaintenanceWindow();
        if (mw != null) {
            maintenanceWindowId = mw.getId();
            externalId = mw.getExternalId();
            maintenanceWindowName = mw.getName();
            maintenanceWindowDescription = mw.getDescription();
            Date start = mw.getNextTimeSlotStart();
            Date end = mw.getNextTimeSlotEnd();
            timezone = mw.getTimeZone();

            // in case maintenance window schedule is allTime we present "Never" as next time end
            List<ScheduleTime> scheduleTimes = maintenanceWindowService.getScheduleTimes(mw);
            boolean hasAllTime = scheduleTimes.stream().anyMatch(t -> t.getScheduleEntry().getRepeatType() == RepeatTypeEnum.allTime);
            // The start is formatted as usual even when the end is replaced by "Never"; both use
            // the window's own time zone, not the caller's.
            nextTimeSlotStart = start == null ? null : timeService.dateToStringWithTimeZone(start, timezone);
            nextTimeSlotEnd = hasAllTime ? "Never" : (end == null) ? null : timeService.dateToStringWithTimeZone(end, timezone);

            // Sent as the enum constant's name rather than its pretty name.
            source = mw.getSource() == null ? null : mw.getSource().name();
        }

        // Stays null, not an empty list, when there is no endpoint server or it has no tag set.
        List<String> tagNames = null;

        EndpointServer endpointServer = computer.getEndpointServer();
        if (endpointServer != null) {
            Set<Tag> tags = endpointServer.getTags();
            if (tags != null) {
                tagNames = tags.stream()
                    .map(Tag::getName)
                    .collect(Collectors.toList());
            }
        }

        List<MaintenanceRule> rules = maintenanceRuleService.getBySavedFilters(savedFilters);
        // Attached is true for any matching rule, while active also needs at least one enabled
        // rule; two rules that are both disabled give true and false.
        boolean attachedToMaintenanceRules = !rules.isEmpty();
        boolean attachedToActiveMaintenanceRules = !rules.isEmpty() &&
                rules.stream().anyMatch(MaintenanceRule::isEnabled);


        return new ServerMaintenanceWindowDto(computerId, computerName, computerGroups,
                maintenanceWindowId, externalId, maintenanceWindowName, maintenanceWindowDescription,
                nextTimeSlotStart, nextTimeSlotEnd, timezone, source, computer.getComputerManagement(),
                tagNames, attachedToMaintenanceRules, attachedToActiveMaintenanceRules)
            .setIp(computer.getIpsFromEpOrOwn())
            .setNumSchedules(mw == null ? 0 :  maintenanceWindowService.countScheduleTimesByMaintenanceWindow(mw))
            .setIp(computer.getIpsFromEpOrOwn());
    }

    /**
     * Returns null for a null window, and scheduleTimes must not be null. Each converted
     * schedule's window id is overwritten with mw's id, so every entry is shown as belonging to mw
     * whatever window its ScheduleTime references.
     */
    public MaintenanceWindowSchedulesDto toDto(MaintenanceWindow mw, List<ScheduleTime> scheduleTimes) {
        if (mw == null) return null;
        List<ScheduleTimeDto> timesDto = new LinkedList<>();
        for (ScheduleTime scheduleTime : scheduleTimes) {
            ScheduleTimeDto scheduleTimeDto = convertToScheduleDto(scheduleTime);
            scheduleTimeDto.setMaintenanceWindowId(mw.getId());
            timesDto.add(scheduleTimeDto);
        }
        return new MaintenanceWindowSchedulesDto(mw.getId(), mw.getName(), mw.getDescription(), timesDto);
    }

    /**
     * Function for converting a DTO to the Entity - basic one
     */
    public MaintenanceWindow toMaintenanceWindowEntity(MaintenanceWindowDto msDto) {
        // Copies only id, name, description, time zone and source; the external id, audit fields
        // and schedules are left at their defaults on the returned entity.
        MaintenanceWindow mw = new MaintenanceWindow();
        mw.setId(msDto.getId());
        mw.setName(msDto.getName());
        mw.setDescription(msDto.getDescription());
        mw.setTimeZone(msDto.getTimezone());
        mw.setSource(msDto.getSource());
        return mw;
    }

    /**
     * Function for converting an Entity to the DTO - basic one
     */
    public MaintenanceWindowDto convertToDto(MaintenanceWindow maintenanceWindow) {
        MaintenanceWindowDto msDto = new MaintenanceWindowDto();

        // Counted through the computer search with QUERY, not through a repository count.
        msDto.setAssignedComputersCount(
            this.getPgComputerCountWithScope(maintenanceWindow.getId())
        );

        msDto.setId(maintenanceWindow.getId());
        msDto.setName(maintenanceWindow.getName());
        msDto.setDescription(maintenanceWindow.getDescription());
        msDto.setTimezone(maintenanceWindow.getTimeZone());

        MaintenanceWindowSource source = maintenanceWindow.getSource();
        if (source != null) {
            msDto.setSource(source);
            msDto.setSourceName(source.getPrettyName());
        }

        AppUser createdBy = maintenanceWindow.getCreatedBy();
        if (createdBy != null) {
            msDto.setCreatedBy(createdBy.getFullName());
            // The creation time is read only when a creator is set, and it must then be non-null;
            // getTime gives epoch milliseconds. The modification pair below follows the same rule.
            msDto.setCreationTime(maintenanceWindow.getCreationTime().getTime());
        }
        
        AppUser modifiedBy = maintenanceWindow.getModifiedBy();
        if (modifiedBy != null) {
            msDto.setModifiedBy(modifiedBy.getFullName());
            msDto.setModificationTime(maintenanceWindow.getModificationTime().getTime());
        }

        msDto.setNumSchedules(maintenanceWindowService.countScheduleTimesByMaintenanceWindow(maintenanceWindow));

        // Each pair holds a rule name and a flag. Attached is true only when some flag is
        // Boolean.TRUE, and null counts as false, but the name list includes every rule. This
        // differs from the per-computer toDto, where any matching rule counts as attached.
        List<Pair<String, Boolean>> rules = maintenanceRuleService.getByMaintenanceWindow(maintenanceWindow.getId());
        msDto.setAttachedToMaintenanceRules(rules.stream().anyMatch(p -> Boolean.TRUE.equals(p.getSecond())));
        msDto.setMaintenanceRules(rules.stream().map(Pair::getFirst).collect(Collectors.toList()));

        return msDto;
    }

    /**
     * Page size 1 keeps the fetched page as small as possible, since only the total hit count is
     * used.
     */
    private long getPgComputerCountWithScope(Long maintenanceWindowId) {
        String queryFormatted = String.format(QUERY, maintenanceWindowId);
        PageRequestDto requestDto = new PageRequestDto();
        requestDto.setSize(1);
        JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(requestDto, queryFormatted);
        return pgComputerService.searchComputers(jsonQuery, true).getTotalResults();
    }

    public ScheduleTime convertToScheduleTime(ScheduleTimeDto seDto) {
        ScheduleTime scheduleTime = new ScheduleTime();
        scheduleTime.setId(seDto.getId());
        scheduleTime.setName(seDto.getName());

        // A new window instance that carries nothing but the DTO's window id, not a loaded entity.
        MaintenanceWindow mw = new MaintenanceWindow();
        mw.setId(seDto.getMaintenanceWindowId());
        scheduleTime.setMaintenanceWindow(mw);

        scheduleTime.setExternalId(seDto.getExternalId());
        scheduleTime.setNotes(seDto.getNotes());

        ScheduleEntry scheduleEntry = scheduleEntryConverter.toEntity(seDto.getScheduleEntry());
        // Forced to MAINTENANCE whatever type the incoming schedule entry DTO held.
        scheduleEntry.setType(ScheduleEntryType.MAINTENANCE);

        scheduleTime.setScheduleEntry(scheduleEntry);

        return scheduleTime;
    }

    public ScheduleTimeDto convertToScheduleDto(ScheduleTime schedule) {
        // Null in, null out; the schedule entry must not be null, because its time zone is read
        // below.
        if (schedule == null) return null;
        ScheduleTimeDto scheduleTimeDto = new ScheduleTimeDto();
        scheduleTimeDto.setId(schedule.getId());
        scheduleTimeDto.setName(schedule.getName());

        MaintenanceWindow mw = schedule.getMaintenanceWindow();
        if (mw != null) {
            scheduleTimeDto.setMaintenanceWindowId(mw.getId());
        }

        scheduleTimeDto.setExternalId(schedule.getExternalId());
        scheduleTimeDto.setNotes(schedule.getNotes());

        ScheduleEntry scheduleEntry = schedule.getScheduleEntry();

        // Asks the schedule service for slots with a count of 5 and a null second argument, then
        // renders them as strings in the entry's own time zone.
        List<AbsoluteTimesPair> atps = scheduleEntryService.calcNextSlotByCount(scheduleEntry, null, 5);
        List<String> timeSlots = maintenanceWindowService.convertToReadableStrings(scheduleEntry.getTimezone(), atps);
        // The duration comes from the first slot only; -1 marks a null or empty slot list.
        float duration = (atps != null && !atps.isEmpty()) ? scheduleEntryService.convertToDuration(atps.get(0)) : -1f;
        
        scheduleTimeDto.setScheduleEntry(scheduleEntryConverter.toDto(scheduleEntry, true, timeSlots, duration));

        return scheduleTimeDto;
    }
}
