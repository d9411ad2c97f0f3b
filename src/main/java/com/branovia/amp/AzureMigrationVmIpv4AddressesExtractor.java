/*
 * Converts a VM's network adapter map to JSON for storage and turns that JSON back into a flat
 * list of usable IPv4 addresses. Parsing goes into a TreeMap keyed by adapter name, so addresses
 * come out in key order, then array order within each adapter. Jackson failures are rethrown
 * unchecked.
 */
package com.branovia.amp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.branovia.azureclient.amp.AmpNetworkAdapterPropertiesDto;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.http.conn.util.InetAddressUtils;
import org.springframework.util.StringUtils;

public class AzureMigrationVmIpv4AddressesExtractor {
	
	// A sorted map, so iteration follows key order rather than the arbitrary order of a HashMap.
	private static final Class<? extends Map> TREE_CLASS_WITH_DETERMINISTIC_ITERATION = TreeMap.class;
	private static final Class<AmpNetworkAdapterPropertiesDto> DOCUMENT_CLASS = AmpNetworkAdapterPropertiesDto.class;
	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Built once in the constructor from the TreeMap, String and DTO classes, so every parse uses
	 * the same target type.
	 */
	private final MapType mapType;
	
	public AzureMigrationVmIpv4AddressesExtractor() {
		final TypeFactory typeFactory = this.mapper.getTypeFactory();
		this.mapType = typeFactory.constructMapType(TREE_CLASS_WITH_DETERMINISTIC_ITERATION, String.class, DOCUMENT_CLASS);
	}
	
	List<String> toIpAddresses(String networkAdaptersJson) {
		if (StringUtils.isEmpty(networkAdaptersJson)) {
			return Collections.emptyList();
		}
		
		try {
			Map<String, AmpNetworkAdapterPropertiesDto> map = jsonToMap(networkAdaptersJson);
			List<String[]> addresses = map.values().stream()
					.map(x -> x.ipAddresses)
					.collect(Collectors.toList());
			
			return addresses.stream().
				flatMap(Arrays::stream)
				.filter(x -> isValidAddress(x))
				.collect(Collectors.toList());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private Map<String, AmpNetworkAdapterPropertiesDto> jsonToMap(String networkAdaptersJson) throws IOException {
		return this.mapper.readValue(networkAdaptersJson, this.mapType);
	}
	
	/**
	 * Rejects empty strings, anything InetAddressUtils does not accept as IPv4, and any address
	 * starting with a reserved prefix.
	 */
	private boolean isValidAddress(String address) {
		if (StringUtils.isEmpty(address)) {
			return false;
		}
		
		if (!InetAddressUtils.isIPv4Address(address)) {
			return false;
		}
		
		for (String reservedAddress: RESERVED_IP_PREFIXES) {
			if (address.startsWith(reservedAddress)) {
				return false;
			}
		}
		
		return true;
	}
	
	private static final String[] RESERVED_IP_PREFIXES = new String[] {
		"127.", // Loopback ranges are definitionally not reachable across devices
		"169.254.", // Link-Local
		"0.0.0."
	};

	public String toStorableJson(Map<String, AmpNetworkAdapterPropertiesDto> adapters) {
		try {
			return this.mapper.writer().writeValueAsString(adapters);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}
}
