/*
 * Builds and caches the readiness script sent to an endpoint of a given OS. The OS is mapped
 * through its hierarchy to a classpath script file, which is read as text, and an MD5 digest is
 * computed over the body and the current script-timeout setting. getScript results are held in the
 * Spring cache "scriptsCache", one entry per OS name, and sync = true lets only one caller load a
 * missing entry while the others wait. Any ReadinessPropertyChangeEvent clears the whole cache, so
 * the next call rebuilds each script and its digest from the current settings.
 */
package com.branovia.pg.endpointreadiness.services;

import com.branovia.event.EventLogger;
import com.branovia.event.ReadinessPropertyChangeEvent;
import com.branovia.os.OsName;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.event.EventListener;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Component;

@Component
public class ReadinessScriptCache {

    private static final String SCRIPTS_CACHE = "scriptsCache";
    Logger log = LoggerFactory.getLogger(ReadinessScriptCache.class);
    private final ReadinessSettingsService settingsService;
    private final CacheManager cacheManager;
    /**
     * Keys are OsName constant names, including the ALL_* group entries; values are resource names
     * at the classpath root.
     */
    private static final Map<String,String> scriptNamesMap = new HashMap<>();

    static{
        scriptNamesMap.put("ALL_LINUX", "endpoint_readiness.sh");
        scriptNamesMap.put("ALL_SOLARIS", "endpoint_readiness_solaris.sh");
        scriptNamesMap.put("ALL_WINDOWS", "endpoint_readiness_windows.ps1");
        scriptNamesMap.put("ALL_AIX", "endpoint_readiness_aix.sh");
        scriptNamesMap.put("LINUX_UBUNTU", "endpoint_readiness_ubuntu.sh");
        scriptNamesMap.put("LINUX_DEBIAN", "endpoint_readiness_debian.sh");
    }

    @Autowired
    public ReadinessScriptCache(ReadinessSettingsService settingsService, CacheManager cacheManager) {
        this.settingsService = settingsService;
        this.cacheManager = cacheManager;
    }

    @Cacheable(value = SCRIPTS_CACHE, key = "#osName.name", sync = true)
    public ReadinessScript getScript(OsName osName) {
        log.info("Readiness script cache: loading script for OS: {}", osName);

        String scriptName = findNameByOs(osName);
        String scriptBody = loadScriptBody(scriptName);

        // The timeout text is part of the digest, so changing SCRIPT_TIMEOUT_MIN changes the
        // digest even when the body is unchanged; the cache clear on the property-change event is
        // what lets the new digest appear.
        String timeout = settingsService.getPropertyAsString(ReadinessSettingsService.Properties.SCRIPT_TIMEOUT_MIN);
        return new ReadinessScript()
                .setName(scriptName)
                .setBody(scriptBody)
                .setDigest(calcMd5(scriptBody.getBytes(), timeout.getBytes()));
    }

    @EventListener
    public void readinessPropertyChangeListener(ReadinessPropertyChangeEvent propertyChangeEvent) {
        EventLogger.get().info("Event: " + propertyChangeEvent);
        log.info("Readiness script cache: clearing due to property change");
        // Clears the entries for every OS, so the next getScript call for each OS reloads the file
        // and re-reads the timeout.
        cacheManager.getCache(SCRIPTS_CACHE).clear();
    }

    private String loadScriptBody(String scriptName) {
        try (InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream(scriptName)) {
            if (resourceAsStream == null) {
                throw new IOException(scriptName + " was not found.");
            }
            // Bytes are decoded with the platform default charset, and getScript encodes the body
            // back with that same default before hashing.
            return new String(IOUtils.toByteArray(resourceAsStream));
        } catch (IOException e) {
            throw new IllegalStateException("IOException occurred", e);
        }
    }

    private String findNameByOs(OsName osName) {

        // Returns the first name in the hierarchy list that has a mapping, so a specific entry
        // such as LINUX_UBUNTU wins over ALL_LINUX only if it comes before ALL_LINUX in that list.
        for (OsName os : osName.getHierarchyToRoot()) {
            String osScript = scriptNamesMap.get(os.name());
            if (StringUtils.isNotBlank(osScript)) {
                return osScript;
            }
        }
        throw new ReadinessScriptUnsupportedOSException("Patching readiness script is not properly defined for the OS: " + osName.name());
    }

    private String calcMd5(byte[]... items) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        for (byte[] item : items) {
            md.update(item);
        }
        // The 16-byte MD5 result is Base64-encoded, which gives a 24-character string.
        return new String(Base64.encode(md.digest()));
    }
}
