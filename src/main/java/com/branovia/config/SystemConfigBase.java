/*
 * Reads settings from an XML file through Apache Commons Configuration and layers in-memory
 * override values on top. The constructor only locates the file: it uses the given path directly,
 * or searches under catalina.base/conf, beside a classpath resource, and then in res. init must be
 * called before any getter, because it builds the configuration, copies the base file into place
 * when needed, enables auto-save and installs a file-change reload strategy with a logging
 * listener. Overrides are set through the MXBean methods, are kept in a concurrent map, and win
 * over file values in every getter except getConfArray.
 */
package com.branovia.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages system configuration based on settings-xml file.
 */
public abstract class SystemConfigBase implements SystemConfigMXBean {
    private static final Logger logger = LoggerFactory.getLogger(SystemConfigBase.class);
    /**
     * Default interval in milliseconds (30 s) between checks of the file for changes; subclasses
     * change it by overriding getRefreshDelay.
     */
    private static final int REFRESH_DELAY_MS = 30000;

    private XMLConfiguration configuration;
    protected File configFile = null;
    /**
     * The base config file, copied to a new config file when none is found
     */
    protected File baseConfigFile = null;
    /**
     * A concurrent map lets MXBean callers set or remove overrides while other threads read them.
     * ConcurrentHashMap rejects null keys and values with NullPointerException.
     */
    private Map<String, Object> overrideItems = new ConcurrentHashMap<String, Object>();

    /**
     * The directory where the file search ended, or null when confFile named an existing file.
     * init creates a missing config file here.
     */
    protected final File confDirPath;

    /**
     * Target of the typed MXBean overloads. The stored object's runtime type later decides whether
     * the typed getters parse or cast it.
     */
    public void setOverrideValue(String key, Object val) {
        overrideItems.put(key, val);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.branovia.config.SystemConfigMXBean#setOverrideValue(java.lang.String,
     * java.lang.String)
     */
    @Override
    public void setOverrideValue(String key, String val) {
        setOverrideValue(key, (Object) val);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.branovia.config.SystemConfigMXBean#setOverrideValue(java.lang.String,
     * java.lang.Integer)
     */
    @Override
    public void setOverrideValue(String key, Integer val) {
        setOverrideValue(key, (Object) val);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.branovia.config.SystemConfigMXBean#setOverrideValue(java.lang.String,
     * java.lang.Long)
     */
    @Override
    public void setOverrideValue(String key, Long val) {
        setOverrideValue(key, (Object) val);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.branovia.config.SystemConfigMXBean#setOverrideValue(java.lang.String,
     * java.lang.Boolean)
     */
    @Override
    public void setOverrideValue(String key, Boolean val) {
        setOverrideValue(key, (Object) val);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.branovia.config.SystemConfigMXBean#removeOverrideValue(java.lang.
     * String)
     */
    @Override
    public void removeOverrideValue(String key) {
        overrideItems.remove(key);
    }

    protected Object getOverrideValue(String key) {
        return overrideItems.get(key);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.branovia.config.SystemConfigMXBean#getConfString(java.lang.String
     * )
     */
    @Override
    public String getConfString(String key) {
        Object val = getOverrideValue(key);
        if (null != val) {
            // Any override is returned through toString, so a stored Integer 5 comes back as "5".
            return val.toString();
        }

        return configuration.getString(key);
    }

    /**
     * Get a PROPERTY from configuration. PROPERTY value can be ovveride by env
     * variable.
     *
     * @param key          name of property
     * @param defaultValue default value if the property was not found
     * @return property's value
     */
    public String getConfString(String key, String defaultValue) {
        Object override = getOverrideValue(key);
        String val = override == null ? null : override.toString();

        if (val == null) {
            // Only this overload checks environment variables, placing them after overrides and
            // before the file. If the variable is set, the file value is never read.
            val = System.getenv(key);
        }

        if (val == null) {
            val = configuration.getString(key, defaultValue);
        }

        return val;
    }

