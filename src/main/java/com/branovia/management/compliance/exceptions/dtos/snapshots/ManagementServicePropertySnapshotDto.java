package com.branovia.management.compliance.exceptions.dtos.snapshots;

/**
 * A management service property as it stood when the snapshot was taken. Setters return this for
 * chaining; every field stays null until set.
 */
public class ManagementServicePropertySnapshotDto {
    private String key;
    private String value;
    private String type;
    private Boolean custom;

    public String getKey() {
        return key;
    }

    public ManagementServicePropertySnapshotDto setKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public ManagementServicePropertySnapshotDto setValue(String value) {
        this.value = value;
        return this;
    }

    public String getType() {
        return type;
    }

    public ManagementServicePropertySnapshotDto setType(String type) {
        this.type = type;
        return this;
    }

    public Boolean getCustom() {
        return custom;
    }

    public ManagementServicePropertySnapshotDto setCustom(Boolean custom) {
        this.custom = custom;
        return this;
    }
}
