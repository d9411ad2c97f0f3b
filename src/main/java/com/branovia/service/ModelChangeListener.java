/*
 * Receives model change notifications, either as a bare event type or as event details, each with
 * a priority set by the caller.
 */
package com.branovia.service;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;

public interface ModelChangeListener {

    String EVENT_GENERATOR_FOR_CLIENTS_BEAN_NAME = "EventGeneratorForClients";

    void onModelChange(RefreshEventType refreshEventType, int priority);

    void onModelChange(RefreshEventDetails refreshEventDetails, int priority);
}
