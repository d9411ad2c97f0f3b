/*
 * Sends a pre-patch notification to the connector and, on a successful status, attaches the
 * runnable result to the cloned command before the base success handling.
 */
package com.branovia.es.sm;

import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.Command;
import com.branovia.vlink.VlinkProtocol;

import java.util.List;

public class PrepatchNotificationState extends NoAgentsRequestState {

  @Override
  protected void makeProcessCommand() {
    vlinkcmdList = VlinkCommandCreator.doPrePatchNotification(getSourceRequest());

  }

  @Override
  protected void onCommandStatusSuccess(VlinkStatus commandsStatus, Command cloned) {
    logger.debug("Updating a successful status for command PrepatchNotificationState");
    List<VlinkProtocol.CommandStatus> commandStatusForOperationId = commandsStatus.getCommandStatusForOperationId(getRequestId());
    // The base handling runs only when a status for this request id exists, and only the first one
    // in the list is read.
    if (commandStatusForOperationId != null && commandStatusForOperationId.size() > 0) {
      VlinkProtocol.CommandStatus cmdStatus = commandStatusForOperationId.get(0);
      VlinkProtocol.RunnableResult runnableResult = cmdStatus.getRunnableResult();
      cloned.setRunnableResult(runnableResult);
      super.onCommandStatusSuccess(commandsStatus, cloned);
    }

  }

}
