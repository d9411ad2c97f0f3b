/*
 * Identifies a machine in one of two modes: by discovery source name plus uuid, or, when the
 * source name is null, by core server id alone. toString, hashCode and equals all choose the mode
 * from whether discoverySourceName is null, so the field that the chosen mode ignores never
 * affects equality. Instances come only from create, and the class has no setters.
 */
package com.branovia.model.shared;

import java.io.Serializable;

public class MachineId implements Serializable {

    private String uuid;
    //the source from which this id was discovered: aws/arm/vmware/etc.
    private String discoverySourceName;
    private String coreServerId;


    private MachineId() {
    }

    private MachineId(String uuid, String discoverySourceName, String coreServerId) {
        this.uuid = uuid;
        this.discoverySourceName = discoverySourceName;
        this.coreServerId = coreServerId;
    }

    /**
     * The second argument becomes discoverySourceName; passing null there puts the id into
     * core-server-id mode.
     */
    public static MachineId create(String uuid, String center, String coreServerId) {
        return new MachineId(uuid, center, coreServerId);
    }

    public String getUuid() {
        return uuid;
    }

    public String getDiscoverySourceName() {
        return discoverySourceName;
    }

    public String getCoreServerId() {
        return coreServerId;
    }

    @Override
    public String toString() {
        // In source mode coreServerId is still printed when present, even though equals ignores it
        // in that mode.
        if (discoverySourceName != null) {
            final StringBuilder builder = new StringBuilder();
            builder.append("[discoverySourceName='").append(discoverySourceName);
            builder.append("', uuid='").append(uuid);
            if (coreServerId != null) {
                builder.append("', coreServerId='").append(coreServerId);
            }
            builder.append("']");
            return builder.toString();
        } else {
            return "[coreServerId='" + coreServerId + "']";
        }
    }

    /**
     * Hashes exactly the fields that equals compares. For example, two ids with source aws and
     * equal uuids hash alike even when their core server ids differ.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        if (discoverySourceName != null) {
            result = prime * result + discoverySourceName.hashCode();
            result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        } else {
            result = prime * result + ((coreServerId == null) ? 0 : coreServerId.hashCode());
        }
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
        if (!(obj instanceof MachineId)) {
            return false;
        }
        MachineId other = (MachineId)obj;
        // Source mode compares the source name and the uuid, and ignores coreServerId.
        if (discoverySourceName != null) {
            if (!discoverySourceName.equals(other.discoverySourceName)) {
                return false;
            }
            if (uuid == null) {
                return other.uuid == null;
            }
            return uuid.equals(other.uuid);
        } else {
            // A null source name matches only another null source name, so ids in the two modes
            // never compare equal.
            if (other.discoverySourceName != null) {
                return false;
            }
            if (coreServerId == null) {
                return other.coreServerId == null;
            }
            return coreServerId.equals(other.coreServerId);
        }
    }

    /**
     * Valid when both source name and uuid are non-empty, or when coreServerId is non-empty. For
     * example, source aws with an empty uuid and core server id c1 is valid.
     */
    public boolean isValid() {
        return !(isEmpty(discoverySourceName) || isEmpty(uuid)) || !isEmpty(coreServerId);
    }

    private static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

}
