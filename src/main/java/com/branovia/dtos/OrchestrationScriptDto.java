/*
 * Identifies a script by id and file name; it is nested as a management service's orchestration
 * script.
 */
package com.branovia.dtos;

public class OrchestrationScriptDto {
    /**
     * Fields have no access modifier, so other classes in this package can set them directly.
     */
    Long id;
    String fileName;

    public Long getId() {
        return id;
    }

    public OrchestrationScriptDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public OrchestrationScriptDto setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
}
