/*
 * JPA entity for one exit code a script can return, with its description and a flag telling
 * whether that code means success. Rows live in AUTOMATION_SCRIPT_EXIT_CODE and point to their
 * script through SCRIPT_ID, the same column AutomationScript uses to join its exitCodes list.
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
@Table(name = "AUTOMATION_SCRIPT_EXIT_CODE")
@SequenceGenerator(name = "AUTOMATION_SCRIPT_EXIT_CODE_SEQ", allocationSize = 500)
public class AutomationScriptExitCode extends BaseEntity {

    @Id
    @GeneratedValue(generator = "AUTOMATION_SCRIPT_EXIT_CODE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * code and success are boxed, so a row can hold null for either, whereas ExitCodeDto uses
     * primitives that default to 0 and true.
     */
    @Column(name = "CODE")
    private Integer code;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "SUCCESS")
    private Boolean success;

    /**
     * Maps the join column as a plain field, so the owning script's id can be read without loading
     * the script; nothing in this class fills it in.
     */
    @Column(name = "SCRIPT_ID")
    private Long scriptId;

    public Long getId() {
        return id;
    }

    public Integer getCode() {
        return code;
    }

    public AutomationScriptExitCode setCode(Integer code) {
        this.code = code;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public AutomationScriptExitCode setDescription(String description) {
        this.description = description;
        return this;
    }

    public Boolean getSuccess() {
        return success;
    }

    public AutomationScriptExitCode setSuccess(Boolean success) {
        this.success = success;
        return this;
    }

    public Long getScriptId() {
        return scriptId;
    }

    /**
     * Unlike the other setters, this one returns void and cannot be chained.
     */
    public void setScriptId(Long scriptId) {
        this.scriptId = scriptId;
    }
}
