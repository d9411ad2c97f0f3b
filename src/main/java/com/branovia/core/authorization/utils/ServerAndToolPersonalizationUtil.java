/*
 * Personalizes a query twice in a row, first by server on the serverId field, then by management
 * tool on the managementToolName field.
 */
package com.branovia.core.authorization.utils;

import com.branovia.queryengine.entities.JsonQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ServerAndToolPersonalizationUtil {

    private static final String MANAGEMENT_TOOL_NAME_FIELD = "managementToolName";
    private static final String SERVER_ID_FIELD = "serverId";

    /**
     * The two PersonalizationUtil beans share a type, so the qualifiers pick which implementation
     * serves each field.
     */
    @Autowired
    @Qualifier("managementServicePersonalizationUtil")
    private PersonalizationUtil managementServicePersonalizationUtil;

    @Autowired
    @Qualifier("serverPersonalizationUtil")
    private PersonalizationUtil serverPersonalizationUtil;

    public JsonQuery personalize(final JsonQuery jsonQuery) {
        JsonQuery personalizeByServer = serverPersonalizationUtil.personalize(jsonQuery, SERVER_ID_FIELD);
        // Works on the server step's output rather than on the original query.
        return managementServicePersonalizationUtil.personalize(personalizeByServer, MANAGEMENT_TOOL_NAME_FIELD);
    }
}
