package com.branovia.worker.drivers.vsphere.client.impl;

import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.NetIpConfigInfo;
import com.vmware.vim25.NetIpConfigInfoIpAddress;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Component;

@Component
public class VmwareVirtualMachineUtil {

    private static final Map<String, String> VIJAVA_ESCAPED_CHARACTERS = Collections.unmodifiableMap(new LinkedHashMap<String, String>() {
        {
            put("%2f", "/");
            put("%2F", "/");
            put("%5c", "\\");
            put("%5C", "\\");
            put("%25", "%");
        }
    });

    /**
     * Tries to get the preferred IP(s) of a virtual machine. This routine checks the state
     * of an IP (if possible), trying to get the preferred IP(s) of an instance. Since an
     * instance might have several network interfaces with many IPs each, this method might
     * return several IPs or an empty list if no IP could be determined.
     * <p>
     * If there is no preferred IPs on virtual machine, then the IPv4 addresses of its
     * network interfaces are returned.
     *
     * @param virtualMachine not null object to get IPs from
     * @return list with IPs of {@code virtualMachine}
     */
    public List<String> getPreferredIps(VirtualMachine virtualMachine) {
        if (virtualMachine == null) {
            throw new IllegalArgumentException("Cannot retrieve IPs on a null virtual machine");
        }

        return extractIps(virtualMachine.getGuest().getNet());
    }

    /**
     * Unwraps from VMWare encoding.
     *
     * @param valueToDecode escaped string value to decode
     * @return readable version
     */
    public String decodeVmName(String valueToDecode) {
        String res = valueToDecode;
        for (Map.Entry<String, String> entry : VIJAVA_ESCAPED_CHARACTERS.entrySet()) {
            res = res.replace(entry.getKey(), entry.getValue());
        }
        return res;
    }

    private List<String> extractIps(GuestNicInfo[] guestNicInfos) {

        List<String> result = Collections.emptyList();
        if (ArrayUtils.isNotEmpty(guestNicInfos)) {
            result = new ArrayList<String>();
            for (GuestNicInfo guestNicInfo : guestNicInfos) {
                if (guestNicInfo.getIpConfig() != null) {
                    result.addAll(extractPreferredIps(guestNicInfo.getIpConfig()));
                }
            }
            if (result.isEmpty()) {
                for (GuestNicInfo guestNicInfo : guestNicInfos) {
                    String[] addrs = guestNicInfo.getIpAddress();
                    if (addrs != null) {
                        result.addAll(extractIpV4Addresses(addrs));
                    }
                }
            }
        }
        return result;
    }

    private Collection<? extends String> extractIpV4Addresses(String[] ipAddress) {
        Pattern pattern = Pattern
                .compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
        return Arrays.stream(ipAddress).filter(addr -> {
                Matcher matcher = pattern.matcher(addr);
                return matcher.find();
        }).collect(Collectors.toList());
    }

    private List<String> extractPreferredIps(NetIpConfigInfo netIpConfigInfo) {

        List<String> result = new ArrayList<String>(2);
        if (ArrayUtils.isNotEmpty(netIpConfigInfo.getIpAddress())) {
            for (NetIpConfigInfoIpAddress ipAddress : netIpConfigInfo.getIpAddress()) {
                if ("preferred".equalsIgnoreCase(ipAddress.getState())) {
                    result.add(ipAddress.getIpAddress());
                }
            }
        }
        return result;
    }

}
