/*
 * Persists one key, type and value reported for an EndpointNativeAgent, linked through
 * ENDPOINT_NATIVE_AGENT_ID. The value is stored as text whatever its type, so reading it as
 * anything else means interpreting it by the type string.
 */
package com.branovia.model;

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
 * A property a native agent reports about itself: key, value type and value as text.
 */
@Entity
@Table(name = "OBSERVED_AGENT_PROPERTY")
@SequenceGenerator(name = "OBSERVED_AGENT_PROPERTY_SEQ", allocationSize = 500)
public class ObservedAgentProperty extends BaseEntity {

    private static final long serialVersionUID = -5281907457104436071L;

    @Id
    @GeneratedValue(generator = "OBSERVED_AGENT_PROPERTY_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * This is the owning side, so the agent link is written from this field.
     */
    @ManyToOne
    @JoinColumn(name = "ENDPOINT_NATIVE_AGENT_ID")
    private EndpointNativeAgent endpointNativeAgent;

    /**
     * The columns carry a PROPERTY_ prefix while the fields are key, type and value, which matters
     * when writing native SQL.
     */
    @Column(name = "PROPERTY_KEY")
    private String key;

    @Column(name = "PROPERTY_TYPE")
    private String type;

    /**
     * Values may hold up to 2048 characters, which is wider than the default column length.
     */
    @Column(name = "PROPERTY_VALUE", length = 2048)
    private String value;

    public Long getId() {
        return id;
    }

    public EndpointNativeAgent getEndpointNativeAgent() {
        return endpointNativeAgent;
    }

    public void setEndpointNativeAgent(EndpointNativeAgent endpointNativeAgent) {
        this.endpointNativeAgent = endpointNativeAgent;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
