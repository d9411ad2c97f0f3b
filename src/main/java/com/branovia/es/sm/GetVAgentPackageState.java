/*
 * Requests the agent package through the file-content flow: it builds the get-package command
 * list, marks it invoked and reports GET_VAGENT_PACKAGE.
 */
package com.branovia.es.sm;

import com.branovia.es.data.ActionTypeEnum;

public class GetVAgentPackageState extends FileContentState{

	private static final long serialVersionUID = -2948128728696810832L;

	@Override
	public void makeProcessCommand()
	{
		vlinkcmdList = VlinkCommandCreator.doGetVAgentPackage(getSourceRequest());
		super.setCommandInvoked(true);
	}

	@Override
	protected ActionTypeEnum getOwnAction()
	{
		return ActionTypeEnum.GET_VAGENT_PACKAGE; 
	}
}
