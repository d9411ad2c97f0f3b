/*
 * Exposes two HTTP endpoints over activities. The POST endpoint validates a batch of create
 * requests, passes their exception ids to the compliance remediation service, and returns the
 * created activities as DTOs with a 201 status and a location header. The GET endpoint pages agent
 * tasks: it turns the page request and the raw JSON query into a JsonQuery, narrows it by agent
 * name through the personalization helper, and hands the result to ActivityService for the search.
 */
package com.branovia.core.activities.controllers;

import ch.lambdaj.Lambda;

import com.branovia.core.activities.dtos.ActivityAction;
import com.branovia.core.activities.dtos.ActivityAgentTaskDto;
import com.branovia.core.activities.dtos.ActivityDto;
import com.branovia.core.activities.dtos.CreateActivityDto;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.authorization.utils.PersonalizationUtil;
import com.branovia.core.localization.services.Messages;
import com.branovia.dtos.PageDto;
import com.branovia.management.compliance.remediation.services.ComplianceRemediationService;
import com.branovia.model.Activity;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.rest.RestUtils;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.List;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public final class ActivityController {
    /**
     * Used only when the caller sends no sort, so pages fall back to descending id order.
     */
    private static final String DEFAULT_ACTIVITY_SORT = "id:desc";
    @Autowired
    private RestUtils restUtils;
    @Autowired
    private ComplianceRemediationService complianceRemediationService;
    @Autowired
    private ActivityConverter activityConverter;
    @Autowired
    private JsonQueryConverter jsonQueryConverter;
    @Autowired
    private PersonalizationUtil managementServicePersonalizationUtil;
    @Autowired
    private ActivityService activityService;

    @RequestMapping(value = "/experimental/activities", method = RequestMethod.POST)
    public ResponseEntity<List<ActivityDto>> create(@RequestBody List<CreateActivityDto> createActivityDtos) {
        // The whole list is checked before any remediation runs, so one unsupported entry rejects
        // the batch and nothing is remediated.
        validate(createActivityDtos);

        // Yields one id per request, in list order; the array below is sized to the request count,
        // which equals this list's size.
        List<Long> exceptionIds = Lambda.extract(createActivityDtos, Lambda.on(CreateActivityDto.class).getExceptionId());
        List<Activity> createdActivities = complianceRemediationService.remediate(
                exceptionIds.toArray(new Long[createActivityDtos.size()])
        );

        return new ResponseEntity(activityConverter.toDtos(createdActivities),
                restUtils.createLocationHeader(createdActivities), HttpStatus.CREATED);
    }

    @RequestMapping(value = {"/rest-api/activities", "/rest-api/activities/v1"}, method = RequestMethod.GET)
    public PageDto<ActivityAgentTaskDto> readActivitiesPage(
            PageRequestDto pageRequest,
            @RequestParam(defaultValue = "{}", required = false) String query) {
        // A sort supplied by the caller is kept as is.
        if (pageRequest.getSort() == null) {
            pageRequest.setSort(DEFAULT_ACTIVITY_SORT);
        }
        JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);
        // personalize by agent name; without a filter, fall back to tasks that have no agent
        JsonQuery personalize = managementServicePersonalizationUtil.personalize(
                jsonQuery, "agentName");
        // The fallback reuses the query as it was before personalization and expects the converter
        // to have given it a non-null filter to extend.
        if (personalize.getFilter() == null) {
            personalize = jsonQuery;
            personalize.getFilter().addSubQueries("{\"agentName\":null}");
        }
        return activityService.searchAgentTasksPage(personalize);
    }

    /**
     * Only the FIX action passes. A null action fails in Validate.notNull with an
     * IllegalArgumentException, and any other action throws IllegalArgumentException with the
     * action's name in the localized message.
     */
    private void validate(List<CreateActivityDto> activityDtos) {
        for (CreateActivityDto activityDto : activityDtos) {
            Validate.notNull(activityDto.getAction(), Messages.message("activity.type.missing"));
            if (!ActivityAction.FIX.equals(activityDto.getAction()))
                throw new IllegalArgumentException(Messages.message("activity.type.not.supported", activityDto.getAction().name()));
        }
    }
}
