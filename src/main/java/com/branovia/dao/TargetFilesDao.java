/*
 * Keeps file-listing results in memory, keyed by task key, instead of in the database, in one map
 * shared by every user of this Spring bean.
 */
package com.branovia.dao;

import com.branovia.model.FileTaskKeys;
import com.branovia.model.FilesInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

@Repository
public class TargetFilesDao {
    /**
     * ConcurrentHashMap allows concurrent reads and writes and rejects null keys and values. The
     * getter returns this live map, so callers change it directly.
     */
    private final Map<FileTaskKeys.BaseKey, FilesInfo> filesListResults = new ConcurrentHashMap<>();

    public Map<FileTaskKeys.BaseKey, FilesInfo> getFilesListResults() {
        return filesListResults;
    }
}
