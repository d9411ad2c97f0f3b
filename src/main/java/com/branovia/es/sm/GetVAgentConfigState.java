/*
 * Requests the agent configuration through the file-content flow: it builds the get-config command
 * list, marks it invoked and reports GET_VAGENT_CONFIG.
 */
package com.branovia.es.sm;

import com.branovia.es.data.ActionTypeEnum;

public class GetVAgentConfigState extends FileContentState{

	private static final long serialVersionUID = 7217327687032756836L;

	@Override
	public void makeProcessCommand()
	{
		vlinkcmdList = VlinkCommandCreator.doGetVAgentConfig(getSourceRequest());
		super.setCommandInvoked(true);
	}

	@Override
	protected ActionTypeEnum getOwnAction()
	{
		return ActionTypeEnum.GET_VAGENT_CONFIG;
	}
}