    public int getConfInt(String key, int defaultValue) {
        Object val = getOverrideValue(key);
        if (null != val) {
            if (val instanceof String) {
                // String overrides are parsed, so "abc" throws NumberFormatException. Other types
                // are cast, so a Long stored for this key throws ClassCastException.
                return Integer.parseInt((String) val);
            } else {
                return (Integer) val;
            }
        }

        return configuration.getInt(key, defaultValue);
    }

    public long getConfLong(String key, long defaultValue) {
        Object val = getOverrideValue(key);
        if (null != val) {
            if (val instanceof String) {
                return Long.parseLong((String) val);
            } else {
                return (Long) val;
            }
        }

        return configuration.getLong(key, defaultValue);
    }

    public boolean getConfBool(String key, boolean defaultValue) {
        Object val = getOverrideValue(key);
        if (null != val) {
            if (val instanceof String) {
                // parseBoolean gives true only for "true" in any letter case; any other string,
                // such as "yes", gives false.
                return Boolean.parseBoolean((String) val);
            } else {
                return (Boolean) val;
            }
        }

        return configuration.getBoolean(key, defaultValue);
    }

    public double getConfDouble(String key, double defaultValue) {
        Object val = getOverrideValue(key);
        if (null != val) {
            if (val instanceof String) {
                return Double.parseDouble((String) val);
            } else {
                return (Double) val;
            }
        }

        return configuration.getDouble(key, defaultValue);
    }

    public String[] getConfArray(String key, String[] defaultValue) {
        Object val = getOverrideValue(key);
        String[] servicePath = defaultValue;
        if (null != val) {
            // A String override is split on commas with no trimming, so "a, b" becomes "a" and "
            // b".
            servicePath = val instanceof String ? ((String) val).split(",") : (String[]) val;
        }
        String[] configServicePath = configuration.getStringArray(key);
        // A non-empty file value replaces both the override and the default, so the override only
        // takes effect when the key is absent from the file.
        if (configServicePath != null && configServicePath.length > 0) {
            servicePath = configuration.getStringArray(key);
        }
        return servicePath;
    }

    public List<Object> getConfList(String key, List<Object> defaultValue) {
        Object val = getOverrideValue(key);
        if (null != val) {
            if (val instanceof String) {
                // Arrays.asList returns a fixed-size list backed by the split array, so adding to
                // it throws.
                return Arrays.asList((Object[]) ((String) val).split(","));
            } else {
                return (List<Object>) val;
            }
        }

        return configuration.getList(key, defaultValue);
    }

    public void setConf(String key, String value) {
        // Writes only when the value differs from the file's current string, which avoids a
        // needless auto-save. A null value throws NullPointerException here. Overrides are left
        // untouched, so an existing override still masks the new value in the getters.
        if (!value.equals(configuration.getString(key))) {
            configuration.setProperty(key, value);
        }
    }

    /**
     * The Constructor.
     * <p/>
     * Uses <code>confFile</code> directly if it is a file; otherwise searches for it
     * (or for the base configuration file) in the "conf" dir under "catalina.base",
     * then in the classpath location, then in the "res" dir.
     *
     * @param confFile Name of XML file containing configuration information.
     */
    public SystemConfigBase(String confFile) {
        File path = null;
        File configFileTmp = new File(confFile);
        // An existing file path is used as it is and skips the search, so confDirPath stays null.
        if (configFileTmp.isFile()) {
            configFile = configFileTmp;

        } else {

            String configFolder = System.getProperty("catalina.base");
            if (configFolder != null) {
                // Backslashes are turned into forward slashes before the conf subdirectory is
                // appended.
                path = new File(configFolder.replace("\\", "/"), "conf");
                searchConfigFileAndBaseConfigFile(confFile, path);
            }

            // Each later location is tried only if neither the config file nor the base file was
            // found at the earlier ones.
            if (couldNotFindBaseConfigFile() && couldNotFindConfigFile()) {

                try {
                    URL url = getClass().getResource("/branovia.cache.xml");
                    // The directory holding the branovia.cache.xml classpath resource is used,
                    // URL-decoded so escapes such as %20 become plain characters. If the resource
                    // is missing, the exception is swallowed and path keeps its earlier value for
                    // the search below.
                    String pathStr = URLDecoder.decode(url.getPath(), "UTF-8");
                    path = new File(pathStr).getParentFile();
                } catch (Exception e) {
                    // Do nothing
                }

                searchConfigFileAndBaseConfigFile(confFile, path);
            }

            if (couldNotFindBaseConfigFile() && couldNotFindConfigFile()) {
                path = new File("res");
                // Last fallback: the res directory, relative to the working directory.
                searchConfigFileAndBaseConfigFile(confFile, path);
            }
        }

        // Records the directory of the last search, found or not, as the place where init creates
        // the config file from the base file.
        confDirPath = path;
    }

