/*
 * Sends a reboot notification to the connector and, on a successful status, copies the runnable
 * result onto the cloned command before the base handling runs.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.Command;
import com.branovia.vlink.VlinkProtocol;

import java.util.List;

public class NotifyRebootState extends NoAgentsRequestState {

  @Override
  protected void makeProcessCommand() {
    vlinkcmdList = VlinkCommandCreator.doNotifyReboot(getSourceRequest());
  }

  @Override
  protected void onCommandStatusSuccess(VlinkStatus commandsStatus, Command cloned) {
    logger.debug("Updating a successful status for command NotifyRebootState");
    List<VlinkProtocol.CommandStatus> commandStatusForOperationId = commandsStatus.getCommandStatusForOperationId(getRequestId());
    // Only the first status for this request id is used; when there is none, the base success
    // handling does not run for this update.
    if (commandStatusForOperationId != null && commandStatusForOperationId.size() > 0) {
      VlinkProtocol.CommandStatus cmdStatus = commandStatusForOperationId.get(0);
      VlinkProtocol.RunnableResult runnableResult = cmdStatus.getRunnableResult();
      cloned.setRunnableResult(runnableResult);
      super.onCommandStatusSuccess(commandsStatus, cloned);
    }
  }

}
