package com.branovia.service;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.vmanage.server.client.events.RefreshEvent;
import com.branovia.vmanage.server.service.RefreshEventsAggregator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The model change listener for the clients: collects each change as a refresh event in the
 * {@link RefreshEventsAggregator}, which merges changes of one type until the clients take them.
 */
@Component(ModelChangeListener.EVENT_GENERATOR_FOR_CLIENTS_BEAN_NAME)
public class EventGeneratorForClients implements ModelChangeListener {

    @Autowired
    private RefreshEventsAggregator refreshEventsAggregator;

    @Override
    public void onModelChange(RefreshEventType refreshEventType, int priority) {
        refreshEventsAggregator.addEvent(new RefreshEvent(refreshEventType));
    }

    @Override
    public void onModelChange(RefreshEventDetails refreshEventDetails, int priority) {
        refreshEventsAggregator.addEvent(new RefreshEvent(refreshEventDetails));
    }
}
