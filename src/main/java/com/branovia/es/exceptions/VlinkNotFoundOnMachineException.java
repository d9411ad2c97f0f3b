/*
 * Reports that Branovia is not found on a VM as a CommandFailedException whose message names the
 * VM's vlink id, with or without a cause.
 */
package com.branovia.es.exceptions;

import com.branovia.es.sm.ServerDriverData;
import com.branovia.utils.LocalizedMessageData;

public class VlinkNotFoundOnMachineException extends CommandFailedException {
	private static final long serialVersionUID = 2381251835867481943L;

	public VlinkNotFoundOnMachineException(ServerDriverData vm) {
		super(defaultErrorMessage(vm));
	}

	public VlinkNotFoundOnMachineException(ServerDriverData vm, Throwable e) {
		super(defaultErrorMessage(vm), e);
	}

	/**
	 * Static so that it can build the message inside the super(...) argument; vm must be non-null,
	 * since getVlinkId is called on it.
	 */
	private static LocalizedMessageData defaultErrorMessage(ServerDriverData vm) {
		return new LocalizedMessageData("vlink_not_found", "Branovia not found on vm %s", vm.getVlinkId());
	}
}
