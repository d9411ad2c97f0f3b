/*
 * Callback notified with an endpoint files task each time that task is updated.
 */
package com.branovia.es;

import com.branovia.model.EndpointFilesTask;

public interface FilesTaskProgressCallback {

	void onFileTaskUpdated(EndpointFilesTask task);
	
}
