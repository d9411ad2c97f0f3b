/*
 * Abstract holder whose name field carries a Jackson annotation choosing
 * UnquotedCharsRemoverDeserializer for that property.
 */
package com.branovia.core.agentpackages.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.branovia.rest.controllers.UnquotedCharsRemoverDeserializer;

public abstract class ManagementServiceDtoMixIn {

    @JsonDeserialize(using = UnquotedCharsRemoverDeserializer.class)
    public String name;

}
