/*
 * Listens for patching-finished and readiness-recorded application events, logs each one, and
 * passes its payload to the prediction data collection service. The service is called only when
 * collection is switched on and has somewhere to write. Both listeners share that gate, so an
 * event is still logged when nothing is collected.
 */
package com.branovia.pg.prediction.data;

import com.branovia.event.EventLogger;
import com.branovia.event.PatchingFinishedEvent;
import com.branovia.event.PatchingReadinessRecordEvent;
import com.branovia.properties.BranoviaProperties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PatchPredictionEventHandler {

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private PredictionDataCollectionService dataCollectionService;

    @EventListener
    public void onPatchingFinished(PatchingFinishedEvent event) {

        EventLogger.get().info("Event: " + event);
        if (isEnabledAndSetUp()) {
            dataCollectionService.collectFinishedPatchingEvent(event.getRemediationPlan(), event.getTaskActivity(),
                    event.getComputer());
        }
    }

    @EventListener
    public void onReadinessRecorded(PatchingReadinessRecordEvent event) {

        EventLogger.get().info("Event: " + event);
        if (isEnabledAndSetUp()) {
            dataCollectionService.collectReadinessRecordedEvent(event.getObject());
        }
    }

    /**
     * True only when collection is enabled and at least one destination is non-blank: enabled with
     * a blank local path but a non-blank service URL passes, while enabled with both blank fails.
     */
    private boolean isEnabledAndSetUp() {
        return branoviaProperties.isPredictionDataCollectionEnabled() &&
                (!StringUtils.isBlank(branoviaProperties.getPredictionDataCollectionLocalPath()) ||
                        !StringUtils.isBlank(branoviaProperties.getPredictionDataCollectionServiceUrl()));
    }
}
