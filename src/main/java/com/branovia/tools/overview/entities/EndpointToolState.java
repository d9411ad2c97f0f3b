/*
 * Persists a row describing one tool on one endpoint in ENDPOINT_TOOL_STATE, copying endpoint
 * details (name, IPs, OS, discovery id, power and status), connector status and state, tool
 * identity and type, installation version and status, exception severity and the resulting
 * ToolState. The endpoint's tags are read through the ENDPOINT_SERVER_TAG join table keyed by the
 * endpoint id rather than by this row's own id. Setters return this for chaining, and equals and
 * hashCode are based on endpoint, tool and state, not on the generated id.
 */
package com.branovia.tools.overview.entities;

import com.branovia.core.agents.entities.ToolType;
import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.model.BaseEntity;
import com.branovia.model.Tag;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.os.OsName;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * The sequence generator hands out ids from blocks of 500 reserved at once, so gaps between stored
 * ids are expected and ids are not a row count.
 */
@Entity
@Table(name = "ENDPOINT_TOOL_STATE")
@SequenceGenerator(name = "ENDPOINT_TOOL_STATE_SEQ", allocationSize = 500)
public class EndpointToolState extends BaseEntity {

    /**
     * Has no setter; it is filled from ENDPOINT_TOOL_STATE_SEQ by the persistence provider when
     * the row is persisted.
     */
    @Id
    @GeneratedValue(generator = "ENDPOINT_TOOL_STATE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "ENDPOINT_ID")
    private Long endpointId;

    /**
     * ENDPOINT_SERVER_ID in the join table is matched against this row's ENDPOINT_ID column, so
     * the tags are those attached to the endpoint server and several tool rows for one endpoint
     * resolve to the same tags.
     */
    @ManyToMany
    @JoinTable(name = "ENDPOINT_SERVER_TAG", joinColumns = @JoinColumn(name = "ENDPOINT_SERVER_ID", referencedColumnName = "ENDPOINT_ID"), inverseJoinColumns = @JoinColumn(name = "TAG_ID"))
    private Set<Tag> tags = new HashSet<>();

    @Column(name = "ENDPOINT_NAME")
    private String endpointName;

    /**
     * Held as a single string, whereas EndpointToolDto carries IPs as a list, so mapping between
     * the two needs a conversion in the caller.
     */
    @Column(name = "ENDPOINT_IPS")
    private String endpointIps;

    /**
     * Stored by enum name, so renaming an OsName constant breaks reading existing rows while
     * reordering constants is harmless.
     */
    @Column(name = "ENDPOINT_OS")
    @Enumerated(EnumType.STRING)
    private OsName endpointOs;

    @Column(name = "ENDPOINT_DISCOVERY_ID")
    private Long endpointDiscoveryId;

    @Column(name = "ENDPOINT_POWER")
    @Enumerated(EnumType.STRING)
    private EndpointServerPowerState endpointPower;

    @Column(name = "ENDPOINT_STATUS")
    @Enumerated(EnumType.STRING)
    private EndpointServerStatus endpointStatus;

    @Column(name = "CONNECTOR_STATUS")
    @Enumerated(EnumType.STRING)
    private VLinkStatus connectorStatus;

    @Column(name = "CONNECTOR_STATE")
    @Enumerated(EnumType.STRING)
    private VLinkState connectorState;

    @Column(name = "TOOL_ID")
    private Long toolId;

    @Column(name = "TOOL_NAME")
    private String toolName;

    /**
     * Stored by ordinal, unlike the other enums here, so inserting or reordering
     * ComplianceSeverity constants silently changes the meaning of stored rows;
     * EndpointToolStateRawData decodes the same ordinal form from text.
     */
    @Column(name = "EXCEPTION_SEVERITY")
    @Enumerated(EnumType.ORDINAL)
    private ComplianceSeverity exceptionSeverity;

    @Column(name = "INSTALLATION_VERSION")
    private String installationVersion;

    @Column(name = "INSTALLATION_STATUS")
    @Enumerated(EnumType.STRING)
    private EndpointVagentStatus installationStatus;

    /**
     * The derived summary state, typed with the entity ToolState from this package; it takes part
     * in equals and hashCode.
     */
    @Column(name = "TOOL_STATE")
    @Enumerated(EnumType.STRING)
    private ToolState toolState;

    @Column(name = "TOOL_TYPE")
    @Enumerated(EnumType.STRING)
    private ToolType toolType;

    /**
     * Null until the entity has been persisted and the sequence value assigned.
     */
    public Long getId() {
        return id;
    }

    public Long getEndpointId() {
        return endpointId;
    }

    public EndpointToolState setEndpointId(Long endpointId) {
        this.endpointId = endpointId;
        return this;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public EndpointToolState setEndpointName(String endpointName) {
        this.endpointName = endpointName;
        return this;
    }

    public String getEndpointIps() {
        return endpointIps;
    }

    public EndpointToolState setEndpointIps(String endpointIps) {
        this.endpointIps = endpointIps;
        return this;
    }

    public OsName getEndpointOs() {
        return endpointOs;
    }

    public EndpointToolState setEndpointOs(OsName endpointOs) {
        this.endpointOs = endpointOs;
        return this;
    }

    public Long getEndpointDiscoveryId() {
        return endpointDiscoveryId;
    }

    public EndpointToolState setEndpointDiscoveryId(Long endpointDiscoveryId) {
        this.endpointDiscoveryId = endpointDiscoveryId;
        return this;
    }

    public EndpointServerPowerState getEndpointPower() {
        return endpointPower;
    }

    public EndpointToolState setEndpointPower(EndpointServerPowerState endpointPower) {
        this.endpointPower = endpointPower;
        return this;
    }

    public EndpointServerStatus getEndpointStatus() {
        return endpointStatus;
    }

    public EndpointToolState setEndpointStatus(EndpointServerStatus endpointStatus) {
        this.endpointStatus = endpointStatus;
        return this;
    }

    public VLinkStatus getConnectorStatus() {
        return connectorStatus;
    }

    public EndpointToolState setConnectorStatus(VLinkStatus connectorStatus) {
        this.connectorStatus = connectorStatus;
        return this;
    }

    public VLinkState getConnectorState() {
        return connectorState;
    }

    public EndpointToolState setConnectorState(VLinkState connectorState) {
        this.connectorState = connectorState;
        return this;
    }

    public Long getToolId() {
        return toolId;
    }

    public EndpointToolState setToolId(Long toolId) {
        this.toolId = toolId;
        return this;
    }

    public String getToolName() {
        return toolName;
    }

    public EndpointToolState setToolName(String toolName) {
        this.toolName = toolName;
        return this;
    }

    public ComplianceSeverity getExceptionSeverity() {
        return exceptionSeverity;
    }

    public EndpointToolState setExceptionSeverity(ComplianceSeverity exceptionSeverity) {
        this.exceptionSeverity = exceptionSeverity;
        return this;
    }

    public String getInstallationVersion() {
        return installationVersion;
    }

    public EndpointToolState setInstallationVersion(String installationVersion) {
        this.installationVersion = installationVersion;
        return this;
    }

    public EndpointVagentStatus getInstallationStatus() {
        return installationStatus;
    }

    public EndpointToolState setInstallationStatus(EndpointVagentStatus installationStatus) {
        this.installationStatus = installationStatus;
        return this;
    }

    public ToolState getToolState() {
        return toolState;
    }

    public EndpointToolState setToolState(ToolState toolState) {
        this.toolState = toolState;
        return this;
    }

    public ToolType getToolType() {
        return toolType;
    }

    public EndpointToolState setToolType(ToolType toolType) {
        this.toolType = toolType;
        return this;
    }

    /**
     * Returns the mapped set itself, so adding or removing tags on it changes the association.
     */
    public Set<Tag> getTags() {
        return tags;
    }

    /**
     * Replaces the set reference, so the collection passed in becomes the mapped association.
     */
    public EndpointToolState setTags(Set<Tag> tags) {
        this.tags = tags;
        return this;
    }

    /**
     * Rows are equal when endpoint id, tool id and state all match, ignoring the generated id, so
     * a transient and a persisted copy with the same values compare equal. All three fields have
     * setters, so changing one while the object is in a HashSet or used as a HashMap key leaves it
     * unreachable by lookup.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also accepts subclasses and persistence proxies, which a getClass check would
        // reject.
        if (!(o instanceof EndpointToolState)) return false;
        EndpointToolState that = (EndpointToolState) o;
        return Objects.equals(endpointId, that.endpointId) &&
                Objects.equals(toolId, that.toolId) &&
                Objects.equals(toolState, that.toolState);
    }

    @Override
    public int hashCode() {

        return Objects.hash(endpointId, toolId, toolState);
    }
}
