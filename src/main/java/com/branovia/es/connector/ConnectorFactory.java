/*
 * Keeps one Connector per host name in a concurrent map, creating and storing one the first time a
 * host is asked for.
 */
package com.branovia.es.connector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectorFactory {

	 static Map<String, IConnector> map = new ConcurrentHashMap<>();

	public static IConnector getConnector(String hostName) {
		IConnector connector = map.get(hostName);
		if (connector == null) {
			connector = createConnector(hostName);
		}
		return connector;
	}

	private static IConnector createConnector(String hostName) {
		Connector connector = new Connector();
		map.put(hostName, connector);
		return connector;

	}

}
