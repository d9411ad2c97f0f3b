/*
 * Maps one PG_CYCLE row, which owns a plan's ordered cycle steps; the steps are saved, updated and
 * deleted together with it.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * The cycle of a remediation plan: its steps, in their order numbers.
 */
@Entity
@Table(name = "PG_CYCLE")
@SequenceGenerator(name = "PG_CYCLE_SEQ", allocationSize = 500)
public class RemediationCycle extends BaseEntity {

    @Id
    @GeneratedValue(generator = "PG_CYCLE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @OneToMany(mappedBy = "cycle", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("orderNumber")
    private List<CycleStep> steps = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public List<CycleStep> getSteps() {
        return steps;
    }

    public RemediationCycle setSteps(List<CycleStep> steps) {
        this.steps = steps;
        return this;
    }
}
