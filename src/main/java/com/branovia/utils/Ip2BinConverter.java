/*
 * Converts dotted IPv4 addresses and CIDR notation to and from strings of binary digits, eight per
 * octet.
 */
package com.branovia.utils;

import org.springframework.stereotype.Component;

@Component
public class Ip2BinConverter {

	public String cidr2bin(String cidr) {
		String bin = "";
		String[] ipAndBits = cidr.split("/");
		
		bin = ip2bin(ipAndBits[0]);
		return bin.substring(0, Integer.parseInt(ipAndBits[1]));
	}
	
	public String bin2cidr(String bin) {
		int bits = bin.length();
		return bin2ip(bin + genZeroes(32 - bits)) + "/" + bits;
	}
	
	public String ip2bin(String ip) {
		String bin = "";
		String[] ipParts = ip.split("\\.");
		for (String ipPart : ipParts) {
			String convertedPart = Integer.toBinaryString(Integer.valueOf(ipPart));
			// Left-pads each octet to eight digits so octet boundaries stay at fixed offsets for
			// bin2ip.
			bin += genZeroes(8 - convertedPart.length()) + convertedPart;
		}

		return bin;
	}
	
	public String bin2ip(String bin) {
		String ip = "";
		int length = bin.length();
		for (int i = 0; i < length; i = i + 8) {
			String digit = bin.substring(i, Math.min(length, i + 8));
			ip += Integer.valueOf(digit, 2).toString() + ".";
		}
		return ip.substring(0, ip.length() - 1);
	}
	
	private String genZeroes(int num) {
		String zeroes = "";
		for (int i = 0; i < num; i++) {
			zeroes += "0";
		}

		return zeroes;
	}

}
