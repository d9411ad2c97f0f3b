/*
 * Describes one script exit code with its description and a success flag, extending BaseDto with
 * itself as the type argument; the setters return this for chaining.
 */
package com.branovia.automation.tasks.dtos;

import com.branovia.rest.dtos.BaseDto;

public class ExitCodeDto extends BaseDto<ExitCodeDto> {

    /**
     * These defaults mean a fresh instance stands for exit code 0 marked as success until the
     * setters change it.
     */
    private int code = 0;
    private String description;
    private boolean success = true;

    public int getCode() {
        return code;
    }

    public ExitCodeDto setCode(int code) {
        this.code = code;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ExitCodeDto setDescription(String description) {
        this.description = description;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public ExitCodeDto setSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
