package com.branovia.management.nexpose.dtos;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A report configuration of Nexpose. It is read, its asset scope changed and written back, so the
 * keys not named here are kept as read and written back unchanged.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportDto {
    private Integer id;
    private String name;
    private String format;
    private Scope scope;
    private final Map<String, Object> other = new LinkedHashMap<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    @JsonAnyGetter
    public Map<String, Object> getOther() {
        return other;
    }

    @JsonAnySetter
    public void setOther(String key, Object value) {
        other.put(key, value);
    }

    /**
     * What the report covers: the asset ids, and any other scope keys as read.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Scope {
        private List<Long> assets;
        private final Map<String, Object> other = new LinkedHashMap<>();

        public List<Long> getAssets() {
            return assets;
        }

        public void setAssets(List<Long> assets) {
            this.assets = assets;
        }

        @JsonAnyGetter
        public Map<String, Object> getOther() {
            return other;
        }

        @JsonAnySetter
        public void setOther(String key, Object value) {
            other.put(key, value);
        }
    }
}
