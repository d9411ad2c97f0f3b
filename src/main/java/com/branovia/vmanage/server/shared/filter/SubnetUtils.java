package com.branovia.vmanage.server.shared.filter;

/**
 * A subnet in CIDR notation ("10.1.2.0/24"). The usable host addresses lie between the network and
 * the broadcast address, both excluded (a /31 and a /32 hold their own addresses).
 */
public class SubnetUtils {

    private final int network;
    private final int netmask;

    public SubnetUtils(String cidrNotation) {
        int slash = cidrNotation == null ? -1 : cidrNotation.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("Could not parse [" + cidrNotation + "]");
        }
        int address = toInteger(cidrNotation.substring(0, slash));
        int prefix;
        try {
            prefix = Integer.parseInt(cidrNotation.substring(slash + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Could not parse [" + cidrNotation + "]");
        }
        if (prefix < 0 || prefix > 32) {
            throw new IllegalArgumentException("Value [" + prefix + "] not in range [0,32]");
        }
        // -1 << (32 - prefix) sets the top prefix bits, for /24 giving 0xFFFFFF00. Prefix 0 needs
        // its own case because Java keeps only five bits of a shift count, so -1 << 32 would stay
        // -1.
        netmask = prefix == 0 ? 0 : -1 << (32 - prefix);
        network = address & netmask;
    }

    public SubnetInfo getInfo() {
        return new SubnetInfo();
    }

    private static int toInteger(String address) {
        // The -1 limit keeps trailing empty parts, so "10.1.2." splits into four parts and is
        // rejected on the empty one instead of passing as three.
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Could not parse [" + address + "]");
        }
        int result = 0;
        for (String part : parts) {
            int value;
            try {
                value = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Could not parse [" + address + "]");
            }
            if (value < 0 || value > 255) {
                throw new IllegalArgumentException("Value [" + value + "] not in range [0,255]");
            }
            result = (result << 8) | value;
        }
        return result;
    }

    public final class SubnetInfo {

        private SubnetInfo() {
        }

        private long low() {
            long net = network & 0xFFFFFFFFL;
            return (~netmask & 0xFFFFFFFFL) > 1 ? net + 1 : net;
        }

        private long high() {
            long broadcast = (network | ~netmask) & 0xFFFFFFFFL;
            return (~netmask & 0xFFFFFFFFL) > 1 ? broadcast - 1 : broadcast;
        }

        public boolean isInRange(String address) {
            long value = toInteger(address) & 0xFFFFFFFFL;
            return value >= low() && value <= high();
        }
    }
}
