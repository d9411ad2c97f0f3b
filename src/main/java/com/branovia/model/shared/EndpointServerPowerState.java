/*
 * Power states of an endpoint server. Each constant overrides toString with a capitalized display
 * label, while its query-field name stays the upper-case constant name. For example, ON displays
 * as On, and valueOf("On") would throw, so display text cannot be mapped back through valueOf.
 */
package com.branovia.model.shared;

import com.branovia.queryengine.annotations.EnumValueQueryField;

public enum EndpointServerPowerState {

    @EnumValueQueryField(name = "UNKNOWN")
    UNKNOWN {
        @Override
        public String toString() {
            return "Unknown";
        }
    },
    @EnumValueQueryField(name = "ON")
    ON {
        @Override
        public String toString() {
            return "On";
        }
    },
    @EnumValueQueryField(name = "OFF")
    OFF {
        @Override
        public String toString() {
            return "Off";
        }
    },
    @EnumValueQueryField(name = "SUSPENDED")
    SUSPENDED {
        @Override
        public String toString() {
            return "Suspended";
        }
    }
}
