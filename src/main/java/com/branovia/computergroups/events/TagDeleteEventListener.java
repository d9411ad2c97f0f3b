/*
 * On a tag delete event, finds the endpoint servers whose tags match the deleted tag's source and
 * name, and removes that tag from each server's tag collection. The search uses a JSON filter
 * built from the tag, with both values escaped.
 */
package com.branovia.computergroups.events;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.event.EventLogger;
import com.branovia.event.EventType;
import com.branovia.event.TagChangeEvent;
import com.branovia.model.Tag;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class TagDeleteEventListener {

    private final EndpointServerService endpointServerService;

    public TagDeleteEventListener(EndpointServerService endpointServerService) {
        this.endpointServerService = endpointServerService;
    }

    @EventListener
    public void onTagChanged(TagChangeEvent event) {
        EventLogger.get().info("Event: " + event);
        // Other tag event types are only logged.
        if (EventType.DELETE == event.getType()) {
            Tag tag = event.getObject();
            // Removal edits the tag collections of the returned entities in place; nothing here
            // saves them explicitly.
            endpointServerService.search(createTagQuery(tag)).getResults()
                    .forEach(endpointServer -> endpointServer.getTags().remove(tag));
        }
    }

    private JsonQuery createTagQuery(Tag tag) {
        // The source goes through String.valueOf, so a null source becomes the text null; for
        // example, a name a"b is written into the filter as a\"b.
        return new JsonQuery(new Filter("{\"source\":\"" + escapeJson(String.valueOf(tag.getSource()))
                + "\",\"tagName\":\"" + escapeJson(tag.getName()) + "\"}"));
    }

    // escapes backslashes and quotes so the value stays inside its JSON string
    private String escapeJson(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
