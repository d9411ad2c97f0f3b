/*
 * Picks a new request-state object by the command's action and initializes it with the server
 * state and the command before returning it. The caller gets a state that is already bound to the
 * server and the request. An action with no case here ends in an IllegalArgumentException, and no
 * state is returned.
 */
package com.branovia.es.sm;

import com.branovia.es.data.Command;

public class RequestStateFactory {

	/**
	 * The server state vm is passed as both the first and the second argument to initialize. The
	 * switch reads request.getAction() first, so the request cannot be null.
	 */
	public static RequestStateBase create (BaseVlinkState vm, Command request) {
		RequestStateBase state = null;

		// Every case builds a new instance, so two requests never share a state object. Some class
		// names differ from their action: RECONFIGURE_VLINK builds UpdateVlinkConfigState and
		// TAKEOVER_VAGENT builds TakoverVagentState.
		switch (request.getAction()) {
		case GET_STATUS:
			state = new StatusState();
			break;
		case START:
			state = new StartState();
			break;
		case STOP:
			state = new StopState();
			break;
		case RESTART_SERVICE:
			state = new RestartAgentState();
			break;
		case UN_VIRTUALIZE:
			state = new unVirtualizeState();
			break;
		case UN_VIRTUALIZE_KEEP_PACKAGE:
			state = new UnVirtualizeKeepPackageState();
			break;
		case UPDATE_CONFIG:
			state = new UpdateAgentConfigState();
			break;
		case INSTALL_VLINK:
			state = new InstallVlinkState();
			break;
		case UNINSTALL_VLINK:
			state = new UnInstallVlinkState();
			break;
		case UPGRADE_VLINK:
			state = new UpgradeVlinkState();
			break;
		case UPGRADE_VLINK_LOADER:
			state = new UpgradeVlinkLoaderState();
			break;
		case FILE_CONTENT:
			state = new FileContentState();
			break;
		case FILES_LIST:
			state = new FilesListState();
			break;
		case GET_FILE:
			state = new GetFileState();
			break;
		case DELETE_FILE:
			state = new DeleteFileState();
			break;
		case CONNECTOR_DATA_PACKAGE:
			state = new ConnectorDataPackageState();
			break;
		case GET_VAGENT_CONFIG:
			state = new GetVAgentConfigState();
			break;
		case GET_VAGENT_PACKAGE:
			state = new GetVAgentPackageState();
			break;
		case UPDATE_VAGENT_CONFIG_ID:
			state = new UpdateVAgentConfigIdState();
			break;
		case COLLECT_ENDPOINT_DATA:
			state = new CollectEndpointDataState();
			break;
		case UPDATE_DETECTION_DIRECTORY:
			state = new UpdateDetectionDirectoryState();
			break;
		case RUN_SCRIPT:
			state = new RunScriptState();
			break;
		case RUN_SCRIPT_TO_FILE:
			state = new RunScriptToFileState();
			break;
		case RECONFIGURE_VLINK:
			state = new UpdateVlinkConfigState();
			break;
		case INVOKE_RUNNABLE:
			state = new InvokeRunnableState();
			break;
		case UPDATE_DISCOVERY:
			state = new UpdateAgentDiscoveryState();
			break;
		case TAKEOVER_VAGENT:
			state = new TakoverVagentState();
			break;
		case PATCHING_READINESS:
			state = new PatchingReadinessState();
			break;

		case NOTIFY_REBOOT:
			state = new NotifyRebootState();
			break;
			
		case PRE_PATCHING_NOTIFICATION:
			state = new PrepatchNotificationState();
			break;

		// This throw is why state is never null when initialize is called below. The message
		// includes the action's enum name.
		default:
			throw new IllegalArgumentException("unknown request command "
					+ request.getAction().name()
					+ " cant create a request state object");
			
		}

		// Initialization runs after the switch, so whichever case built the state, it is bound to
		// the server and the command in the same way.
		state.initialize(vm, vm, request);

		return state;

	}
}
