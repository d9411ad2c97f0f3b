/*
 * Records that a tool, identified by name, is permitted, and whether that permission is inherited;
 * setters return this so calls can be chained. Equality and hashing use the tool name alone, so
 * two permissions for the same tool are equal whatever their inherited flag.
 */
package com.branovia.vmanage.server.client.model;

import java.io.Serializable;
import java.util.Objects;

public class CToolPermission implements Serializable {

    private static final long serialVersionUID = -6096194740741756027L;

    private String toolName;

    private boolean isInherited;

    public String getToolName() {
        return toolName;
    }

    public CToolPermission setToolName( String toolName ) {
        this.toolName = toolName;
        return this;
    }

    /**
     * Needs a non-null, non-empty toolName, since the first character is taken with substring. One
     * special name, matched ignoring case, maps to a fixed label. Any other name gets its first
     * letter upper-cased and the rest kept, e.g. "agent" becomes "Agent" and "x" becomes "X".
     */
    public String getDisplayName() {
        // special behaviors for specific tools properties
        String result;
        if ( toolName.equalsIgnoreCase("vlink") ) {
            result =  "Branovia";
        } else {
            result = toolName.substring(0,1).toUpperCase();
            if (toolName.length() > 1) {
                result += toolName.substring(1);
            }
        }
        return result;
    }

    public boolean isInherited() {
        return isInherited;
    }

    public CToolPermission setInherited( boolean inherited ) {
        this.isInherited = inherited;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CToolPermission that = (CToolPermission) o;
        return Objects.equals(toolName, that.toolName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(toolName);
    }
}
