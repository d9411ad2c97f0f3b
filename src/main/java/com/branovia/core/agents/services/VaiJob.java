package com.branovia.core.agents.services;

/**
 * Deletions follow the folder contents, while additions go through VaiService instead.
 */
public interface VaiJob {

    /**
     * Handles all folder changes related to vai file system structure.
     * This includes deletion of both VAIs registered and not registered in the DB.
     * Addition of VAIs is handled differently, see {@link VaiService#createDetached(String, java.io.InputStream)}.
     */
    void checkFolderChanges();
}
