/*
 * Persists a sequence plan that owns an ordered list of SequenceRemediationPlan rows and points to
 * one of them as the current entry. Lombok generates getters, setters, both constructors and a
 * builder; the builder sets only the fields it is given, and no field has an initializer, so the
 * list is null until something assigns it. Persist, merge and delete cascade from this plan to
 * every list entry.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "SEQUENCE_PLAN")
@SequenceGenerator(name = "SEQUENCE_PLAN_SEQ", allocationSize = 1)
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SequencePlan extends BaseEntity {

    /**
     * allocationSize 1 means every new id takes its own sequence call, so ids follow the database
     * sequence one by one.
     */
    @Id
    @GeneratedValue(generator = "SEQUENCE_PLAN_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "CREATED_AT")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    @Column(name = "STATUS")
    @Enumerated(EnumType.STRING)
    private SequencePlanStatus status;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "CREATED_BY")
    private AppUser createdBy;

    /**
     * mappedBy means each child's sequencePlan field owns the foreign key; adding a child to this
     * list without setting that field on the child leaves the link unsaved.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "sequencePlan")
    // have orphanRemoval: true so that when removing an entry from the list it will remove the entry from the database
    private List<SequenceRemediationPlan> sequenceRemediationPlans;

    /**
     * Only REMOVE cascades here, so the entry assigned must already be managed, for example
     * persisted through sequenceRemediationPlans. Deleting this plan also deletes that entry.
     */
    @OneToOne(cascade = CascadeType.REMOVE)
    @JoinColumn(name = "CURRENT_SEQUENCE_ID")
    private SequenceRemediationPlan currentSequencePlan;

}
