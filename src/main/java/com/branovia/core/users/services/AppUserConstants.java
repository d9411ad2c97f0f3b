/*
 * Holds shared user constants: the Policy Manager user name and the attribute keys for name,
 * unique name, assigned groups and the oid and tid claims.
 */
package com.branovia.core.users.services;

public final class AppUserConstants {

    public static final String POLICY_MANAGER_USERNAME = "Policy Manager";

    public static final String CLAIMS_GIVEN_NAME_ATTRIBUTE = "given_name";
    public static final String CLAIMS_FAMILY_NAME_ATTRIBUTE = "family_name";
    public static final String CLAIMS_FULL_NAME_ATTRIBUTE = "name";

    public static final String CLAIMS_UNIQUE_NAME_ATTRIBUTE = "unique_name";

    public static final String CLAIMS_ASSIGNED_GROUPS_ATTRIBUTE = "assigned_groups";
    public static final String CLAIMS_OID_ATTRIBUTE = "oid";
    public static final String CLAIMS_TID_ATTRIBUTE = "tid";

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private AppUserConstants() { }
}
