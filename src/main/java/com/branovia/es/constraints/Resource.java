package com.branovia.es.constraints;

import java.util.Objects;

/**
 * A limited resource a command holds while it runs: its type (the setting that caps how many may
 * hold it at once) and the instance, such as the host name, that the cap is counted per.
 */
public class Resource {

	private final String type;
	private final String instance;

	public Resource(String type, String instance) {
		this.type = type;
		this.instance = instance;
	}

	public String getType() {
		return type;
	}

	public String getInstance() {
		return instance;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Resource)) {
			return false;
		}
		Resource other = (Resource) o;
		return Objects.equals(type, other.type) && Objects.equals(instance, other.instance);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, instance);
	}

	@Override
	public String toString() {
		return type + "[" + instance + "]";
	}
}
