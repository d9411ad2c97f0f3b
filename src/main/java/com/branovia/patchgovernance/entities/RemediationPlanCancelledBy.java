/*
 * Names who cancelled a plan. toString gives display text, but the plan stores this value with
 * EnumType.STRING, which uses name().
 */
package com.branovia.patchgovernance.entities;

public enum RemediationPlanCancelledBy {
    USER {
        @Override
        public String toString() {
            return "user";
        }
    },
    ITSM {
        @Override
        public String toString() {
            return name();
        }
    },
    POLICY_MANAGER {
        @Override
        public String toString() {
            return "Policy Manager";
        }
    }
}
