/*
 * Reads the agentGroups.json classpath resource into an AgentGroups set. A missing or unreadable
 * resource is logged and turned into an unchecked exception. The service calls this lazily, only
 * while its own groups are still empty.
 */
package com.branovia.management.as_package.management.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AsPackageManagementHelper {

    private ObjectMapper objectMapper = new ObjectMapper();

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private final String AGENT_GROUPS_FILE = "agentGroups.json";

    public AsPackageManagementServiceImpl.AgentGroups loadAgentGroups() {
        // The name is resolved against the classpath root through the class loader. A missing
        // resource gives null here rather than an exception.
        InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(AGENT_GROUPS_FILE);
        if(inputStream == null){
            if(logger.isErrorEnabled()) {
                logger.error(String.format("Couldn't find %s.  " +
                        "This file is essential for as package cleanup.", AGENT_GROUPS_FILE));
            }
            throw new IllegalArgumentException(AGENT_GROUPS_FILE + " was not found.");
        }

        try {
            // Jackson fills AgentGroups, a HashSet of string sets, so the JSON takes the form of
            // an array of arrays of agent names.
            return objectMapper.readValue(inputStream, AsPackageManagementServiceImpl.AgentGroups.class);
        } catch (IOException e) {
            if(logger.isErrorEnabled()) {
                logger.error(String.format("Something went wrong while trying to read %s.  Please make sure it is accessible and in legal JSON format.", AGENT_GROUPS_FILE));
            }
            throw new UncheckedIOException(e);
        }
    }


}
