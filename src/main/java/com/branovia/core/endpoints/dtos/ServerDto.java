/*
 * Carries the summary view of one server: names, IPs, OS, discovery source, status and power
 * state. It extends BaseDto, which supplies the id that toString prints. Setters return this so
 * calls can be chained. equals and hashCode cover the same fields plus the base class state, so
 * equal objects always hash alike.
 */
package com.branovia.core.endpoints.dtos;

import com.branovia.core.endpoints.entities.BranoviaStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.rest.dtos.BaseDto;
import com.branovia.rest.dtos.SimpleDto;

import java.util.List;
import java.util.Objects;

public class ServerDto extends BaseDto<ServerDto> {
    private String name;
    private List<String> ips;
    private String hostName;
    private MachineType source;
    private OsFamily osFamily;
    private OsName osName;
    private SimpleDto discoverySource;
    private BranoviaStatus branoviaStatus;
    private ServerPowerState powerState;

    public String getName() {
        return name;
    }

    public ServerDto setName(String name) {
        this.name = name;
        return this;
    }

    public List<String> getIps() {
        return ips;
    }

    public ServerDto setIps(List<String> ips) {
        this.ips = ips;
        return this;
    }

    public String getHostName() {
        return hostName;
    }

    public ServerDto setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public MachineType getSource() {
        return source;
    }

    public ServerDto setSource(MachineType source) {
        this.source = source;
        return this;
    }

    public OsName getOsName() {
        return osName;
    }

    public ServerDto setOsName(OsName osName) {
        this.osName = osName;
        return this;
    }

    public SimpleDto getDiscoverySource() {
        return discoverySource;
    }

    public ServerDto setDiscoverySource(SimpleDto discoverySource) {
        this.discoverySource = discoverySource;
        return this;
    }

    public BranoviaStatus getBranoviaStatus() {
        return branoviaStatus;
    }

    public ServerDto setBranoviaStatus(BranoviaStatus branoviaStatus) {
        this.branoviaStatus = branoviaStatus;
        return this;
    }

    public ServerPowerState getPowerState() {
        return powerState;
    }

    public ServerDto setPowerState(ServerPowerState powerState) {
        this.powerState = powerState;
        return this;
    }

    public OsFamily getOsFamily() {
        return osFamily;
    }

    public ServerDto setOsFamily(OsFamily osFamily) {
        this.osFamily = osFamily;
        return this;
    }

    /**
     * Exact class match is required, so a subclass instance never equals a ServerDto. The
     * inherited fields must match through super.equals before the local fields are compared. Enum
     * fields are compared with ==, which is exact for enum constants and also treats two nulls as
     * equal. The ips list is compared with Objects.equals, so element order matters.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ServerDto serverDto = (ServerDto) o;
        return Objects.equals(name, serverDto.name) &&
                Objects.equals(ips, serverDto.ips) &&
                Objects.equals(hostName, serverDto.hostName) &&
                source == serverDto.source &&
                osFamily == serverDto.osFamily &&
                osName == serverDto.osName &&
                Objects.equals(discoverySource, serverDto.discoverySource) &&
                branoviaStatus == serverDto.branoviaStatus &&
                powerState == serverDto.powerState;
    }

    /**
     * Seeds the hash with super.hashCode() and then uses every field that equals compares, keeping
     * the equals/hashCode contract when fields are added to both together.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, ips, hostName, source, osFamily, osName, discoverySource,
                branoviaStatus, powerState);
    }

    /**
     * The id comes from BaseDto through getId(), because this class declares no id field of its
     * own; the other values are printed in declaration order.
     */
    @Override
    public String toString() {
        return "ServerDto{" +
                "id='" + getId() + "'" +
                "name='" + name + '\'' +
                ", ips=" + ips +
                ", hostName='" + hostName + '\'' +
                ", source=" + source +
                ", osFamily=" + osFamily +
                ", osName=" + osName +
                ", discoverySource=" + discoverySource +
                ", branoviaStatus=" + branoviaStatus +
                ", powerState=" + powerState +
                '}';
    }
}
