/*
 * Holds a pair of field names, one in serverFiledName and one in toolFieldName, with setters that
 * return the same instance so that calls can be chained.
 */
package com.branovia.core.authorization.entities;

public class FilterFieldsNames {

    private String serverFiledName;
    private String toolFieldName;

    public String getServerFiledName() {
        return serverFiledName;
    }

    public FilterFieldsNames setServerFiledName(final String serverFiledName) {
        this.serverFiledName = serverFiledName;

        return this;
    }

    public String getToolFieldName() {
        return toolFieldName;
    }

    public FilterFieldsNames setToolFieldName(final String toolFieldName) {
        this.toolFieldName = toolFieldName;

        return this;
    }
}
