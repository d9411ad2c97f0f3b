/*
 * Contract for recording prediction data from two events. One is a finished patching run, given
 * its remediation plan, automation activity and computer. The other is a recorded endpoint
 * readiness result. Both methods return nothing.
 */
package com.branovia.pg.prediction.data;

import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;

public interface PredictionDataCollectionService {

    void collectFinishedPatchingEvent(RemediationPlan rp,
                                      AutomationTaskActivity activity,
                                      PgComputer computer);

    void collectReadinessRecordedEvent(EndpointReadiness readiness);
}
