package com.branovia.core.discovery.backend.entities;

import com.branovia.core.backends.entities.Backend;
import com.branovia.model.BaseEntity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Backend discovery entry entity.
 */
@Entity
@Table(name = "BACKEND_DISCOVERY_ENTRIES")
@SequenceGenerator(name = "BACKEND_DISCOVERY_ENTRIES_SEQ", allocationSize = 500)
public class BackendDiscoveryEntry extends BaseEntity {

    /**
     * Kept fixed so that serialized instances stay readable after changes to the class.
     */
    private static final long serialVersionUID = 2387585883651674755L;

    /**
     * Backend Discovery unique identifier.
     */
    @Id
    @GeneratedValue(generator = "BACKEND_DISCOVERY_ENTRIES_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Backend entity.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "BACKEND_ID", nullable = false)
    private Backend backend;

    /**
     * Endpoint name.
     */
    @Column(name = "ENDPOINT_NAME")
    private String endpointName;

    /**
     * Endpoint host.
     */
    @Column(name = "ENDPOINT_HOST")
    private String endpointHost;

    /**
     * Endpoint IP address.
     */
    @Column(name = "ENDPOINT_IP")
    private String endpointIp;

    /**
     * Tool name.
     */
    @Column(name = "TOOL_NAME")
    private String toolName;

    /**
     * Tool deployment status.
     */
    @Column(name = "IS_DEPLOYED")
    private Boolean deployed;

    /**
     * Backend name.
     */
    @Column(name = "BACKEND_NAME")
    private String backendName;

    /**
     * Backend host.
     */
    @Column(name = "BACKEND_HOST")
    private String backendHost;

    /**
     * Backend related policy groups.
     */
    @Column(name = "POLICY_GROUPS")
    private String policyGroups;

    /**
     * Agent's version.
     */
    @Column(name = "AGENT_VERSION")
    private String agentVersion;

    /**
     * Agent's virtual level.
     */
    @Column(name = "AGENT_VLEVEL")
    private AgentVirtualLevel agentVirtualLevel;

    /**
     * Agent's connectivity to backend.
     */
    @Column(name = "IS_CONNECTED")
    private Boolean connectedToBackend;

    /**
     * Agent's OK status.
     */
    @Column(name = "AGENT_STATUS")
    private Boolean agentOk;

    /**
     * Agent's status reason of why agent is not OK.
     */
    @Column(name = "AGENT_STATUS_REASON", length = 2000)
    private String agentStatusReason;

    /**
     * Agent's virtual level.
     */
    public enum AgentVirtualLevel {
        UNKNOWN,
        MANAGED,
        UNMANAGED
    }

    /**
     * Returns the entry ID.
     *
     * @return Entry's ID.
     */
    public Long getId() {
        // Null until the entity is persisted, since there is no setter and only the sequence
        // generator assigns it. Ids are reserved in blocks of 500, so they need not be
        // consecutive.
        return id;
    }

    /**
     * Returns the entry related Backend.
     *
     * @return The entry related backend.
     */
    public Backend getBackend() {
        return backend;
    }

    /**
     * Sets the entry related backend.
     *
     * @param backend The entry related backend.
     * @return The current object.
     */
    public BackendDiscoveryEntry setBackend(Backend backend) {
        // The join column is non-null and the relation is not optional, so an entry cannot be
        // persisted with a null backend.
        this.backend = backend;
        // Setters return this so calls can be chained.
        return this;
    }

    /**
     * Returns the endpoint name.
     *
     * @return Endpoint name.
     */
    public String getEndpointName() {
        return endpointName;
    }

    /**
     * Sets the endpoint name.
     *
     * @param endpointName Endpoint name.
     * @return The current object.
     */
    public BackendDiscoveryEntry setEndpointName(String endpointName) {
        this.endpointName = endpointName;
        return this;
    }

    /**
     * Returns the endpoint host.
     *
     * @return Endpoint host.
     */
    public String getEndpointHost() {
        return endpointHost;
    }

    /**
     * Sets the endpoint host.
     *
     * @param endpointHost Endpoint host.
     * @return The current object.
     */
    public BackendDiscoveryEntry setEndpointHost(String endpointHost) {
        this.endpointHost = endpointHost;
        return this;
    }

    /**
     * Returns the endpoint IP address.
     *
     * @return The endpoint IP address.
     */
    public String getEndpointIp() {
        return endpointIp;
    }

    /**
     * Sets endpoint IP address.
     *
     * @param endpointIp The endpoint IP address.
     * @return The current object.
     */
    public BackendDiscoveryEntry setEndpointIp(String endpointIp) {
        this.endpointIp = endpointIp;
        return this;
    }

    /**
     * Returns the tool name.
     *
     * @return The tool name.
     */
    public String getToolName() {
        return toolName;
    }

    /**
     * Sets the tool name.
     *
     * @param toolName The tool name.
     * @return The current object.
     */
    public BackendDiscoveryEntry setToolName(String toolName) {
        this.toolName = toolName;
        return this;
    }

    /**
     * Returns the tool deployed status.
     *
     * @return The tool deployed status.
     */
    public Boolean isDeployed() {
        // Returns the wrapper so an unknown state can be null, and unboxing a null into a boolean
        // throws NullPointerException.
        return deployed;
    }

    /**
     * Sets the tool deployed status.
     *
     * @param deployed The tool deployed status.
     * @return The current object.
     */
    public BackendDiscoveryEntry setDeployed(Boolean deployed) {
        this.deployed = deployed;
        return this;
    }

    /**
     * Returns the backend name.
     *
     * @return The backend name.
     */
    public String getBackendName() {
        return backendName;
    }

    /**
     * Sets the backend name.
     *
     * @param backendName The backend name.
     * @return The current object.
     */
    public BackendDiscoveryEntry setBackendName(String backendName) {
        this.backendName = backendName;
        return this;
    }

    /**
     * Returns the backend host.
     *
     * @return The backend host.
     */
    public String getBackendHost() {
        return backendHost;
    }

    /**
     * Sets the backend host.
     *
     * @param backendHost The backend host.
     * @return The current object.
     */
    public BackendDiscoveryEntry setBackendHost(String backendHost) {
        this.backendHost = backendHost;
        return this;
    }

    /**
     * Returns the backend's policy groups.
     *
     * @return The backend's policy groups.
     */
    public String getPolicyGroups() {
        return policyGroups;
    }

    /**
     * Sets the backend's policy groups.
     *
     * @param policyGroups The backend's policy groups.
     * @return The current object.
     */
    public BackendDiscoveryEntry setPolicyGroups(String policyGroups) {
        this.policyGroups = policyGroups;
        return this;
    }

    /**
     * Returns the agent's version.
     *
     * @return The agent's version.
     */
    public String getAgentVersion() {
        return agentVersion;
    }

    /**
     * Sets the agent's version.
     *
     * @param agentVersion The agent's version.
     * @return The current object.
     */
    public BackendDiscoveryEntry setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
        return this;
    }

