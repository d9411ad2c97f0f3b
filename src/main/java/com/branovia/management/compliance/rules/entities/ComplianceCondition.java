package com.branovia.management.compliance.rules.entities;

/**
 * The constructor's text is what toString returns, while ComplianceRule stores the constant name,
 * because it maps this enum with EnumType.STRING.
 */
public enum ComplianceCondition {

    /**
     * In regards to a service package, if a rule is SHOULD_EXIST, it means that we are going to validate that the filter
     * result should contain the specific service. In regards to the machine - the machine should have that service and
     * if the service is not there, it means we have a match that our policy is failing.
     */
    SHOULD_EXIST("Should exist"),

    /**
     * In regards to a service package, if a rule is SHOULD_NOT_EXIST, it means that we are going to validate that the
     * filter result should not contain the specific service. In regards to the machine - the machine should not have
     * that service and if the service is there, it means we have a match that our policy is failing.
     */
    SHOULD_NOT_EXIST("Should not exist");

    private String name;

    ComplianceCondition(String name) {
        this.name = name;
    }

    /**
     * Returns display text such as "Should not exist", not the constant name, so it can't be
     * passed back to valueOf.
     */
    public String toString() {
        return this.name;
    }

}
