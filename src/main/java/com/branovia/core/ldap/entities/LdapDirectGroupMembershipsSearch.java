/*
 * Finds one directory object by SID or distinguished name and turns its attributes into an
 * LdapGroupMembership. getSearchFilter supplies the filter; toResult then reads name, SID and DN
 * through the shared ActiveDirectoryUtils bean, collects the direct memberOf DNs, and rebuilds the
 * primary group SID from the object's own SID and its primaryGroupID. decodeSID is public and
 * static, so it can be used without an instance.
 */
package com.branovia.core.ldap.entities;

import com.branovia.core.ldap.utils.ActiveDirectoryUtils;
import com.branovia.core.ldap.utils.LdapSpringBeansContainer;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.springframework.ldap.support.LdapEncoder;

public final class LdapDirectGroupMembershipsSearch implements
		LdapSearch<LdapGroupMembership> {

	private final String searchKey;
	private final FindBy searchMethod;

	public LdapDirectGroupMembershipsSearch(FindBy searchMethod,
			String searchKey) {
		this.searchMethod = searchMethod;
		// Only a DN key is escaped with LdapEncoder.filterEncode; a SID key goes into the filter
		// as given.
		if (searchMethod.equals(FindBy.DN)) {
			this.searchKey = LdapEncoder.filterEncode(searchKey);
		} else {
			this.searchKey = searchKey;
		}
	}

	@Override
	public String getSearchFilter() {

		switch(searchMethod){
		case DN: return "(distinguishedName=" + this.searchKey + ")";
		case SID: return "(objectSid=" + this.searchKey + ")";
		default:
			// Reached only by a FindBy constant that has no case above.
			throw new IllegalArgumentException();
			
		}
	}

	@Override
	public LdapGroupMembership toResult(Attributes attributes)
			throws NamingException {

		ActiveDirectoryUtils activeDirectoryUtils = LdapSpringBeansContainer
				.getInstance().getActiveDirectoryUtils();

		String name = activeDirectoryUtils.getStringAttribute(attributes,
				"name");
		String sid = activeDirectoryUtils.getStringAttribute(attributes,
				"objectSid");
		String dn = activeDirectoryUtils.getStringAttribute(attributes,
				"distinguishedName");
		String primaryGroupSid = getPrimaryGroupSid(attributes);
		
		String[] otherGroupDistinguishedNames = getContainingGroupDns(attributes);

		return new LdapGroupMembership(name, sid, dn, primaryGroupSid,
				otherGroupDistinguishedNames);
	}

	/**
	 * Returns an empty array, not null, when the entry has no memberOf attribute; each value is
	 * cast to String.
	 */
	private String[] getContainingGroupDns(Attributes attributes)
			throws NamingException {
		Attribute allMemberShipsAttribute = attributes.get("memberOf");
		List<String> membershipsDns = new ArrayList<String>();
		if (allMemberShipsAttribute != null) {
			NamingEnumeration<?> memberShipsIter = allMemberShipsAttribute
					.getAll();
			for (; memberShipsIter.hasMoreElements();) {
				Object value = memberShipsIter.nextElement();
				membershipsDns.add((String) value);
			}
		}
		return membershipsDns
				.toArray(new String[membershipsDns.size()]);
	}

	
	/**
	 * Extracts the Primary Group SID from the entire user SID.
	 * @param attributes - The user's attributes
	 * @return - The primary group SID or <code>null</code> if empty.
	 */	
	private String getPrimaryGroupSid(Attributes attributes) throws NamingException {
		Attribute primaryGroupAttribute = attributes.get("primaryGroupID");
				
		// Entries without primaryGroupID get null, which LdapGroupMembership.isGroup reads as
		// being a group.
		if (primaryGroupAttribute == null) {
			return null;
		}
		
		String primaryGroupIdSuffix = (String) primaryGroupAttribute.get();
		
		// Requires objectSid to be present and returned as a byte array.
		byte[] objectSidBytes = (byte[]) attributes.get("objectSid").get();
		String objectSidString = decodeSID(objectSidBytes);
		
		// Keeps the SID up to and including its last dash and appends primaryGroupID, so
		// S-1-5-21-1-2-3-1104 with primaryGroupID 513 gives S-1-5-21-1-2-3-513.
		int lastDashIndex = objectSidString.lastIndexOf("-");
		String primaryGroupIdPrefix = objectSidString.substring(
				0, lastDashIndex + 1);
		
		return primaryGroupIdPrefix + primaryGroupIdSuffix;
	}
	
	
	/**
	 * Decodes a SID from binary (byte array) into it's string representation.
	 * @param sid - The SID to decode
	 */		
	public static String decodeSID(byte[] sid) {

	    final StringBuilder strSid = new StringBuilder("S-");

	    // get version

	    final int revision = sid[0];

	    // The revision byte becomes the first number after S-.
	    strSid.append(Integer.toString(revision));

	    //next byte is the count of sub-authorities

	    final int countSubAuths = sid[1] & 0xFF;

	    //get the authority

	    long authority = 0;

	    // Bytes 2 to 7 form the identifier authority in big-endian order: byte 2 is shifted 40
	    // bits and byte 7 not at all.
	    for(int i = 2; i <= 7; i++) {

	        authority |= ((long)sid[i]) << (8 * (5 - (i-2)));

	    }

	    strSid.append("-");

	    strSid.append(Long.toString(authority));

	    //iterate all the sub-auths

	    int offset = 8;

	    int size = 4; //4 bytes for each sub auth

	    // Sub-authorities start at byte 8, after revision, count and the 6-byte authority; the
	    // array must hold 8 + 4 × count bytes or indexing throws.
	    for(int j = 0; j < countSubAuths; j++) {

	    	long subAuthority = 0;

	        for(int k = 0; k < size; k++) {

	            // Each sub-authority is 4 bytes little-endian; masking with 0xFF stops sign
	            // extension, so bytes 0x50 0x04 0x00 0x00 give 1104.
	            subAuthority |= (long)(sid[offset + k] & 0xFF) << (8 * k);

	        }

	        
            strSid.append("-");

            strSid.append(subAuthority);
            
	        offset += size;

	    }

	    return strSid.toString();

	}
}
