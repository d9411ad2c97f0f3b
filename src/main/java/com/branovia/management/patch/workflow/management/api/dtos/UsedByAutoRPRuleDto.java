/*
 * The setters return this, so a reference can be built in one chain, e.g. new
 * UsedByAutoRPRuleDto().setId(7L).setName("Nightly").
 */
package com.branovia.management.patch.workflow.management.api.dtos;

/**
 * An auto remediation-plan rule that uses a workflow.
 */
public class UsedByAutoRPRuleDto {

    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public UsedByAutoRPRuleDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public UsedByAutoRPRuleDto setName(String name) {
        this.name = name;
        return this;
    }
}
