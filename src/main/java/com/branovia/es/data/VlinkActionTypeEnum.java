/*
 * Names the operations a VlinkCommand can carry in place of the generic action type.
 * VlinkCommand.setVlinkAction stores one of these and resets the inherited action to NONE.
 */
package com.branovia.es.data;

public enum VlinkActionTypeEnum {
    Start,
    Stop,
    Restart,
    GetStatus,
    Install,
    Virtualize,
    InstallVlink,
    UnInstallVlink,
    UpgradeVlink,
    UpgradeVlinkLoader,
    UpdateVlinkConfig,
    /**
     * These two constants begin in lower case, and Enum.valueOf matches names exactly, so any text
     * converted to them must use this casing.
     */
    unVirtualize,
    unVirtualizeKeepPackage,
    UpdateConfig,
    FilesList,
    FileContent,
    GetFile,
    DeleteFile,
    ConnectorDataPackage,
    CollectEndpointData,
    GetVAgentPackage,
    GetVAgentConfig,
    UpdateVAgentConfigId,
    DetectVlink,
    UpdateVlinkGlobalConfig,
    RunScript,
    InvokeRunnable,
    UpdateAgentsDiscovery,
    PatchingReadiness,
    NotifyReboot,
    PrePatchNotification,
    ScanNativeAgentsNow,
    RunScriptToFile,
    TakeoverVagent,
    SecurityAssessment;
}
