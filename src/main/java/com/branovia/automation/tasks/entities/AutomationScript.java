/*
 * JPA entity for one automation script stored in AUTOMATION_SCRIPT, whose body comes either from a
 * linked AutomationScriptFile or from the inline text column. getContent, getContentSize and
 * getNameForExecution all check the file first and fall back to the inline text and name only when
 * no file is linked. The OS list is kept as one comma-joined column and split on read. Exit codes
 * and parameters are owned child rows joined on SCRIPT_ID, cascaded and deleted when dropped from
 * their lists.
 */
package com.branovia.automation.tasks.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "AUTOMATION_SCRIPT")
@SequenceGenerator(name = "AUTOMATION_SCRIPT_SEQ", allocationSize = 500)
public class AutomationScript extends BaseEntity {

    @Id
    @GeneratedValue(generator = "AUTOMATION_SCRIPT_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "CATEGORY")
    private String category;

    @Column(name = "TYPE")
    @Enumerated(EnumType.STRING)
    private AutomationScriptType type;

    /**
     * The file, creator and modifier are all fetched eagerly, so loading a script also loads them.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "FILE_ID")
    private AutomationScriptFile file;

    /**
     * Stored as one comma-joined string; getOsList and setOsList convert it to and from a list.
     */
    @Column(name = "OS_LIST")
    private String osList;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "CREATED_BY_ID")
    private AppUser createdBy;

    @Column(name = "CREATION_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationTime;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "MODIFIED_BY_ID")
    private AppUser modifiedBy;

    @Column(name = "MODIFICATION_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modificationTime;

    @Column(name = "INLINE_SCRIPT")
    private String inlineScript;

    /**
     * builtIn and active are Boolean columns that can read back as null, even though their setters
     * accept only primitive values.
     */
    @Column(name = "BUILT_IN")
    private Boolean builtIn;

    @Column(name = "ACTIVE")
    private Boolean active;

    /**
     * orphanRemoval means that removing an entry from this list deletes its row on flush. This
     * list has no initialiser, unlike parameters, so getExitCodes creates it on demand.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SCRIPT_ID")
    private List<AutomationScriptExitCode> exitCodes;

    /**
     * Starts as an empty list, and setParameters refills this same list instead of assigning a new
     * one, so the entity keeps the same list reference throughout.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SCRIPT_ID")
    private List<AutomationScriptParameter> parameters = new LinkedList<>();

    public Long getId() {
        return id;
    }

    public List<String> getOsList() {
        // The column must be non-null here. The split does no trimming, so "LINUX,WIN" gives
        // [LINUX, WIN]. Arrays.asList returns a fixed-size list, so calling add or remove on the
        // result throws UnsupportedOperationException.
        return Arrays.asList(this.osList.split(","));
    }

    public AutomationScript setOsList(List<String> osList) {
        // Joins with commas and no spaces, so getOsList returns the same elements as long as no
        // element itself contains a comma.
        this.osList = String.join(",", osList);
        return this;
    }

    /**
     * Stores the raw string unchanged, so the caller decides its format.
     */
    public AutomationScript setOsList(String osList) {
        this.osList = osList;
        return this;
    }

    public String getName() {
        return name;
    }

    public AutomationScript setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public AutomationScript setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public AutomationScript setCategory(String category) {
        this.category = category;
        return this;
    }

    /**
     * Stores the enum's display name, so GENERAL is saved as "General" rather than as the constant
     * name.
     */
    public AutomationScript setCategory(final AutomationScriptCategory automationScriptCategory) {
        this.category = automationScriptCategory.getName();
        return this;
    }

    public AutomationScriptType getType() {
        return type;
    }

    public AutomationScript setType(AutomationScriptType type) {
        this.type = type;
        return this;
    }

    public AutomationScriptFile getFile() {
        return file;
    }

    public AutomationScript setFile(AutomationScriptFile file) {
        this.file = file;
        return this;
    }

    public AppUser getCreatedBy() {
        return createdBy;
    }

    public AutomationScript setCreatedBy(AppUser createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public AutomationScript setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public AppUser getModifiedBy() {
        return modifiedBy;
    }

    public AutomationScript setModifiedBy(AppUser modifiedBy) {
        this.modifiedBy = modifiedBy;
        return this;
    }

    public Date getModificationTime() {
        return modificationTime;
    }

    public AutomationScript setModificationTime(Date modificationTime) {
        this.modificationTime = modificationTime;
        return this;
    }

    public String getInlineScript() {
        return inlineScript;
    }

    public AutomationScript setInlineScript(String inlineScript) {
        this.inlineScript = inlineScript;
        return this;
    }

    public Boolean getBuiltIn() {
        return builtIn;
    }

    /**
     * Takes a primitive and autoboxes it into the Boolean field.
     */
    public AutomationScript setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
        return this;
    }

    public Boolean getActive() {
        return active;
    }

    public AutomationScript setActive(boolean active) {
        this.active = active;
        return this;
    }

    public List<AutomationScriptExitCode> getExitCodes() {
        // Creates an empty list on first call and keeps it in the field, so callers can add exit
        // codes without a null check.
        if (exitCodes == null) {
            exitCodes = new LinkedList<>();
        }
        return exitCodes;
    }

    public AutomationScript setExitCodes(List<AutomationScriptExitCode> exitCodes) {
        this.exitCodes = exitCodes;
        return this;
    }

    public List<AutomationScriptParameter> getParameters() {
        return parameters;
    }

    public AutomationScript setParameters(List<AutomationScriptParameter> parameters) {
        // Clears the list before copying, so a null argument leaves the script with no parameters.
        this.parameters.clear();
        if (parameters != null) {
            this.parameters.addAll(parameters);
        }
        return this;
    }

    public byte[] getContent() throws IOException {
        if (getFile() != null) {
            // A linked file takes precedence even when inlineScript is also set.
            return getFile().getContentAsByteArray();
        } else {
            String inlineScript = getInlineScript();
            // String.getBytes() uses the platform default charset, so the bytes produced for
            // non-ASCII text depend on the JVM's setting.
            return inlineScript == null ? null : inlineScript.getBytes();
        }
    }

    public long getContentSize() throws IOException, URISyntaxException {
        if (getFile() != null) {
            return getFile().getContentSize();
        } else {
            String inlineScript = getInlineScript();
            // The size is the length of the same default-charset bytes that getContent returns, or
            // 0 when there is neither a file nor inline text.
            return inlineScript == null ? 0 : inlineScript.getBytes().length;
        }
    }

    /**
     * Builds the file name used for execution. A linked file's own name always wins; otherwise the
     * script name is extended according to its type.
     */
    public String getNameForExecution(boolean isUnixSystem) {
        String scriptName;
        if (file == null) {
            scriptName = this.name;

            // With a null type, the name is used without any extension.
            if (this.type != null) {
                // EXE scripts get the SH extension on Unix and the BAT extension otherwise, never
                // an extension of their own.
                if (this.type == AutomationScriptType.EXE) {
                    scriptName += isUnixSystem ? AutomationScriptType.SH.getExtension() : AutomationScriptType.BAT.getExtension();
                } else if (!scriptName.endsWith(this.type.getExtension())) {
                    scriptName += this.type.getExtension();
                }
            }
        } else {
            scriptName = file.getName();
        }

        // Each run of whitespace becomes one underscore, so "Clear  temp files.sh" becomes
        // "Clear_temp_files.sh"; this applies to linked file names as well.
        return scriptName.replaceAll("\\s+", "_");
    }
}
