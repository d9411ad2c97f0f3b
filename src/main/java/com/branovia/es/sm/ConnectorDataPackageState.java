/*
 * Runs a connector-data-package request through the file-content flow with its own command
 * builder, and reports CONNECTOR_DATA_PACKAGE as the child action that can finish it.
 */
package com.branovia.es.sm;

import com.branovia.es.data.ActionTypeEnum;

public class ConnectorDataPackageState extends FileContentState {

	private static final long serialVersionUID = 7235174822798866321L;

	@Override
	public void makeProcessCommand() {
		vlinkcmdList = VlinkCommandCreator.doConnectorDataPackage(getSourceRequest());
		super.setCommandInvoked(true);
	}

	@Override
	protected ActionTypeEnum getOwnAction() {
		return ActionTypeEnum.CONNECTOR_DATA_PACKAGE;
	}
}
