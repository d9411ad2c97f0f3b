/*
 * Supplies the service path and request parameter names for file downloads, and builds download
 * file names from a fixed prefix.
 */
package com.branovia.vmanage.server.shared;

public class CFileDownloadUtils {

	public static final String CFILE_DOWNLOAD_SERVICE = "services/cFileDownload";
	public static final String PARAM_VM_ID = "vm_id";
	public static final String PARAM_AGENT_NAME = "agent_name";
	public static final String PARAM_AGENT_VERSION = "agent_version";
	public static final String PARAM_FILE_PATH = "file_path";
	public static final String PARAM_IS_CONNECTOR_DATA = "connector_data";
	public static final String PARAM_IS_FILE_COMPRESSED = "compressed_file";
	
	private static final String BRANOVIA_LOG_PACKAGE_FILE_NAME_PREFIX = "Branovia-data-package-";
	
	public static String connectorDataFileName(Long id) {
		return BRANOVIA_LOG_PACKAGE_FILE_NAME_PREFIX + id;
	}

	public static String prettifyConnectorDataFileName(String prettyId) {
		// A null prettyId yields just the sanitized prefix; otherwise the id is sanitized, joined
		// and sanitized again, so "a/b" gives the prefix followed by "a_b".
		String suffix = prettyId != null ? sanitizeFilename(prettyId) : "";
		return sanitizeFilename(BRANOVIA_LOG_PACKAGE_FILE_NAME_PREFIX + suffix);
	}

	public static String sanitizeFilename(String name) {
		// Replaces each of : \ / * ? | < > with an underscore; a null name throws
		// NullPointerException.
		return name.replaceAll("[:\\\\/*?|<>]", "_");
	}
}
