/*
 * Serializable value object that bundles a script's id, name, arguments, content and backend
 * address. All five are fixed at construction and exposed only through getters. The script text is
 * stored in scriptContent and returned by getScript.
 */
package com.branovia.config;

import java.io.Serializable;

public class BackendScriptData implements Serializable {

    private String id;
    private String name;
    private String args;
    private String scriptContent;
    private String backendIp;

    public BackendScriptData(String id, String name, String args, String script, String backendIp) {
        this.id = id;
        this.name = name;
        this.args = args;
        this.scriptContent = script;
        this.backendIp = backendIp;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the script
     */
    public String getScript() {
        return scriptContent;
    }

    /**
     * @return the backendIp
     */
    public String getBackendIp() {
        return backendIp;
    }

    /**
     * @return The script arguments.
     */
    public String getArgs() {
        return args;
    }
}
