/*
 * Keeps a single shared StatusData under a fixed key and creates it on first request; clear drops
 * it, so the next call builds a new one.
 */
package com.branovia.es.cache;

import com.branovia.es.StatusData;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class StatusCache {

    private Map<String, StatusData> statusMap = new ConcurrentHashMap<>();

    public StatusData getStatusData() {
        StatusData statusData = statusMap.get("StatusData");
        if (statusData == null) {
            // Locking the map and checking again means concurrent first callers all receive the
            // same instance.
            synchronized (statusMap){
                statusData = statusMap.get("StatusData");
                if (statusData == null){
                    statusData = new StatusData();
                    statusMap.put("StatusData", statusData);
                }
            }
        }
        return statusData;
    }

    public void clear() {
        statusMap.clear();
    }

}
