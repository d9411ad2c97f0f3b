/*
 * Gives access to the files-list results that TargetFilesDao keeps by FileTaskKeys key: it reports
 * status, returns downloaded files and entries, creates entries on demand and removes them.
 */
package com.branovia.vmanage.server.service;

import com.branovia.core.agents.entities.Agent;
import com.branovia.dao.TargetFilesDao;
import com.branovia.model.EndpointServer;
import com.branovia.model.FileTaskKeys;
import com.branovia.model.FilesInfo;
import com.branovia.model.shared.FilesStatus;

import java.io.File;

public class TargetFilesServiceHandle {

    private TargetFilesDao dao;

    TargetFilesServiceHandle(TargetFilesDao targetFilesManager) {
        this.dao = targetFilesManager;
    }

    public FilesStatus getFilesListTaskStatus(EndpointServer endpointServer, Agent agent) {
        FileTaskKeys.EndpointTaskKey key = TargetFilesComponent.toTaskKey(endpointServer, agent);
        FilesInfo filesInfo = dao.getFilesListResults().get(key);
        // LOADED needs both an entry and a non-null files list; anything else is reported as NONE.
        return filesInfo != null && filesInfo.getFilesList() != null ? FilesStatus.LOADED : FilesStatus.NONE;
    }

    public File getRetrievedFileIfAvailable(FileTaskKeys.BaseKey key, String[] path) {
        FilesInfo filesInfo = dao.getFilesListResults().get(key);
        // The path segments are joined with slashes through TargetFilesComponent.getPath before
        // the lookup, so stored file names must use that same form.
        return filesInfo != null ? filesInfo.getDownloadedFileIfAvailable(TargetFilesComponent.getPath(path)) : null;
    }

    public FilesInfo getOrCreateFilesListResultFor(FileTaskKeys.BaseKey key) {
        // computeIfAbsent creates an empty FilesInfo only for a missing key and otherwise returns
        // the existing entry.
        return dao.getFilesListResults().computeIfAbsent(key, baseKey -> new FilesInfo());
    }

    public FilesInfo getFilesList(FileTaskKeys.BaseKey taskKey) {
        return dao.getFilesListResults().get(taskKey);
    }

    public void deleteFilesList(FileTaskKeys.BaseKey taskKey) {
        dao.getFilesListResults().remove(taskKey);
    }
}
