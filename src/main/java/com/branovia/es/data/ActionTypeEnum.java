/*
 * Lists the actions that can be requested. Each one is marked heavy unless it is declared with
 * false, so START is heavy and GET_STATUS is not.
 */
package com.branovia.es.data;

public enum ActionTypeEnum {
  NONE, START, STOP, RESTART_SERVICE,
  GET_STATUS(false),
  INSTALL_VLINK,
  UNINSTALL_VLINK,
  UPGRADE_VLINK,
  UPGRADE_VLINK_LOADER,  
  UN_VIRTUALIZE,
  UN_VIRTUALIZE_KEEP_PACKAGE,  
  UPDATE_CONFIG,  
  RECONFIGURE_VLINK,  
  FILES_LIST(false),
  FILE_CONTENT(false),
  GET_FILE(false),
  DELETE_FILE(false),
  CONNECTOR_DATA_PACKAGE(false),
  GET_VAGENT_CONFIG(false),
  GET_VAGENT_PACKAGE(false),
  UPDATE_VAGENT_CONFIG_ID(false),
  COLLECT_ENDPOINT_DATA,
  UPDATE_DETECTION_DIRECTORY,  
  RUN_SCRIPT(false),  
  RUN_SCRIPT_TO_FILE(false),  
  INVOKE_RUNNABLE(false),
  UPDATE_DISCOVERY(false),
  PATCHING_READINESS(false),
  NOTIFY_REBOOT(false),
  PRE_PATCHING_NOTIFICATION(false),
  TAKEOVER_VAGENT;
  
  private final boolean heavy;
  /**
   * The no-argument constructor hands off to the flagged one with true, so every constant without
   * an argument is heavy.
   */
  ActionTypeEnum(){
    this(true);
  }
  
  ActionTypeEnum(boolean heavy){
    this.heavy = heavy;
  }
  
  public boolean isHeavy() {
    return heavy;
  }
}
