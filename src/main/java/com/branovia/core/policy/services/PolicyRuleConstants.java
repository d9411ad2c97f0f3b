/*
 * Holds one shared string key constant in a class that cannot be instantiated.
 */
package com.branovia.core.policy.services;

public final class PolicyRuleConstants {

    public static final String BRANOVIA_BUILT_IN_RULE_KEY = "branovia.built.in.rule.was.created";

    private PolicyRuleConstants(){}

}
