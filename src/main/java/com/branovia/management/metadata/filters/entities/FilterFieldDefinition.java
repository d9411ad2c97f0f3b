/*
 * Describes one filter field: its underlying field names, display name, value type, optional valid
 * values and object lookup settings, fetch strategy, visibility, a query template and default
 * parameters. Most setters return this for chaining, but the valid-values, object base URL, search
 * field and fetch strategy setters return void, so a chain must end before any of them.
 */
package com.branovia.management.metadata.filters.entities;

import java.util.Arrays;
import java.util.List;

public class FilterFieldDefinition {

    public enum Type {
        TEXT, NUMERIC, BOOLEAN, DATE, DATE_RANGE, OBJECT
    };

    public enum FetchStrategy {
        LAZY, EAGER
    }
    
    /**
     * A non-static inner class, so an instance can only be created through an existing
     * FilterFieldDefinition, for example field.new DefaultParams().
     */
    public class DefaultParams {
    	private boolean thin;

		public boolean isThin() {
			return thin;
		}

		public DefaultParams setThin(boolean thin) {
			this.thin = thin;
			return this;
		}
    	
    }

    private List<String> fieldNames;
    private String displayName;
    private Type type;
    private List<FilterFieldValidValue> validValues;
    private String objectBaseUrl;
    private String objectSearchField;
    /**
     * Stays null until setFetchStrategy is called; no default strategy is chosen here.
     */
    private FetchStrategy fetchStrategy;
    /**
     * Defaults to false, so a field counts as visible unless setHidden(true) is called.
     */
    private boolean hidden;
    private String queryTemplate;
    private DefaultParams defaultParams;

    
    
    public DefaultParams getDefaultParams() {
		return defaultParams;
	}

	public FilterFieldDefinition setDefaultParams(DefaultParams defaultParams) {
		this.defaultParams = defaultParams;
		return this;
	}

	public List<String> getFieldNames() {
        return fieldNames;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the argument array, so add or remove on it
     * throws UnsupportedOperationException; calling with no arguments yields an empty list, not
     * null.
     */
    public FilterFieldDefinition setFieldNames(String... fieldNames) {
        this.fieldNames = Arrays.asList(fieldNames);
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public FilterFieldDefinition setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public Type getType() {
        return type;
    }

    public FilterFieldDefinition setType(Type type) {
        this.type = type;
        return this;
    }

    public List<FilterFieldValidValue> getValidValues() {
        return validValues;
    }

    public void setValidValues(List<FilterFieldValidValue> validValues) {
        this.validValues = validValues;
    }

    public String getObjectBaseUrl() {
        return objectBaseUrl;
    }

    public void setObjectBaseUrl(String objectBaseUrl) {
        this.objectBaseUrl = objectBaseUrl;
    }

    public String getObjectSearchField() {
        return objectSearchField;
    }

    public void setObjectSearchField(String objectSearchField) {
        this.objectSearchField = objectSearchField;
    }

    public FetchStrategy getFetchStrategy() {
        return fetchStrategy;
    }

    public void setFetchStrategy(FetchStrategy fetchStrategy) {
        this.fetchStrategy = fetchStrategy;
    }

    public boolean isHidden() {
        return hidden;
    }

    public FilterFieldDefinition setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public String getQueryTemplate() {
        return queryTemplate;
    }

    public FilterFieldDefinition setQueryTemplate(String queryTemplate) {
        this.queryTemplate = queryTemplate;
        return this;
    }

}
