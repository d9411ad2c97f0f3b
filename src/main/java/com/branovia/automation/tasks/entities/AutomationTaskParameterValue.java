/*
 * Persistent value that one task gives to one script parameter, stored in AUTOMATION_TASK_VALUE.
 * The task is kept only as a raw id column, while the parameter definition is a mapped relation
 * loaded with the value. The setters return this, so a value can be built in one chained
 * expression.
 */
package com.branovia.automation.tasks.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "AUTOMATION_TASK_VALUE")
@SequenceGenerator(name = "AUTOMATION_TASK_VALUE_SEQ", allocationSize = 500)
public class AutomationTaskParameterValue extends BaseEntity {

    @Id
    @GeneratedValue(generator = "AUTOMATION_TASK_VALUE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * The owning task is held as a plain number rather than a relation, so no task is loaded along
     * with the value.
     */
    @Column(name = "TASK_ID")
    private Long taskId;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "PARAMETER_ID")
    private AutomationScriptParameter parameter;

    @Column(name = "VALUE")
    private String value;

    public Long getId() {
        return id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public AutomationTaskParameterValue setTaskId(Long taskId) {
        this.taskId = taskId;
        return this;
    }

    public AutomationScriptParameter getParameter() {
        return parameter;
    }

    public AutomationTaskParameterValue setParameter(AutomationScriptParameter parameter) {
        this.parameter = parameter;
        return this;
    }

    public String getValue() {
        return value;
    }

    public AutomationTaskParameterValue setValue(String value) {
        this.value = value;
        return this;
    }
}
