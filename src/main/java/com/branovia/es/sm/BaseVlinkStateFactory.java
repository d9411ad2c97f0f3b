/*
 * Builds and refreshes the state machine's BaseVlinkState for an endpoint from the EndpointServer
 * model. createFrom validates the model, creates a state keyed by the core server id and copies
 * the model-owned fields. It then seeds both groups of self-maintained fields: the protocol in
 * use, and the connector GUID with its access token. updateFrom reuses an existing state and
 * re-copies everything except the protocol in use, so the value the state machine tracks survives;
 * it also clears the current status when the model reports UNKNOWN. vSphere and Azure data are
 * filled only for matching machine types, and credentials pass through esModelHelper before being
 * mapped.
 */
package com.branovia.es.sm;

import com.google.common.base.Strings;
import com.branovia.es.data.BaseVlinkStateType;
import com.branovia.es.data.Credentials;
import com.branovia.es.utils.EsModelHelper;
import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementDiscoverySource;
import com.branovia.model.AccountScope;
import com.branovia.model.AppUser;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.VmToolsStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BaseVlinkStateFactory {

	@Autowired
	private EsModelHelper			esModelHelper;

	/**
	 * The assertion runs first, so no state is ever constructed without a core server id or a
	 * type; the type check also keeps the switch in toCoreModel(MachineType) from receiving null.
	 */
	public BaseVlinkState createFrom(EndpointServer modelEndpointServer){
		assertRequiredFieldsAreSet(modelEndpointServer);

		BaseVlinkState server = new BaseVlinkState(modelEndpointServer.getCoreServerId());
		populateAllFieldsExceptSelfMaintained(modelEndpointServer, server);

		initNonMergeableSelfMaintainedFields(modelEndpointServer, server);
		initMergeableSelfMaintainedFields(modelEndpointServer, server);

		return server;
	}

	/**
	 * A null server falls back to createFrom, so callers can pass a missing entry. An existing
	 * state never has initNonMergeableSelfMaintainedFields run again, so its protocol in use is
	 * kept.
	 */
	public BaseVlinkState updateFrom(BaseVlinkState server, EndpointServer modelEndpointServer){
		if (server == null){
			return createFrom(modelEndpointServer);
		}

		assertRequiredFieldsAreSet(modelEndpointServer);

		populateAllFieldsExceptSelfMaintained(modelEndpointServer, server);
		initMergeableSelfMaintainedFields(modelEndpointServer, server);
		// The status is cleared only on this update path; a freshly created state is not touched.
		clearCurrentStatusIfUnknownState(modelEndpointServer, server);

		return server;
	}

	/**
	 * Only the account: the endpoint's credentials as the model server holds them now.
	 */
	public void updateCredentialsFrom(BaseVlinkState server, EndpointServer modelEndpointServer) {
		// When the model has no credentials, toCoreModel returns null, and that null is what gets
		// set.
		server.setCredentials(toCoreModel(modelEndpointServer));
	}

	private void clearCurrentStatusIfUnknownState(EndpointServer modelEndpointServer, BaseVlinkState server) {
		if ( EndpointServerStatus.UNKNOWN == modelEndpointServer.getStatus() ){
			server.clearCurrentStatus();
		}
	}

	/**
	 * self-maintained fields are set in the state-machine. All other fields are from the model server (=endpointServer)
	 *
	 * @param modelEndpointServer
	 * @param server
	 */
	private void populateAllFieldsExceptSelfMaintained(EndpointServer modelEndpointServer, BaseVlinkState server) {
		populateCommonFields(modelEndpointServer, server);

		populateVmwareFields(modelEndpointServer, server);
		populateAzureFields(modelEndpointServer, server);
		populateConnectorFields(modelEndpointServer, server);
	}

	private void populateConnectorFields(EndpointServer modelEndpointServer, BaseVlinkState server){
		server.setVlinkLoaderVersion(modelEndpointServer.getVlinkLoaderVersion());
		server.setChannelDirByOsFamily(modelEndpointServer.getChannelDir(), modelEndpointServer.getOsFamily());
		String connectorVersion = modelEndpointServer.getVlinkVersion();
		// A null or empty version leaves the previous version and the installed flag unchanged;
		// nothing here ever clears the installed flag.
		if (!Strings.isNullOrEmpty(connectorVersion)){
			server.setVlinkVersion(connectorVersion);
			server.setConnectorInstalled();
		}
		server.setEventLogIndexWithoutUpdatingEndpointServer(modelEndpointServer.getEventLogIndex());
		server.setLastStatusCollected(modelEndpointServer.getLastStatusCollected());
		server.setDiscoveryFileVersion(modelEndpointServer.getDiscoveryFileVersion());
	}

	private void populateCommonFields(EndpointServer modelEndpointServer,
			BaseVlinkState server) {
		server.setGuestHostName(modelEndpointServer.getHostName());
		server.setMacAddress(modelEndpointServer.getMacAddress());
		server.setCredentials(toCoreModel(modelEndpointServer));
		server.setType(toCoreModel(modelEndpointServer.getType()));
		// Any power state other than ON, including null, gives false.
		server.setPowerOn( modelEndpointServer.getPowerState() == EndpointServerPowerState.ON);
	}

	private BaseVlinkStateType toCoreModel(MachineType type){
		// Each type not listed here throws UnsupportedOperationException, so supporting a new
		// MachineType needs a case here.
		switch (type) {
		case VM:
			return BaseVlinkStateType.VMWARE;
		case AWS:
			return BaseVlinkStateType.AMAZON;
		case AZURE:
			return BaseVlinkStateType.AZURE;
		case STANDALONE:
			return BaseVlinkStateType.STANDALONE;
		default:
			throw new UnsupportedOperationException("Cannot convert " + type);
		}
	}

	/**
	 * DO NOT call here "setLastStatusCollected"
	 *
	 */
	private void initMergeableSelfMaintainedFields(EndpointServer modelEndpointServer, BaseVlinkState server){
		// These are overwritten from the model on every create and update, even when the model
		// values are null.
		server.getAllIds().setVlinkGuid(modelEndpointServer.getConnectorGuid());
		server.setAccessToken(modelEndpointServer.getConnectorToken());

	}

	private void initNonMergeableSelfMaintainedFields(EndpointServer modelEndpointServer, BaseVlinkState server) {
		// This is called only from createFrom.
		server.initProtocolInUse(modelEndpointServer.getProtocolInUse());
	}

	private void assertRequiredFieldsAreSet(EndpointServer modelEndpointServer) {
		// The core server id is the key passed to the BaseVlinkState constructor, so null or empty
		// ids are rejected.
		if (Strings.isNullOrEmpty(modelEndpointServer.getCoreServerId())){
			throw new IllegalStateException("Cannot create server without core server id");
		}
		if (modelEndpointServer.getType() == null){
			throw new IllegalStateException("Cannot create server without type");
		}
	}

	private void populateAzureFields( EndpointServer modelEndpointServer,
			BaseVlinkState server) {
		DiscoverySource discoverySourceBase = modelEndpointServer.getDiscoverySource();
		boolean isAzureServer = MachineType.AZURE.equals(modelEndpointServer.getType());
		boolean isArmDiscoverySource = discoverySourceBase instanceof AzureResourceManagementDiscoverySource;

		// Both conditions are required; for example, an AZURE server found by some other kind of
		// discovery source gets no Azure data, and any Azure data it already has is not cleared.
		if ( ! (isAzureServer && isArmDiscoverySource) ){
			return;
		}

		AzureResourceManagementDiscoverySource discoverySource = (AzureResourceManagementDiscoverySource)discoverySourceBase;
		String subscriptionId = discoverySource.getSubscriptionId();
		String tenantId = discoverySource.getTenantId();
		String location = modelEndpointServer.getAzureLocation();
		String resourceGroup = modelEndpointServer.getAzureResourceGroup();

		// The tenant, client id and client secret come from the discovery source, while location
		// and resource group come from the endpoint itself.
		AzureAccountDetails accountDetails = new AzureAccountDetails(
				tenantId, discoverySource.getClientId(), discoverySource.getClientSecret());

		AzureMachineState azureState = new AzureMachineState(
				subscriptionId, location, resourceGroup,
				modelEndpointServer.getName(), accountDetails);

		server.setAzureData(azureState);
	}

	private void populateVmwareFields(EndpointServer modelEndpointServer,
			BaseVlinkState server) {

		// A VM with no discovery source falls through untouched, keeping any vSphere data set
		// earlier.
		if (! (MachineType.VM.equals(modelEndpointServer.getType()))){
			return;
		}

		if (modelEndpointServer.getDiscoverySource() != null){
			// The discovery source name serves both as the vSphere state's name and, below, as the
			// discovery source id in the server's ids.
			VSphereMachineState vsphereData = new VSphereMachineState(
					modelEndpointServer.getDiscoverySource().getName(), server);
			populateVsphereData(modelEndpointServer, vsphereData);
			server.setVsphereData(vsphereData);

			server.getAllIds().setDiscoverySourceId(
					modelEndpointServer.getDiscoverySource().getName());
		}

	}

	private void populateVsphereData(EndpointServer modelEndpointServer,
			VSphereMachineState vsphereData) {
		vsphereData.setHasBlockingQuestion(EndpointServerStatus.BLOCKED_BY_QUESTION.equals(modelEndpointServer.getStatus()));

		// TOOLS_OLD still counts as running; any other status, including null, gives false.
		boolean toolsRunnig = VmToolsStatus.TOOLS_OK.equals(modelEndpointServer.getToolsStatus()) ||
								VmToolsStatus.TOOLS_OLD.equals(modelEndpointServer.getToolsStatus());
		vsphereData.setToolsRunning(toolsRunnig);
		String toolsVersionStr = modelEndpointServer.getToolsVersion();
		// The string is trimmed before parsing, so " 11269 " becomes 11269; a non-numeric value
		// throws NumberFormatException out of createFrom or updateFrom.
		Integer toolsVersion = toolsVersionStr != null ? Integer.valueOf(toolsVersionStr.trim()) : null;
		vsphereData.setToolsVersion(toolsVersion );
		vsphereData.setVmxPath(modelEndpointServer.getVmxPath());
		vsphereData.setRefId(modelEndpointServer.getRefValue());
		vsphereData.setVirtualHostName(modelEndpointServer.getEsxHostName());
		vsphereData.setInstanceUuid(modelEndpointServer.getInstanceUuid());
		vsphereData.setVSphereVersion(modelEndpointServer.getHostVersion());
	}

	private Credentials toCoreModel(EndpointServer endpointServer){
		com.branovia.model.Credentials modelCredentials = endpointServer.getCredentials();
		if (modelCredentials == null){
			return null;
		}

		// The helper's result replaces the model credentials, and every later field is read from
		// the converted object.
		modelCredentials = esModelHelper.convertCredentials(endpointServer, modelCredentials );

		AppUser creator = modelCredentials.getCreator();
		Credentials coreModelCredentials = new Credentials(modelCredentials.getUserName(),
				modelCredentials.getPassword(),
				modelCredentials.getSshKey(),
				modelCredentials.isActive());

		coreModelCredentials.setSshKeyPassphrase(modelCredentials.getSshKeyPassphrase());

		// Any scope other than PERSONAL, including null, marks the credentials as not personal.
		boolean isPersonal = (modelCredentials.getScope() == AccountScope.PERSONAL);
		coreModelCredentials.setPersonal(isPersonal);

		// Without a creator, the creator name and id are left unset.
		if (creator != null){
			coreModelCredentials.setCreatorName(creator.getUsername());
			coreModelCredentials.setCreatorId(creator.getId());
		}

		return coreModelCredentials;
	}

}
