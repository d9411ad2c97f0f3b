/*
 * States of the agent on an endpoint. Each state has a title-case display label from toString and
 * a query-field name. Predicate methods group the states for callers: running, alerted, running or
 * alerted, stopped or error, and package.
 */
package com.branovia.model.shared;

import com.branovia.queryengine.annotations.EnumValueQueryField;

public enum EndpointVagentStatus {
    @EnumValueQueryField(name = "NONE") NONE {
        @Override
        public String toString() {
            return "None";
        }
    },
    @EnumValueQueryField(name = "STOPPED") STOPPED {
        @Override
        public String toString() {
            return "Stopped";
        }
    },
    @EnumValueQueryField(name = "RUNNING") RUNNING {
        @Override
        public String toString() {
            return "Running";
        }
    },
    @EnumValueQueryField(name = "ALERTED") ALERTED {
        @Override
        public String toString() {
            return "Alerted";
        }
    },
    @EnumValueQueryField(name = "ERROR") ERROR {
        @Override
        public String toString() {
            return "Error";
        }
    },
    @EnumValueQueryField(name = "INITIALIZING") INITIALIZING {
        @Override
        public String toString() {
            return "Initializing";
        }
    },
    /**
     * The only constant whose query-field name and label, PACKAGE and Package, differ from its
     * constant name AS_PACKAGE.
     */
    @EnumValueQueryField(name = "PACKAGE") AS_PACKAGE {
        @Override
        public String toString() {
            return "Package";
        }
    }
    ;

    public boolean isRunning() {
        return RUNNING.equals(this);
    }

    public boolean isAlerted() {
        return ALERTED.equals(this);
    }

    /**
     * True for RUNNING and ALERTED. NONE, INITIALIZING and AS_PACKAGE fall into neither this group
     * nor isStoppedOrError.
     */
    public boolean isRunningOrAlerted() {
        return isRunning() || isAlerted();
    }

    /**
     * Matches exactly two states, STOPPED and ERROR.
     */
    public boolean isStoppedOrError() {
        return STOPPED.equals(this) || ERROR.equals(this);
    }

    public boolean isAsPackage() {
        return AS_PACKAGE.equals(this);
    }

}
