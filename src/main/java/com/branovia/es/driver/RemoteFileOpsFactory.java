/*
 * Supplies a RemoteFileOps for the server described by ServerDriverData, reporting failure as
 * either a driver-level or a general command exception.
 */
package com.branovia.es.driver;

import com.branovia.RemoteFileOps;
import com.branovia.es.exceptions.CommandFailedException;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.sm.ServerDriverData;

public interface RemoteFileOpsFactory {
	RemoteFileOps getRemoteFileOps(ServerDriverData smData) throws CommandFailedOnDriverException, CommandFailedException; 

}
