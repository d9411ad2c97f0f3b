/*
 * Carries a named patch filter together with who created and last modified it, the rule names tied
 * to it and any per-filter errors. Every setter returns the instance so calls can be chained.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branovia.core.users.dtos.SimpleUserDto;

import java.util.List;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so the payload may carry extra
 * fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PatchFilterDto {

    private Long id;
    private String name;
    private String description;
    /**
     * The filter definition is kept as one opaque string; nothing here parses or validates it.
     */
    private String filters;

    /**
     * Both user references stay null until set.
     */
    private SimpleUserDto createdBy;
    private SimpleUserDto modifiedBy;

    /**
     * Names here and in patchLimitationRules are plain strings, not rule objects; both lists stay
     * null until set.
     */
    private List<String> autoRPRules;

    private List<String> patchLimitationRules;

    /**
     * Each entry pairs a filter name with its error text; the list is null until errors are set.
     */
    private List<PatchFilterErrorDto> errors;

    public Long getId() {
        return id;
    }

    public PatchFilterDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public PatchFilterDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public PatchFilterDto setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getFilters() {
        return filters;
    }

    public PatchFilterDto setFilters(String filters) {
        this.filters = filters;
        return this;
    }


    public List<String> getAutoRPRules() {
        return autoRPRules;
    }

    public PatchFilterDto setAutoRPRules(List<String> autoRPRules) {
        this.autoRPRules = autoRPRules;
        return this;
    }

    public List<PatchFilterErrorDto> getErrors() {
        return errors;
    }

    public PatchFilterDto setErrors(List<PatchFilterErrorDto> errors) {
        this.errors = errors;
        return this;
    }

    public SimpleUserDto getCreatedBy() {
        return createdBy;
    }

    public PatchFilterDto setCreatedBy(SimpleUserDto createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public SimpleUserDto getModifiedBy() {
        return modifiedBy;
    }

    public PatchFilterDto setModifiedBy(SimpleUserDto modifiedBy) {
        this.modifiedBy = modifiedBy;
        return this;
    }

    public List<String> getPatchLimitationRules() {
        return patchLimitationRules;
    }

    public PatchFilterDto setPatchLimitationRules(List<String> patchLimitationRules) {
        this.patchLimitationRules = patchLimitationRules;
        return this;
    }
}
