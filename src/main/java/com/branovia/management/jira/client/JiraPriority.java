/*
 * Jira priority whose numeric id comes from the tail of its self URL rather than from a JSON
 * field.
 */
package com.branovia.management.jira.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraPriority {

    public String self;
    public String name;

    /**
     * Excluded from JSON so the derived id is never written as a property.
     */
    @JsonIgnore
    public long getId() {
        int lastSlash = self.lastIndexOf('/');
        // Parses the text after the last slash; a self ending in "/priority/3" gives 3. With no
        // slash, lastIndexOf gives -1 and the whole string is parsed.
        return Long.parseLong(self.substring(lastSlash + 1));
    }

}
