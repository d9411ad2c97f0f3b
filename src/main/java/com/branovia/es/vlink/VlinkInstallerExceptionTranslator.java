/*
 * Turns an installer's message id and error text into an exception, treating null as empty. Two
 * ids give DriverBadCredentialsException with a localized message, and bad_credentials_for_vm
 * gives one with the raw text. Every other id, including empty, gives
 * ConnectorDeployReportedException.
 */
package com.branovia.es.vlink;

import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.exceptions.ConnectorDeployReportedException;
import com.branovia.es.exceptions.DriverBadCredentialsException;
import com.branovia.utils.LocalizedMessageData;

public class VlinkInstallerExceptionTranslator {
	public static CommandExecutionException translateVlinkInstallerException(String msgid, String errMsg) {
		if(msgid == null) {
			msgid="";
		}
		if(errMsg==null) {
			errMsg="";
		}
		if ("msgidbad_credentials_no_details".equals(msgid) || ("dubstep_encounter_access_deny").equals(msgid)) {
			return new DriverBadCredentialsException(new LocalizedMessageData(msgid, null, new String [] {errMsg}).getMessage());
		} else if("bad_credentials_for_vm".equals(msgid)){
			return new DriverBadCredentialsException(errMsg);
		}else {
			return new ConnectorDeployReportedException(msgid, errMsg);
		}

	}
}
