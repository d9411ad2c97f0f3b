/*
 * Persists the status of one UpdatePatch on one EndpointServer in PG_ENDPOINT_UPDATE_STATE, with
 * the id drawn from PG_ENDPOINT_UPDATE_STATE_SEQ. Unlike the other setters in this package, these
 * return void, so they cannot be chained.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.EndpointServer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity()
@Table(name = "PG_ENDPOINT_UPDATE_STATE")
@SequenceGenerator(name = "PG_ENDPOINT_UPDATE_STATE_SEQ", allocationSize = 500)
public class EndpointUpdateState extends BaseEntity {

    @Id
    @GeneratedValue(generator = "PG_ENDPOINT_UPDATE_STATE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Fetched lazily, while the update link below uses the JPA default for one-to-one, which is
     * eager.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ENDPOINT_ID")
    private EndpointServer endpointServer;

    @OneToOne
    @JoinColumn(name = "UPDATE_ID")
    private UpdatePatch update;

    /**
     * Persisted as the EndpointUpdateStatus constant name, so the column holds text such as
     * INSTALLED or MISSING.
     */
    @Column(name = "STATUS")
    @Enumerated(EnumType.STRING)
    private EndpointUpdateStatus status;

    public Long getId() {
        return id;
    }

    public EndpointServer getEndpointServer() {
        return endpointServer;
    }

    public void setEndpointServer(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
    }

    public UpdatePatch getUpdate() {
        return update;
    }

    public void setUpdate(UpdatePatch update) {
        this.update = update;
    }

    public EndpointUpdateStatus getStatus() {
        return status;
    }

    /**
     * Accepts any value, null included; no order of transitions between statuses is enforced here.
     */
    public void setStatus(EndpointUpdateStatus status) {
        this.status = status;
    }
}
