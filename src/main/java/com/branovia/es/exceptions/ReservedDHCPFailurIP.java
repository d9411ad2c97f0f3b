/*
 * Rejects an IP from the reserved DHCP-failure range as a logical setup failure, with the
 * offending address filling the %s in the default text.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class ReservedDHCPFailurIP extends ProtocolAccessSetupLogicalException{


	private static final long serialVersionUID = 3471979255973599013L;

	public ReservedDHCPFailurIP(String ip) {
		super(new LocalizedMessageData("reserved_DHCP_ip_for_resolution_failure",
				"this ip (%s) is reserved, likely the dhcp is unreachable (Microsoft APIPA feature). its an invalid ip.", ip));
	}


}
