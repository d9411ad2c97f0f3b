/*
 * Registers the SMB2 driver by passing its driver type and the configured supported actions to the
 * generic repository base. It supplies an SMB file-ops factory and an SMB2 remote-access factory
 * that depends on the injected psexec service.
 */
package com.branovia.es.driver.smb2;

import com.branovia.es.config.SystemConfig;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.DriverType;
import com.branovia.es.driver.GenericVLinkFileOpsDriverRepository;
import com.branovia.es.driver.RemoteFileOpsFactory;
import com.branovia.es.driver.winrmsmb.SmbRemoteFileOpsFactory;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.Smb2VlinkRemoteAccessFactory;
import com.branovia.es.vlink.VLinkFileOpsDriverRepository;
import com.branovia.es.vlink.VlinkRemoteAccessFactory;
import com.branovia.jpsexec3.PsexecService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Smb2DriverRepository extends GenericVLinkFileOpsDriverRepository implements VLinkFileOpsDriverRepository {
	
	/**
	 * Field injection fills this only after the constructor has run.
	 */
	@Autowired
	private PsexecService psexecService;

	public Smb2DriverRepository() {
		// getSupportedActions must be static because it runs inside the super call, before the
		// instance exists. The config is read once, so later changes do not reach this bean.
		super(DriverType.SMB2, getSupportedActions());
	}

	@Override
	public RemoteFileOpsFactory getRemoteFileOpsFactory() {
		return new SmbRemoteFileOpsFactory();
	}

	@Override
	public VlinkRemoteAccessFactory getVlinkRemoteAccessFactory(ServerDriverData serverData) {
		// Relies on psexecService already being injected, so calling this from the constructor
		// would pass null.
		return new Smb2VlinkRemoteAccessFactory(psexecService);
	}
	
	private static ActionTypeEnum[] getSupportedActions() {
		return SystemConfig.getInstance().getSmb2RestrictedToOnlySupport();
	}
	
}
