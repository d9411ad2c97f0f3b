/*
 * Enumerates low-level operation names: guest file and process actions, entity lookup and property
 * retrieval, view and filter management, and session login and logout.
 */
package com.branovia.metrics.collected;

public enum LowLevelVcenterCommands {
    startProgramInGuest, moveFileInGuest, deleteFileInGuest, listFilesInGuest, createTemporaryFileInGuest, findByUuid, initiateFileTransferToGuest,
    listProcessesInGuest, initiateFileTransferFromGuest, waitForUpdatesEx, searchManagedEntities, retrieveProperties, createContainerView, createFilter,
    destroyView, destroyPropertyFilter, login, logout
}
