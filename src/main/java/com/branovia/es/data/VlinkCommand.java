/*
 * Extends Command with a vlink-specific action and helpers for its protobuf command id and its
 * agent package. Setting the vlink action always resets the inherited action to NONE, and clone
 * builds a new command from any Command plus a chosen vlink action.
 */
package com.branovia.es.data;

import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTaskItem;
import com.branovia.vlink.ChannelCommon;

public class VlinkCommand extends Command {
    private static final long serialVersionUID = 3995570357194069700L;
    private VlinkActionTypeEnum vlinkAction;

    /**
     * Because source is typed Command, the Command overload of copyFrom is chosen at compile time,
     * so only inherited fields are copied; the vlink action comes from the argument.
     */
    public static VlinkCommand clone(Command source, VlinkActionTypeEnum vlinkAction) {
        VlinkCommand cmd = new VlinkCommand();
        cmd.copyFrom(source);
        cmd.setVlinkAction(vlinkAction);
        return cmd;
    }

    public void copyFrom(VlinkCommand source) {
        //call super fields
        super.copyFrom(source);

        this.setVlinkAction(source.getVlinkAction());
    }

    public VlinkActionTypeEnum getVlinkAction() {
        return vlinkAction;
    }

    public void setVlinkAction(VlinkActionTypeEnum vlinkAction) {
        // After this, a lookup by generic action such as getFirstByActionType matches this command
        // only under NONE.
        this.setAction(ActionTypeEnum.NONE);
        this.vlinkAction = vlinkAction;
    }

    /**
     * getRawId() must be non-null. toBuilder keeps the other id fields and replaces only the
     * index, so (2, 5) gives current 2 and last 5.
     */
    public void setVlinkCommandRawId(int currentIndex, int lastIndex) {
        ChannelCommon.CommandId.CommandIndex.Builder commandIndexBuilder = ChannelCommon.CommandId.CommandIndex.newBuilder();
        ChannelCommon.CommandId.CommandIndex.Builder cmdId = commandIndexBuilder.setCurrent(currentIndex).setLast(lastIndex);
        ChannelCommon.CommandId rawId = this.getRawId().toBuilder().setCmdIndex(cmdId).build();
        this.setRawId(rawId);
    }
    
    
    /**
     * Returns null when either the task item or its agent package is missing.
     */
    public Long getAgentPackageId () {
    	Long ans = null;
    	
    	AgentTaskItem agentTaskItem = getAgentTaskItem();
    	if (agentTaskItem != null) {
    		AgentPackage agentPackage = agentTaskItem.getAgentPackage();
    		if (agentPackage != null) {
    			ans = agentPackage.getId();
    		}
    	}
    	
    	return ans;
    }
}
