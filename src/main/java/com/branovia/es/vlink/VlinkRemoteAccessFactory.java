package com.branovia.es.vlink;

import com.branovia.TempDirFileOps;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.model.AgentPackage;

import java.io.File;
import java.io.IOException;

/**
 * Gives the way a connector is deployed onto a server: file access to the server's temp dir and
 * running the installer there.
 */
public interface VlinkRemoteAccessFactory {

	/**
	 * One deployment's access to a server. The temp dir operations it hands out are released with
	 * closeIfNotReusing; close() releases whatever the access still holds.
	 */
	interface VlinkRemoteAccess {

		TempDirFileOps getRemoteAccess();

		void close();

		/**
		 * Whether the installer run waits for the installer to end.
		 */
		boolean shouldWaitInExec();

		/**
		 * Whether a failed file action is retried with a fresh access.
		 */
		boolean shouldRetryDueTo(Exception e);

		/**
		 * Budget in ms of each wait of a deployment.
		 */
		long getTimeoutMillis();

		/**
		 * The part of the file names of one deployment that keeps them apart from another's.
		 */
		String getUniqueFilePart();

		/**
		 * The name, in the temp dir, of the state file the installer writes when it ends.
		 */
		String getInstallLogName();

		void runVlinkInstaller(File installerFile, Long configurationId, AgentPackage agentPackage) throws IOException;

		/**
		 * Removes the installer that runVlinkInstaller copied to the server.
		 */
		void cleanVlinkInstaller() throws IOException;
	}

	VlinkRemoteAccess getDefaultForServer(ServerDriverData vm);

	/**
	 * The access of the install method the configuration names, or null when it names none.
	 */
	VlinkRemoteAccess fromConf(ServerDriverData vm);
}
