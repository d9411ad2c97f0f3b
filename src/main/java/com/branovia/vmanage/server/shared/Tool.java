/*
 * Holds a named, versioned tool with a readable display name, serializable for both Java and GWT
 * RPC and logged by that display name. The display name is worked out when it is set: from the
 * name and version unless an explicit one is given, and the name "vlink" is shown as "Branovia".
 * Equality and hashing use only the name and version, both ignoring case. toId and
 * getAgentfromIdWithoutDisplayName turn a tool into a lowercase "name_version" string and back.
 */
package com.branovia.vmanage.server.shared;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.IsLoggable;

import java.io.Serializable;

public class Tool implements Serializable, IsSerializable, IsLoggable {

    /**
     * Joins name and version in ids. Parsing splits at its last occurrence, so a name may contain
     * it but a version may not.
     */
    private static final String AGENT_ID_SEPARATOR = "_";
    public static final String BRANOVIA_NAME = "vlink";
    public static final String VLINK_OLD_DISPLAY_NAME = "vlink";
    public static final String VLINK_NEW_DISPLAY_NAME = "Branovia";
    public static final String WHITE_SPACE = " ";
    public static final String COMMA = ",";

    private String name;
    private String version;
    private String displayName;
    private boolean inherited;

    public Tool() {
    }

    /**
     * Passes a null display name, so one is derived from the name and version.
     */
    public Tool(String name, String version) {
        this(name, version, null);
    }

    /**
     * The name and version must be set before the display name, because setDisplayName derives its
     * value from them.
     */
    public Tool(String name, String version, String displayName) {
        setName(name);
        setVersion(version);
        setDisplayName(displayName);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Does not refresh the display name. Call setDisplayName again after changing the name or
     * version.
     */
    public Tool setName(String name) {
        this.name = name;
        return this;
    }

    public Tool setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * The given value is used only when the name is neither null nor "vlink". Otherwise it is
     * derived: null name gives "", "vlink" gives "Branovia " plus the version, and a null argument
     * with name "agent" and version "1.2" gives "Agent 1.2".
     */
    public Tool setDisplayName(String displayName) {

        if (getName() == null) {
            this.displayName = "";
        } else if (getName().equals(BRANOVIA_NAME)) {
            this.displayName = VLINK_NEW_DISPLAY_NAME + " " + getVersion();
        } else if (displayName == null) {
            this.displayName = capitalizeFirstLetter(getName()) + " " + getVersion();
        } else {
            this.displayName = displayName;
        }

        return this;
    }

    /**
     * Gives "agent,1.2" for name "agent" and version "1.2", and "" when the name is null.
     */
    public String getConcatedNameAndVersion() {
        if (getName() == null) {
            return "";
        }

        return (getName() + COMMA + getVersion());
    }

    /**
     * Lowercases the whole id, so "Agent"/"1.2" gives "agent_1.2". Because equals ignores case,
     * parsing that id back yields a Tool equal to the original.
     */
    public static String toId(Tool tool) {
        return (tool.getName() + AGENT_ID_SEPARATOR + tool.getVersion()).toLowerCase();
    }

    public static Tool getAgentfromIdWithoutDisplayName(String id) {
        if (!Strings.isNullOrEmpty(id)) {
            // Splits at the last separator, so "my_agent_1.2" gives name "my_agent" and version
            // "1.2". No separator, or one at index 0, returns null. The two-argument constructor
            // then derives the display name.
            int index = id.lastIndexOf(AGENT_ID_SEPARATOR);
            if (index > 0) {
                return new Tool(id.substring(0, index), id.substring(index + 1));
            }
        }

        return null;
    }

    /**
     * Maps "vlink" to "Branovia" and returns any other name, null included, unchanged.
     */
    public String getProductName() {
        String result = getName();

        if (BRANOVIA_NAME.equals(result)) {
            result = VLINK_NEW_DISPLAY_NAME;
        }

        return result;
    }

    public boolean isBranovia() {
        return BRANOVIA_NAME.equals(getName());
    }

    @Override
    public String toString() {
        return "Agent{"
                + "name='" + name + '\''
                + ", version='" + version + '\''
                + ", displayName='" + displayName + '\''
                + '}';
    }


    private String capitalizeFirstLetter(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }

        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Lowercasing keeps the hash consistent with the case-insensitive equals, so "Agent"/"1.2"
        // and "agent"/"1.2" hash alike.
        result = prime * result + ((name == null) ? 0 : name.toLowerCase().hashCode());
        result = prime * result + ((version == null) ? 0 : version.toLowerCase().hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Tool)) {
            return false;
        }
        Tool other = (Tool) obj;
        // A null name or version matches only a null on the other side.
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equalsIgnoreCase(other.name)) {
            return false;
        }
        if (version == null) {
            if (other.version != null) {
                return false;
            }
        } else if (!version.equalsIgnoreCase(other.version)) {
            return false;
        }

        return true;
    }

    /**
     * Logging shows the display name, which is "" when the name was null at the time it was set.
     */
    @Override
    public String getObjectDescription() {
        return getDisplayName();
    }


    /**
     * No constructor sets this flag, and equals, hashCode and toString ignore it.
     */
    public boolean isInherited() {
        return inherited;
    }

    public void setInherited(boolean inherited) {
        this.inherited = inherited;
    }
}
