/*
 * Describes one grid column: the field it reads, its display name, its sort field, its type and,
 * for the icon type, a string-to-string lookup.
 */
package com.branovia.management.metadata.grids.entities;

import java.util.Map;

public class GridColumnDefinition {
	public enum Type {TEXT, DATE, ICON, OBJECT};

	private String fieldName;
	private String displayName;
	private String sortField;
	private Type type;
	// needed for special icon type
	private Map<String, String> iconMap;

	public String getFieldName() {
		return fieldName;
	}
	/**
	 * Returns this instance, so the setters can be chained in one expression.
	 */
	public GridColumnDefinition setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}
	public String getDisplayName() {
		return displayName;
	}
	public GridColumnDefinition setDisplayName(String displayName) {
		this.displayName = displayName;
		return this;
	}
	public String getSortField() {
		return sortField;
	}
	/**
	 * Returns void, unlike the other setters, so it cannot sit inside or end a setter chain.
	 */
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}
	public Type getType() {
		return type;
	}
	public GridColumnDefinition setType(Type type) {
		this.type = type;
		return this;
	}

	public Map<String, String> getIconMap() {
		return iconMap;
	}
	public GridColumnDefinition setIconMap(Map<String, String> iconMap) {
		this.iconMap = iconMap;
		return this;
	}
}