    /**
     * Returns the agent's virtual level.
     *
     * @return The agent's virtual level.
     */
    public AgentVirtualLevel getAgentVirtualLevel() {
        return agentVirtualLevel;
    }

    /**
     * Sets the agent's virtual level.
     *
     * @param agentVirtualLevel The agent's virtual level.
     * @return The current object.
     */
    public BackendDiscoveryEntry setAgentVirtualLevel(AgentVirtualLevel agentVirtualLevel) {
        this.agentVirtualLevel = agentVirtualLevel;
        return this;
    }

    /**
     * Returns the agent's connectivity status to backend.
     *
     * @return The agent's connectivity status to backend.
     */
    public Boolean isConnectedToBackend() {
        // Same null rule as isDeployed.
        return connectedToBackend;
    }

    /**
     * Sets the agent's connectivity status to backend.
     *
     * @param connectedToBackend The agent's connectivity status to backend.
     * @return The current object.
     */
    public BackendDiscoveryEntry setConnectedToBackend(Boolean connectedToBackend) {
        this.connectedToBackend = connectedToBackend;
        return this;
    }

    /**
     * Returns the agent's status.
     *
     * @return The agent's status.
     */
    public Boolean isAgentOk() {
        // May be null like the other status flags, and is set through setAgentStatus.
        return agentOk;
    }

    /**
     * Sets the agent's status.
     *
     * @param agentOk The agent's status.
     * @return The current object.
     */
    public BackendDiscoveryEntry setAgentStatus(Boolean agentOk) {
        // Sets the value read by isAgentOk.
        this.agentOk = agentOk;
        return this;
    }

    /**
     * Returns the agent's status reason.
     *
     * @return The agent's status reason.
     */
    public String getAgentStatusReason() {
        return agentStatusReason;
    }

    /**
     * Sets the agent's status reason.
     *
     * @param agentStatusReason The agent's status reason.
     * @return The current object.
     */
    public BackendDiscoveryEntry setAgentStatusReason(String agentStatusReason) {
        // The column holds at most 2000 characters.
        this.agentStatusReason = agentStatusReason;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof BackendDiscoveryEntry)) {
            return false;
        }

        BackendDiscoveryEntry that = (BackendDiscoveryEntry) obj;
        // Identity is the id alone, so two entries that both lack an id, as before persisting,
        // compare equal. The instanceof check also accepts subclasses, such as proxies a JPA
        // provider may create.
        return Objects.equals(this.id, that.id);
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals. The hash changes once the id is assigned, so put
        // entries in hash sets or use them as map keys only after they have been persisted.
        return Objects.hash(this.id);
    }
}