    private void searchConfigFileAndBaseConfigFile(String confFile, File path) {

        // configFile is replaced with the candidate even when it doesn't exist, so after a failed
        // search it points at a missing file in the last directory searched.
        configFile = new File(path, confFile);

        if (couldNotFindConfigFile()) {
            // The base file is looked up only when the config file is missing from this directory.
            baseConfigFile = new File(path, getBaseConfigurationFileName());
        }
    }

    private boolean couldNotFindBaseConfigFile() {
        return baseConfigFile == null || !baseConfigFile.exists();
    }

    public void init() throws FileNotFoundException, ConfigurationException {
        // The copy happens only when the config file is missing and a base file was found. A
        // failed copy is logged and not rethrown.
        if (couldNotFindConfigFile() && baseConfigurationExists()) {
            createAConfigFileFromBaseConfiguration();
        }

        configuration = new XMLConfiguration(configFile);
        // Auto-save writes each property change back to the file straight away.
        configuration.setAutoSave(true);
        FileChangedReloadingStrategy strategy = new FileChangedReloadingStrategy();
        // The strategy checks the file's modification time at most once per refresh delay and
        // reloads the file when it has changed.
        strategy.setRefreshDelay(getRefreshDelay());
        configuration.setReloadingStrategy(strategy);

        ConfigurationListener logFileModifications = buildLoggingModificationsListener();
        configuration.addConfigurationListener(logFileModifications);

    }

    private ConfigurationListener buildLoggingModificationsListener() {
        return new ConfigurationListener() {
            @Override
            public void configurationChanged(ConfigurationEvent event) {
                // Listeners hear each change twice, before and after the update; logging only the
                // after event gives one line per change.
                if (!event.isBeforeUpdate()) {
                    logger.info("Configuration changed: " + event.getPropertyValue());
                }
            }
        };
    }

    private boolean baseConfigurationExists() {
        return !couldNotFindBaseConfigFile();
    }

    private boolean couldNotFindConfigFile() {
        return configFile == null || !configFile.exists();
    }

    private void createAConfigFileFromBaseConfiguration() {
        // The new file is named by getConfigurationFileName inside confDirPath, which may differ
        // from the name given to the constructor.
        configFile = new File(confDirPath, getConfigurationFileName());

        try {
            FileUtils.copyFile(baseConfigFile, configFile);
            if (logger.isDebugEnabled()) {
                logger.debug("Copy the base config file into a new config file succeed");
            }
        } catch (IOException e) {
            logger.error("Failed to copy the base configuration file into a new configuration file", e);
        }

    }

    protected long getRefreshDelay() {
        return REFRESH_DELAY_MS;
    }

    /**
     * Sets a key in the configuration.
     * The changes will be saved immediately, as autoSave is enabled.
     *
     * @param prop
     * @param val
     */
    public void setProperty(String prop, String val) {
        // Unlike setConf, this writes even when the value is unchanged, and each call triggers an
        // auto-save.
        configuration.setProperty(prop, val);
    }

    /**
     * @param prop
     * @return the property's value as a string, or null if it is not set
     */
    public String getProperty(String prop) {
        // Reads the file value directly, ignoring overrides and environment variables.
        Object res = configuration.getProperty(prop);
        if (res != null) {
            return res.toString();
        }

        return null;
    }

    protected abstract String getBaseConfigurationFileName();

    protected abstract String getConfigurationFileName();

}
