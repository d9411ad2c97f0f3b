/*
 * Stores one named, typed parameter declared for a script, with its value, description and
 * required flag. It is linked to the script by a plain SCRIPT_ID column, not by a mapped
 * relationship. Setters return this so they chain, and getCopy relies on that to build a duplicate
 * in one expression.
 */
package com.branovia.automation.tasks.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "AUTOMATION_SCRIPT_PARAMETER")
@SequenceGenerator(name = "AUTOMATION_SCRIPT_PARAMETER_SEQ", allocationSize = 500)
public class AutomationScriptParameter extends BaseEntity {

    @Id
    @GeneratedValue(generator = "AUTOMATION_SCRIPT_PARAMETER_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME")
    private String name;

    /**
     * type has package access, not private, so classes in this package can read and write it
     * without the accessors.
     */
    @Column(name="TYPE")
    String type;

    @Column(name="VALUE")
    private String value;

    @Column(name="DESCRIPTION")
    private String description;

    @Column(name="REQUIRED")
    private Boolean required;

    @Column(name="SCRIPT_ID")
    private Long scriptId;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public AutomationScriptParameter setName(String name) {
        this.name = name;
        return this;
    }

    public String getType() {
        return type;
    }

    public AutomationScriptParameter setType(String type) {
        this.type = type;
        return this;
    }

    public String getValue() {
        return value;
    }

    /**
     * Falls back to defaultValue only when value is null; an empty string is returned as is.
     */
    public String getValue(String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public AutomationScriptParameter setValue(String value) {
        this.value = value;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public AutomationScriptParameter setDescription(String description) {
        this.description = description;
        return this;
    }

    public Boolean getRequired() {
        return required;
    }

    public AutomationScriptParameter setRequired(Boolean required) {
        this.required = required;
        return this;
    }

    public Long getScriptId() {
        return scriptId;
    }

    public AutomationScriptParameter setScriptId(Long scriptId) {
        this.scriptId = scriptId;
        return this;
    }

    /**
     * Copies every column except id, so the copy is a new entity whose id comes from the sequence
     * when it is persisted. AutomationTask.setTransientParametersFromMap uses it so that per-run
     * values do not point at the script's own parameter rows.
     */
    public AutomationScriptParameter getCopy() {
        return new AutomationScriptParameter().setName(getName()).setDescription(getDescription()).setRequired(getRequired())
                .setScriptId(getScriptId()).setType(getType()).setValue(getValue());
    }
}
