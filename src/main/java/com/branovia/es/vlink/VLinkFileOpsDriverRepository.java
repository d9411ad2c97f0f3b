/*
 * Extends the driver repository with a per-server remote-access factory and a remote file-ops
 * factory.
 */
package com.branovia.es.vlink;

import com.branovia.es.driver.RemoteFileOpsFactory;
import com.branovia.es.sm.ServerDriverData;

public interface VLinkFileOpsDriverRepository extends VLinkDriverRepository{

	VlinkRemoteAccessFactory getVlinkRemoteAccessFactory(ServerDriverData server);

	public RemoteFileOpsFactory getRemoteFileOpsFactory();
	
}
