/*
 * Holds one directory object's name, SID, DN, primary group SID and the DNs of the groups it
 * directly belongs to, as built by LdapDirectGroupMembershipsSearch.toResult.
 */
package com.branovia.core.ldap.entities;

public class LdapGroupMembership {

	private final String memberName;
	private final String memberSid;
	private final String memberDistinguishedName;
	private final String primaryGroupSid;
	private final String[] containingGroupsDistinguishedNames;

	public LdapGroupMembership(String memberName, String memberSid,
			String memberDistinguishedName, String primaryGroupSid,
			String[] groupMemberships) {
		this.memberName = memberName;
		this.memberSid = memberSid;
		this.memberDistinguishedName = memberDistinguishedName;
		this.primaryGroupSid = primaryGroupSid;
		this.containingGroupsDistinguishedNames = groupMemberships;
	}

	public String getMemberName() {
		return memberName;
	}

	public String getMemberSid() {
		return memberSid;
	}

	public String getMemberDistinguishedName() {
		return memberDistinguishedName;
	}

	public String getPrimaryGroupSid() {
		return primaryGroupSid;
	}

	/**
	 * Returns the array passed to the constructor, not a copy.
	 */
	public String[] getContainingGroupsDistinguishedNames() {
		return containingGroupsDistinguishedNames;
	}

	/**
	 * True exactly when no primary group SID was found, which happens only when the entry had no
	 * primaryGroupID.
	 */
	public boolean isGroup() {
		return primaryGroupSid == null;
	}

}
