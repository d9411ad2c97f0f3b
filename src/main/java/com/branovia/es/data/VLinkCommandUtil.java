/*
 * Returns the first command in list order whose generic action equals the given type, or null when
 * the list is empty or nothing matches.
 */
package com.branovia.es.data;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class VLinkCommandUtil {
	public VlinkCommand getFirstByActionType(List<VlinkCommand> commands, ActionTypeEnum actionTypeEnum) {
		VlinkCommand result = null;
		for (VlinkCommand vlinkCmd : commands) {
			if (actionTypeEnum.equals(vlinkCmd.getAction())) {
				result = vlinkCmd;
				break;
			}
		}

		return result;
	}
}
