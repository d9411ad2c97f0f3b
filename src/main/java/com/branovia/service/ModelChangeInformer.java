/*
 * Every entry point ends in one of the two priority-taking modelChanged methods, which hand the
 * same event and priority to each listener; callers that give no priority get 0.
 */
package com.branovia.service;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Fans each model change out to every ModelChangeListener bean, in array order. It is also the
 * publisher the discovery monitors hand their endpoint server changes to.
 */
@Service
public class ModelChangeInformer implements EndpointServerChangePublisher {
    /**
     * Holds every ModelChangeListener bean Spring finds; the null checks below cover an unset
     * array.
     */
    @Autowired
    private ModelChangeListener[] listeners;

    /**
     * Each detail is sent as its own notification at priority 0; an empty call notifies no one.
     */
    public void modelChanged(RefreshEventDetails... refreshEvenstDetail) {
        for (RefreshEventDetails refreshEventDetails : refreshEvenstDetail) {
            modelChanged(refreshEventDetails, 0);
        }

    }

    public void modelChanged(RefreshEventDetails refreshEventDetails, int priority) {
        // A listener that throws stops the loop, so later listeners miss this event.
        if (listeners != null) {
            for (ModelChangeListener listener : listeners) {
                listener.onModelChange(refreshEventDetails, priority);
            }
        }
    }

    @Override
    public void sendRefreshEvent(RefreshEventDetails refreshEventDetails) {
        modelChanged(refreshEventDetails, 0);
    }

    public void modelChanged(RefreshEventType refreshEventType) {
        modelChanged(refreshEventType, 0);
    }

    public void modelChanged(RefreshEventType refreshEventType, int priority) {
        if (listeners != null) {
            for (ModelChangeListener listener : listeners) {
                listener.onModelChange(refreshEventType, priority);
            }
        }
    }
}
