package com.branovia.licence.management.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Dto for trial state.
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TrialStateDto {

    private boolean trial;
    private Integer installedEndpoints;
    private Integer maxEndpointsCount;
    private boolean timeUnlimited;
    private Long expireDateInMillis;
    private Integer trialDaysLeft;

    /**
     * Construct 'full version' trial state Dto instance.
     *
     * @return default trial state - full version.
     */
    public static TrialStateDto notTrial() {
        // Full version has no time limit, and expireDateInMillis of -1 marks no expiry. Endpoint
        // counts and days left stay null rather than zero.
        return TrialStateDto.builder()
            .trial(false)
            .timeUnlimited(true)
            .expireDateInMillis(-1L)
            .trialDaysLeft(null)
            .installedEndpoints(null)
            .maxEndpointsCount(null)
            .build();
    }
}
