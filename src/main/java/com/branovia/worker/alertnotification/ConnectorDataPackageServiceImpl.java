/*
 * Wraps the requests that fetch a connector data package for one endpoint server, check whether it
 * is ready and remove it. All three operations derive the same key from the server id with
 * TargetFilesComponent.toConnectorDataKey, so the request, the later readiness check and the
 * delete all refer to the same package.
 */
package com.branovia.worker.alertnotification;

import com.branovia.es.ExecutionServerService;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.EndpointServer;
import com.branovia.model.FileTaskKeys;
import com.branovia.packaging.VlinkVersion;
import com.branovia.vmanage.server.service.TargetFilesComponent;
import com.branovia.vmanage.server.shared.CFileDownloadUtils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public final class ConnectorDataPackageServiceImpl {

    private static final long PKG_MAX_SIZE_MB = 10;
    /**
     * In minutes: 7 × 24 × 60 = 10,080 per week, and 12 weeks gives 120,960.
     */
    private static final long LOGS_NOT_OLDER_THAN_MIN = 7 * 24 * 60 * 12; // 12 weeks
    private static final VlinkVersion SUPPORTED_VERSION_FOR_LIMITS = new VlinkVersion("3.7.1");

	@Autowired
	private TargetFilesComponent targetFilesComponent;

	@Autowired
    private ExecutionServerService esService;

	/**
	 * The mail task treats a null result as not ready yet and polls again.
	 */
	File getPackageIfReady(long endpointServerId) {
	    String[] path = {CFileDownloadUtils.connectorDataFileName(endpointServerId)};
        return getRetrievedFileIfAvailable(TargetFilesComponent.toConnectorDataKey(endpointServerId), path);
	}

    private File getRetrievedFileIfAvailable(FileTaskKeys.BaseKey baseKey, String[] path)
    {
        return targetFilesComponent.getServiceHandle().getRetrievedFileIfAvailable(baseKey, path);
    }

	void requestConnectorDataPackage(EndpointServer endpointServer) {
        FileTaskKeys.BaseKey taskKey = TargetFilesComponent.toConnectorDataKey(endpointServer.getId());
        EndpointFilesTask task = new EndpointFilesTask(taskKey);

        // Skipping agent logs and the size and age limits apply only when the server reports a
        // version that compares at or above 3.7.1. A version equal to 3.7.1 qualifies, since the
        // test is >= 0. A null version sends the task without limits.
        if (endpointServer.getVlinkVersion() != null && new VlinkVersion(endpointServer.getVlinkVersion()).compareTo(SUPPORTED_VERSION_FOR_LIMITS) >= 0) {
            task.setSkipAgentsLog(true).setLimitSizeMb(PKG_MAX_SIZE_MB).setNotOlderThenMin(LOGS_NOT_OLDER_THAN_MIN);
        }

        esService.execute(task);
	}

	void deleteExistingConnectorDataPackage(long endpointServerId) {
        FileTaskKeys.BaseKey taskKey = TargetFilesComponent.toConnectorDataKey(endpointServerId);
        targetFilesComponent.getServiceHandle().deleteFilesList(taskKey);
	}
}
