/*
 * Finds an open SMB transport in the shared SmbTransport.CONNECTIONS set whose peer matches a
 * given dotted IPv4 string or host name, then disconnects it and removes it from that set.
 * findTransport scans the set under its lock and returns the first match. NetBIOS peers match only
 * by IP, while Inet4Address peers can also match by host name through HostnameUtil. If nothing
 * matches, a warning is logged and nothing else happens.
 */
package jcifs.smb;

import com.branovia.utils.HostnameUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.util.Arrays;
import java.util.Iterator;

import jcifs.netbios.NbtAddress;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmbTransportDisconnectService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public void disconnect(String address) {
        SmbTransport smbTransport = findTransport(address);
        if (smbTransport == null) {
            logger.warn("SMB transport not found for {}", address);
            return;
        }

        try {
            logger.debug("Disconnecting SMB transport for {}", address);
            // The transport is removed from CONNECTIONS only if this call returns normally; on an
            // IOException it stays in the set and the error is logged at debug level.
            smbTransport.disconnect(true);
            synchronized(SmbTransport.CONNECTIONS) {
                SmbTransport.CONNECTIONS.remove(smbTransport);
            }
        } catch (IOException e) {
            logger.debug("Exception while disconnecting CIFS", e);
        }
    }

    private SmbTransport findTransport(String address) {
        synchronized(SmbTransport.CONNECTIONS) {
            for (Iterator iter = SmbTransport.CONNECTIONS.iterator(); iter.hasNext();) {
                SmbTransport conn = (SmbTransport) iter.next();
                // Entries without an address object are skipped rather than ending the scan;
                // address types other than the two below never match.
                if (conn == null || conn.address == null || conn.address.getAddress() == null) {
                    continue;
                }

                Object candidateAddressObject = conn.address.getAddress();
                if (candidateAddressObject instanceof NbtAddress) {
                    if (matches((NbtAddress) candidateAddressObject, address)) {
                        return conn;
                    }
                }
                else if (candidateAddressObject instanceof Inet4Address) {
                    if (matches((Inet4Address) candidateAddressObject, address)) {
                        return conn;
                    }
                }
            }
            return null;
        }
    }

    private boolean matches(Inet4Address candidateAddress, String address) {
        byte[] candidateIp = candidateAddress.getAddress();
        // The exact IP text is compared first, so the host name path, which calls getHostName,
        // runs only when that comparison fails.
        return matchIpv4Address(candidateIp, address) ||
               matchHostName(candidateAddress, address);
    }

    private boolean matchHostName(Inet4Address candidateAddress, String address) {
        if (StringUtils.isEmpty(address)) {
            return false;
        }

        if (Character.isDigit(address.charAt(0))) {
            // a leading digit is taken as an IP address, not a host name
            return false;
        }

        return HostnameUtil.matchHostName(candidateAddress.getHostName(), address);
    }

    private boolean matchIpv4Address(byte[] candidateAddress, String address) {
        if (candidateAddress == null) {
            return false;
        }

        if (candidateAddress.length != 4) {
            logger.debug("Not an IPv4 address: " + Arrays.toString(candidateAddress));
            return false;
        }

        String candidateAddressIp = String.format("%d.%d.%d.%d", candidateAddress[0] & 0xff, candidateAddress[1] & 0xff, candidateAddress[2] & 0xff, candidateAddress[3] & 0xff);
        return candidateAddressIp.equals(address);
    }

    private boolean matches(NbtAddress candidateAddress, String address) {
        byte[] candidateIp = candidateAddress.getAddress();
        // No host name match is tried for NetBIOS addresses.
        return matchIpv4Address(candidateIp, address);
    }
}
