/*
 * Reports that no temp directory was found for a VM as a recoverable communication failure; both
 * constructors use the same id and text, and one also records a cause.
 */
package com.branovia.es.exceptions;

public class RemoteTempDirDetectionFailed extends RecoverableCommunicationException {
	private static final long serialVersionUID = -7061216680711090164L;

	public RemoteTempDirDetectionFailed(Throwable cause) {
		super(cause, "vlink_install_no_temp_dir_found", "No temp directory for VM found");
	}

	public RemoteTempDirDetectionFailed() {
		super("vlink_install_no_temp_dir_found", "No temp directory for VM found");
	}
}
