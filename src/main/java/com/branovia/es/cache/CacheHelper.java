/*
 * Lazily builds one shared holder for the server cache and the status cache, and both caches are
 * created together when it is built. getInstance creates it under a class-wide lock. stop drops
 * the static reference, so the next getInstance builds fresh, empty caches. setInstance lets tests
 * put in a substitute.
 */
package com.branovia.es.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheHelper {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private ServerCacheMap serverCacheMap;
    private StatusCache statusCache;

    private static CacheHelper ourInstance = null;

    public static void setInstance(CacheHelper mock) {
        ourInstance = mock;
    }

    public static synchronized CacheHelper getInstance() {
        if (ourInstance == null) {
            ourInstance = new CacheHelper();
        }
        return ourInstance;
    }

    private CacheHelper() {
        loadCache();
    }

    protected void loadCache() {
        logger.info("loading server cache ");
        serverCacheMap = new ServerCacheMap();
        logger.info("loading status cache ");
        statusCache = new StatusCache();
    }

    public ServerCacheMap getServerCacheMap() {
        return serverCacheMap;
    }

    public StatusCache getStatusCache() {
        return statusCache;
    }

    private static void clearCacheInstances() {
        ourInstance = null;
    }

    public static void stop() {
        clearCacheInstances();
    }
}
