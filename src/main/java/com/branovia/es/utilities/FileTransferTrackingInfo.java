package com.branovia.es.utilities;

/**
 * Log lines for the start and the end of a file transfer to or from an endpoint.
 */
public final class FileTransferTrackingInfo {

	private FileTransferTrackingInfo() {
	}

	public static String getStartInfo(String localPath, String remotePath, long startTime) {
		return String.format("file transfer started: local %s, remote %s, at %s", localPath, remotePath,
				DatesUtils.toString(startTime));
	}

	public static String getFinishInfo(String localPath, String remotePath, long startTime) {
		return String.format("file transfer finished: local %s, remote %s, took %d ms", localPath, remotePath,
				System.currentTimeMillis() - startTime);
	}
}
