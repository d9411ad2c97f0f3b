/*
 * Sends one patching-readiness command through the synchronous-action base.
 */
package com.branovia.es.sm;

public class PatchingReadinessState extends RequestBaseSyncAction {

  @Override
  protected void makeProcessCommand() {
    vlinkcmdList = VlinkCommandCreator.doPatchingReadiness(getSourceRequest());
  }
}
