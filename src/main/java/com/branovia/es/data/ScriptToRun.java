/*
 * Holds a script to run. It carries an id, a main script name, environment variables, command
 * arguments and one or more named contents, plus a ScriptScheduler and an unmanaged flag.
 * Constructors that take no scheduler create a default ScriptScheduler, which reads its timeout
 * from the system config.
 */
package com.branovia.es.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ScriptToRun implements Serializable {

    private static final long serialVersionUID = -815300170944967966L;

    private final String id;
    private final String name;
    private final Map<String, String> envVars;
    private final String cmdArgs;
    /**
     * Maps each file name to its bytes. The single-content constructors store one entry keyed by
     * the script name.
     */
    private final Map<String, byte[]> content = new HashMap<>();
    private final ScriptScheduler scheduler;
    private final boolean unmanagedTask;

    /**
     * The Boolean flag is unboxed, so it must not be null.
     */
    public ScriptToRun(String id, String name, Map<String, String> envVars, String cmdArgs, byte[] content, Boolean unmanagedTask) {
        this(id, name, envVars, cmdArgs, content, new ScriptScheduler(), unmanagedTask.booleanValue());
    }

    public ScriptToRun(String id, String name, Map<String, String> envVars, String cmdArgs, byte[] content, ScriptScheduler scheduler,boolean unmanagedTask) {
        this.id = id;
        this.name = name;
        this.envVars = envVars;
        this.cmdArgs = cmdArgs;
        this.content.put(name, content);
        this.scheduler = scheduler;
        this.unmanagedTask = unmanagedTask;
    }

    public ScriptToRun(String id, String mainScriptName, Map<String, String> envVars, String cmdArgs, Map<String, byte[]> content, boolean unmanagedTask) {
        this(id, mainScriptName, envVars, cmdArgs, content, new ScriptScheduler(),unmanagedTask);
    }

    /**
     * A null env map becomes an empty map and null content leaves the content map empty. The
     * entries are copied into the map the object owns.
     */
    public ScriptToRun(String id, String mainScriptName, Map<String, String> envVars, String cmdArgs, Map<String, byte[]> content, ScriptScheduler scheduler,boolean unmanagedTask) {
        this.id = id;
        this.name = mainScriptName;
        this.envVars = envVars != null ? envVars : Collections.<String, String>emptyMap();
        this.cmdArgs = cmdArgs;
        if (content != null) {
            this.content.putAll(content);
        }
        this.scheduler = scheduler;
        this.unmanagedTask = unmanagedTask;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getEnvVars() {
        return envVars;
    }

    public Map<String, byte[]> getContent() {
        return content;
    }

    public ScriptScheduler getScheduler() {
        return scheduler;
    }

    public String getCmdArgs() {
        return cmdArgs;
    }

    public boolean getUnmanagedTask() { return unmanagedTask; }
}
