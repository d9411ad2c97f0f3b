/*
 * Logical setup failure for an invalid IP address, passing the address as the single message
 * parameter.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class InvalidIpAddress extends ProtocolAccessSetupLogicalException {
	private static final long serialVersionUID = -4293098948805655686L;

	public InvalidIpAddress (String ip) {
        super(new LocalizedMessageData("invalid_ip_address", "ip (%s) is an; invalid ip.", new String[]{ip}));
    }
}
