/*
 * Describes an automation script for transfer. It holds the script's metadata, target operating
 * systems, a stored script file id and inline script text, exit codes, parameters and summary
 * counts. The no-argument constructor gives a new object usable defaults: equal creation and
 * modification times, active, and not built in. Every setter returns this for chained building,
 * and none validates its argument.
 */
package com.branovia.automation.tasks.dtos;

import com.branovia.rest.dtos.BaseDto;

import java.util.Date;
import java.util.List;

public class AutomationScriptDto extends BaseDto<AutomationScriptDto> {
    private String name;
    private String fileName;
    private String description;
    private String category;
    private String type;
    /**
     * Stored and returned as the same reference the caller passed, so later changes to that list
     * show through here; it may be null.
     */
    private List<String> os;
    /**
     * The file id and the inline text are separate fields, and nothing here requires exactly one
     * of them to be set.
     */
    private Long scriptFileId;
    private String inlineScript;
    private String createdBy;
    /**
     * With the default constructor this starts at the construction instant, not 0.
     */
    private long creationTime;
    private String modifiedBy;
    private long modificationTime;
    private List<ExitCodeDto> exitCodes;
    private List<AutomationScriptParameterDto> parameters;
    private boolean builtIn;
    private boolean active;
    /**
     * numTasks and numParameters are stored values, not derived from the lists. For example,
     * numParameters stays 0 even after setParameters gets a list of three, unless a caller also
     * sets the count.
     */
    private int numTasks;
    private int numParameters;
    /**
     * Boxed, so it has three states: null until set, then true or false. Unboxing getGoodEOL()
     * into a boolean while it is null throws NullPointerException.
     */
    private Boolean goodEOL;

    public AutomationScriptDto() {
        // Both times come from one Date, so they start equal, in epoch milliseconds as
        // Date.getTime() gives them; any later setCreationTime or setModificationTime value must
        // use the same unit to compare sensibly.
        this.creationTime = this.modificationTime = new Date().getTime();
        this.builtIn = false;
        // Needed because a boolean field otherwise starts false; builtIn would already be false,
        // so its assignment only states the default.
        this.active = true;
    }

    public String getName() {
        return name;
    }

    public AutomationScriptDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public AutomationScriptDto setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public AutomationScriptDto setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public AutomationScriptDto setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getType() {
        return type;
    }

    public AutomationScriptDto setType(String type) {
        this.type = type;
        return this;
    }

    public List<String> getOs() {
        return os;
    }

    public AutomationScriptDto setOs(List<String> os) {
        this.os = os;
        return this;
    }

    public Long getScriptFileId() {
        return scriptFileId;
    }

    public AutomationScriptDto setScriptFileId(Long scriptFileId) {
        this.scriptFileId = scriptFileId;
        return this;
    }

    public String getInlineScript() {
        return inlineScript;
    }

    public AutomationScriptDto setInlineScript(String inlineScript) {
        this.inlineScript = inlineScript;
        return this;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public AutomationScriptDto setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public AutomationScriptDto setCreationTime(long creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public AutomationScriptDto setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
        return this;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public AutomationScriptDto setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
        return this;
    }

    public List<ExitCodeDto> getExitCodes() {
        return exitCodes;
    }

    public AutomationScriptDto setExitCodes(List<ExitCodeDto> exitCodes) {
        this.exitCodes = exitCodes;
        return this;
    }

    public List<AutomationScriptParameterDto> getParameters() {
        return parameters;
    }

    public AutomationScriptDto setParameters(List<AutomationScriptParameterDto> parameters) {
        this.parameters = parameters;
        return this;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public AutomationScriptDto setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public AutomationScriptDto setActive(boolean active) {
        this.active = active;
        return this;
    }

    public int getNumTasks() {
        return numTasks;
    }

    public AutomationScriptDto setNumTasks(int numTasks) {
        this.numTasks = numTasks;
        return this;
    }

    public int getNumParameters() {
        return numParameters;
    }

    public AutomationScriptDto setNumParameters(int numParameters) {
        this.numParameters = numParameters;
        return this;
    }

    public AutomationScriptDto setGoodEOL(Boolean goodEOL) {
        this.goodEOL = goodEOL;
        return this;
    }

    public Boolean getGoodEOL() {
        return goodEOL;
    }
}
