/*
 * Carries a script file name on top of BaseDto, with a chainable setter typed to this class.
 */
package com.branovia.automation.tasks.dtos;

import com.branovia.rest.dtos.BaseDto;

public class ScriptFileDto extends BaseDto<ScriptFileDto> {

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public ScriptFileDto setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
}
