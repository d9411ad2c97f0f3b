/*
 * Immutable identifier for a machine that combines a core server id with an optional uuid and
 * discovery source name. Equality and hashing use all three fields and handle nulls, so two ids
 * match only when each field is equal or null in both.
 */
package com.branovia.es;

import java.util.Objects;

public class EsMachineId {
    private final String uuid;
    private final String discoverySourceName;
    private final String coreServerId;


    /**
     * Builds a short log label that shows the uuid part only when uuid is set. For example, core
     * id c1, source s and uuid u give "core id: c1 vmware: s-u", while without a uuid the label is
     * just "core id: c1".
     */
    String logString() {
        String ret = "core id: "+coreServerId;
        if(null!=uuid){
            ret+=" vmware: ";
            if(null!=discoverySourceName){
                ret+=discoverySourceName+"-";
            }
            ret+=uuid;
        }
        return ret;
    }


    public String toString() {
        return "EsMachineId [uuid=" + uuid + ", discoverySourceName=" + discoverySourceName + ", coreServerId="
                + coreServerId + "]";
    }

    public EsMachineId(String uuid, String discoverySourceName, String coreServerId) {
        this.uuid = uuid;
        this.discoverySourceName = discoverySourceName;
        this.coreServerId = coreServerId;
    }


    public String getUuid() {
        return uuid;
    }

    /**
     * Returns the discovery source name.
     */
    public String getVCenter() {
        return discoverySourceName;
    }

    public String getCoreServerId() {
        return coreServerId;
    }




    /**
     * Hashes the same three fields that equals compares, so equal ids always get the same hash.
     */
    public int hashCode() {
        return Objects.hash(coreServerId, uuid, discoverySourceName);
    }


    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EsMachineId other = (EsMachineId) obj;
        if (coreServerId == null) {
            if (other.coreServerId != null)
                return false;
        } else if (!coreServerId.equals(other.coreServerId))
            return false;
        if (uuid == null) {
            if (other.uuid != null)
                return false;
        } else if (!uuid.equals(other.uuid))
            return false;
        if (discoverySourceName == null) {
            if (other.discoverySourceName != null)
                return false;
        } else if (!discoverySourceName.equals(other.discoverySourceName))
            return false;
        return true;
    }


}
