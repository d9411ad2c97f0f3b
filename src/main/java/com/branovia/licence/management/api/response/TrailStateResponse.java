/*
 * Builds the trial-state JSON body by copying each field from a TrialStateDto.
 */
package com.branovia.licence.management.api.response;

import com.branovia.licence.management.model.TrialStateDto;

import lombok.Data;

@Data
public class TrailStateResponse {
    private boolean trial;
    private Integer maxEndpoints;
    private Integer installedEndpoints;
    private boolean timeUnlimited;
    private Long expireDateInMillis;
    private Integer trialDaysLeft;

    /**
     * Copies one field per setter; the DTO's getMaxEndpointsCount becomes maxEndpoints, while
     * every other field keeps its DTO name.
     */
    public static TrailStateResponse from(TrialStateDto trialStateDto) {
        TrailStateResponse response = new TrailStateResponse();
        response.setTrial(trialStateDto.isTrial());
        response.setInstalledEndpoints(trialStateDto.getInstalledEndpoints());
        response.setMaxEndpoints(trialStateDto.getMaxEndpointsCount());
        response.setExpireDateInMillis(trialStateDto.getExpireDateInMillis());
        response.setTrialDaysLeft(trialStateDto.getTrialDaysLeft());
        response.setTimeUnlimited(trialStateDto.isTimeUnlimited());
        return response;
    }
}
