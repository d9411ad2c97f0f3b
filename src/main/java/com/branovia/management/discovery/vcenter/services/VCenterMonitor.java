/*
 * Keeps one vCenter's virtual machines in step with the endpoint servers stored for its discovery
 * source. setDiscoverySource must give it a saved source before init. startMonitor then connects
 * through the inherited initAndConnect and deletes the stored endpoints whose instance UUID is not
 * in the inherited machineProperties map. The valuesUpdated and objectRemoved overrides turn
 * reported changes into creates, updates and deletes through VmService. Each pass gathers the ids
 * it touched in refreshEvent, and publish sends that event only when it holds something. Prototype
 * scope gives each lookup its own instance, because an instance holds one source's state.
 */
package com.branovia.management.discovery.vcenter.services;

import com.google.common.base.Objects;
import com.google.common.net.HostAndPort;
import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.VmToolsRunningStatus;
import com.branovia.model.shared.VmToolsStatus;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.service.EndpointServerChangePublisher;
import com.branovia.vmanage.server.service.VmService;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;
import com.branovia.vsphere.VSphereServer;
import com.branovia.worker.drivers.vsphere.ManagedObjectReferenceWrapper;
import com.branovia.worker.drivers.vsphere.VSphereInfo;
import com.branovia.worker.drivers.vsphere.client.VSphereClientFactory;
import com.branovia.worker.drivers.vsphere.client.impl.VmwareVirtualMachineUtil;
import com.vmware.vim25.ArrayOfGuestNicInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachinePowerState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Discovery of the virtual machines of one vCenter: the first pass reads every VM (and the ESX
 * hosts they run on) through a property filter and stores them as endpoints of the source, deleting
 * the source's endpoints vCenter no longer holds; each later pass long-polls vCenter for what
 * changed and stores that.
 */
@Component
@Scope("prototype")
public class VCenterMonitor extends VSphereInfo implements DiscoverySourceMonitor<VCenterDiscoverySource> {

    /**
     * These type names are matched against each reference's type in valuesUpdated and are the keys
     * of the property map given to initAndConnect.
     */
    private static final String VIRTUAL_MACHINE = "VirtualMachine";
    private static final String HOST_SYSTEM = "HostSystem";
    /**
     * toEndpointServer reads only these property paths, so a path it reads that is missing here
     * always comes back null.
     */
    private static final String[] VM_PROPERTIES = {"name", "config.instanceUuid", "config.guestFullName", "guest.hostName",
            "guest.net", "guest.toolsRunningStatus", "guest.toolsVersionStatus2", "guest.toolsVersion", "runtime.powerState",
            "runtime.host", "summary.config.vmPathName"};
    /**
     * Only the host's name is read; it becomes the VM's ESX host name and host label.
     */
    private static final String[] HOST_PROPERTIES = {"name"};

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Builds the vSphere client for the server, labelled with the source's name.
     */
    @Autowired
    private VSphereClientFactory clientFactory;
    @Autowired
    private SecureStringService secureStringService;
    @Autowired
    private VmService vmService;
    @Autowired
    private EndpointServerChangePublisher eventPublisher;
    @Autowired
    private VmwareVirtualMachineUtil virtualMachineUtil;
    /**
     * Gives the OS family, name and architecture, each derived from the guest's full name.
     */
    @Autowired
    private OsPropertiesNormalizer vsphereOsPropertiesNormalizer;

    /**
     * Set once through setDiscoverySource and then used as the owner of every endpoint this
     * monitor finds, creates or deletes.
     */
    private VCenterDiscoverySource discoverySource;
    /**
     * Replaced at the start of every pass, so each published event covers that pass only.
     */
    private RefreshEventDetails refreshEvent;

    @Override
    public VCenterDiscoverySource getDiscoverySource() {
        return discoverySource;
    }

    @Override
    public void setDiscoverySource(VCenterDiscoverySource discoverySource) {
        // Both checks throw IllegalArgumentException; endpoints are looked up by this source, so
        // it must already be saved.
        Validate.notNull(discoverySource, "Discovery source is null");
        Validate.notNull(discoverySource.getId(), "Discovery source ID is null");
        this.discoverySource = discoverySource;
    }

    @Override
    public void init(Runnable doMonitorAsync) {
        // The runnable is not used; the only check is that setDiscoverySource ran first.
        Validate.notNull(discoverySource, "Discovery source wasn't initialized");
        logger.info("vCenter monitor created for '{}'", discoverySource.getName());
    }

    /**
     * Connects anew and reads the whole inventory; the source's endpoints whose VM is gone are
     * deleted.
     */
    @Override
    public void startMonitor() {
        // Closing first means every call to startMonitor begins from a new connection, including a
        // restart after an error.
        close();
        refreshEvent = new EndpointServerRefreshDetailsEvent();
        // LinkedHashMap keeps VirtualMachine ahead of HostSystem in the order it is handed over.
        Map<String, String[]> properties = new LinkedHashMap<>();
        properties.put(VIRTUAL_MACHINE, VM_PROPERTIES);
        properties.put(HOST_SYSTEM, HOST_PROPERTIES);
        // The host may carry a port ("vcenter.example:8443"); the client is built with them apart.
        HostAndPort host = HostAndPort.fromString(discoverySource.getHost());
        // A missing port becomes null: "vc01" gives host "vc01" and no port, and "vc01:8443" gives
        // port 8443. The password is read from the secure store only here, when connecting.
        initAndConnect(VSphereServer.create(host.getHost(), host.hasPort() ? host.getPort() : null, discoverySource.getUserName(),
                secureStringService.read(discoverySource.getPassword())), properties,
                server -> clientFactory.create(server, discoverySource.getName()));

        // VMs with no instance UUID are left out because they can't be matched to a stored
        // endpoint; the list is every UUID the inventory read now holds.
        List<String> uuids = new ArrayList<>();
        for (Map<String, Object> props : machineProperties.values()) {
            if (props.get("config.instanceUuid") != null) {
                uuids.add((String) props.get("config.instanceUuid"));
            }
        }
        // The source's stored endpoints whose UUID is not in the list are deleted, and their ids
        // are reported as deleted.
        for (EndpointServer removed : vmService.findVmsRemovedFromDiscoverySources(discoverySource, uuids)) {
            vmService.delete(removed);
            refreshEvent.getDeleted().add(removed.getId());
        }
        // The full pass is published once, at its end.
        publish();
    }

    /** Waits for vCenter's next changes (up to its long-poll timeout) and stores them. */
    @Override
    public void doMonitor() {
        refreshEvent = new EndpointServerRefreshDetailsEvent();
        waitForUpdates();
        publish();
    }

    private void publish() {
        // A pass that changed nothing sends no event.
        if (!refreshEvent.getAdded().isEmpty() || !refreshEvent.getChanged().isEmpty() || !refreshEvent.getDeleted().isEmpty()) {
            eventPublisher.sendRefreshEvent(refreshEvent);
        }
    }

    /**
     * A VM is stored as it now stands; a host's name reaches the VMs that run on it (a host may be
     * reported after its VMs).
     */
    @Override
    protected void valuesUpdated(ManagedObjectReferenceWrapper mor, Map<String, Object> propsAdded, Collection<String> propsRemoved) {
        if (VIRTUAL_MACHINE.equals(mor.getMor().getType())) {
            storeVm(mor);
        } else if (HOST_SYSTEM.equals(mor.getMor().getType())) {
            // The loop runs over a copy of the entries, so it is not affected if the map changes
            // while storeVm runs.
            for (Map.Entry<ManagedObjectReferenceWrapper, Map<String, Object>> vm : new ArrayList<>(machineProperties.entrySet())) {
                Object host = vm.getValue().get("runtime.host");
                // runtime.host holds a raw ManagedObjectReference; it is wrapped so the wrapper's
                // equals can match it against mor. Every VM on this host is then stored again and
                // picks up the host's current name.
                if (host instanceof ManagedObjectReference && mor.equals(new ManagedObjectReferenceWrapper((ManagedObjectReference) host))) {
                    storeVm(vm.getKey());
                }
            }
        }
    }

    private void storeVm(ManagedObjectReferenceWrapper mor) {
        // Reads the properties of mor from the shared map; the VM is expected to be in it.
        Map<String, Object> props = machineProperties.get(mor);
        String instanceUuid = (String) props.get("config.instanceUuid");
        // A VM that has no instance UUID yet is skipped until an update brings one.
        if (instanceUuid == null) {
            return;
        }
        // Maps the reference value to the UUID, because objectRemoved gets only the reference.
        storeInstanceUuidByRefValue(mor.getMor().getVal(), instanceUuid);

        EndpointServer discovered = toEndpointServer(mor.getMor().getVal(), props);
        // Looked up by source and UUID: no match creates the endpoint and reports it added; a
        // match is saved and reported changed only when update finds a difference.
        EndpointServer persisted = vmService.findVm(discoverySource, instanceUuid);
        if (persisted == null) {
            persisted = vmService.createByDiscoverySource(discovered);
            refreshEvent.getAdded().add(persisted.getId());
            logger.info("Endpoint server {} was imported from DS {}", persisted.getName(), discoverySource.getName());
        } else if (update(persisted, discovered)) {
            vmService.updateVmByDiscoverySource(persisted);
            refreshEvent.getChanged().add(persisted.getId());
        }
    }

    @Override
    protected void objectRemoved(ManagedObjectReferenceWrapper mor) {
        // Hosts and skipped VMs have no stored UUID, so their removal deletes nothing.
        String instanceUuid = getInstanceUuidBy(mor.getMor().getVal());
        if (instanceUuid == null) {
            return;
        }
        // The mapping is dropped before the delete, so a repeated removal of the same reference
        // does nothing.
        removeInstanceUuid(mor.getMor().getVal());
        EndpointServer persisted = vmService.findVm(discoverySource, instanceUuid);
        if (persisted != null) {
            vmService.delete(persisted);
            refreshEvent.getDeleted().add(persisted.getId());
        }
    }

    /**
     * Builds an unsaved endpoint from the properties of one VM; its status always starts as
     * UNKNOWN.
     */
    private EndpointServer toEndpointServer(String refValue, Map<String, Object> props) {
        EndpointServer vm = new EndpointServer();
        vm.setDiscoverySource(discoverySource);
        vm.setType(MachineType.VM);
        vm.setStatus(EndpointServerStatus.UNKNOWN);
        vm.setRefValue(refValue);
        vm.setInstanceUuid((String) props.get("config.instanceUuid"));
        vm.setName(virtualMachineUtil.decodeVmName((String) props.get("name")));
        String hostName = (String) props.get("guest.hostName");
        vm.setHostName(hostName);
        // The DNS name is taken from the guest host name.
        vm.setDnsName(hostName);
        String guestFullName = (String) props.get("config.guestFullName");
        vm.setGuestOSFullName(guestFullName);
        // guestOS and the three normalized fields all come from the same full-name string.
        vm.setGuestOS(guestFullName);
        vm.setOsFamily(vsphereOsPropertiesNormalizer.normalizeFamily(guestFullName));
        vm.setOsName(vsphereOsPropertiesNormalizer.normalizeName(guestFullName));
        vm.setOsArchitecture(vsphereOsPropertiesNormalizer.normalizeArchitecture(guestFullName));
        ArrayOfGuestNicInfo nics = (ArrayOfGuestNicInfo) props.get("guest.net");
        vm.setIps(ipv4Addresses(nics));
        vm.setPowerState(powerState((VirtualMachinePowerState) props.get("runtime.powerState")));
        vm.setToolsRunningStatus(toolsRunningStatus((String) props.get("guest.toolsRunningStatus")));
        vm.setToolsStatus(toolsStatus((String) props.get("guest.toolsVersionStatus2"), vm.getToolsRunningStatus()));
        vm.setToolsVersion((String) props.get("guest.toolsVersion"));
        vm.setVmxPath((String) props.get("summary.config.vmPathName"));
        ManagedObjectReference host = (ManagedObjectReference) props.get("runtime.host");
        // The ESX host name comes from the host's entry in the same map; it is null until the host
        // has been read, and valuesUpdated stores the VM again once the host is reported.
        Map<String, Object> hostProps = host == null ? null : machineProperties.get(new ManagedObjectReferenceWrapper(host));
        String esxHostName = hostProps == null ? null : (String) hostProps.get("name");
        vm.setEsxHostName(esxHostName);
        vm.setHostLabel(esxHostName);
        vm.setHostVersion(getHostVersion());
        // The timestamp is set on every build but is not compared in update, so it never causes a
        // change on its own.
        vm.setToolsOverviewLastUpdated(System.currentTimeMillis());
        return vm;
    }

    /** Copies what vCenter reports onto the stored endpoint; true when something changed. */
    private boolean update(EndpointServer persisted, EndpointServer vm) {
        // The fields left out of this comparison are derived in toEndpointServer from fields that
        // are compared, such as the DNS name from the host name. They are copied along when any
        // compared field differs.
        boolean changed = !Objects.equal(persisted.getName(), vm.getName())
                || !Objects.equal(persisted.getHostName(), vm.getHostName())
                || !Objects.equal(persisted.getGuestOSFullName(), vm.getGuestOSFullName())
                || !Objects.equal(persisted.getIps(), vm.getIps())
                || !Objects.equal(persisted.getPowerState(), vm.getPowerState())
                || !Objects.equal(persisted.getToolsStatus(), vm.getToolsStatus())
                || !Objects.equal(persisted.getToolsRunningStatus(), vm.getToolsRunningStatus())
                || !Objects.equal(persisted.getToolsVersion(), vm.getToolsVersion())
                || !Objects.equal(persisted.getVmxPath(), vm.getVmxPath())
                || !Objects.equal(persisted.getRefValue(), vm.getRefValue())
                || !Objects.equal(persisted.getEsxHostName(), vm.getEsxHostName())
                || !Objects.equal(persisted.getHostVersion(), vm.getHostVersion());
        // On a change every field is copied over, including the derived ones and the timestamp;
        // with no change the stored endpoint is left as it was.
        if (changed) {
            persisted.setName(vm.getName());
            persisted.setHostName(vm.getHostName());
            persisted.setDnsName(vm.getDnsName());
            persisted.setGuestOSFullName(vm.getGuestOSFullName());
            persisted.setGuestOS(vm.getGuestOS());
            persisted.setOsFamily(vm.getOsFamily());
            persisted.setOsName(vm.getOsName());
            persisted.setOsArchitecture(vm.getOsArchitecture());
            persisted.setIps(vm.getIps());
            persisted.setPowerState(vm.getPowerState());
            persisted.setToolsStatus(vm.getToolsStatus());
            persisted.setToolsRunningStatus(vm.getToolsRunningStatus());
            persisted.setToolsVersion(vm.getToolsVersion());
            persisted.setToolsOverviewLastUpdated(vm.getToolsOverviewLastUpdated());
            persisted.setVmxPath(vm.getVmxPath());
            persisted.setRefValue(vm.getRefValue());
            persisted.setEsxHostName(vm.getEsxHostName());
            persisted.setHostLabel(vm.getHostLabel());
            persisted.setHostVersion(vm.getHostVersion());
        }
        return changed;
    }

    private static List<String> ipv4Addresses(ArrayOfGuestNicInfo nics) {
        List<String> ips = new ArrayList<>();
        if (nics != null && nics.getGuestNicInfo() != null) {
            for (GuestNicInfo nic : nics.getGuestNicInfo()) {
                for (String ip : nic.getIpAddress() == null ? new String[0] : nic.getIpAddress()) {
                    if (InetAddressValidator.getInstance().isValidInet4Address(ip)) {
                        ips.add(ip);
                    }
                }
            }
        }
        return ips;
    }

    private static EndpointServerPowerState powerState(VirtualMachinePowerState state) {
        // A missing power state and any state not mapped below give UNKNOWN.
        if (state == null) {
            return EndpointServerPowerState.UNKNOWN;
        }
        switch (state) {
            case poweredOn:
                return EndpointServerPowerState.ON;
            case poweredOff:
                return EndpointServerPowerState.OFF;
            case suspended:
                return EndpointServerPowerState.SUSPENDED;
            default:
                return EndpointServerPowerState.UNKNOWN;
        }
    }

    /**
     * Any other value, null included, gives NOT_RUNNING.
     */
    private static VmToolsRunningStatus toolsRunningStatus(String status) {
        if ("guestToolsRunning".equals(status)) {
            return VmToolsRunningStatus.RUNNING;
        }
        return "guestToolsExecutingScripts".equals(status) ? VmToolsRunningStatus.EXECUTING_SCRIPTS : VmToolsRunningStatus.NOT_RUNNING;
    }

    /**
     * The checks run in this order: not installed, then not running, then old or OK.
     * "guestToolsNeedUpgrade" with RUNNING gives TOOLS_OLD, and with NOT_RUNNING gives
     * TOOLS_NOT_RUNNING. A version status not in the list gives TOOLS_OK while running.
     */
    private static VmToolsStatus toolsStatus(String versionStatus, VmToolsRunningStatus running) {
        if (versionStatus == null || "guestToolsNotInstalled".equals(versionStatus)) {
            return VmToolsStatus.TOOLS_NOT_INSTALLED;
        }
        if (running != VmToolsRunningStatus.RUNNING) {
            return VmToolsStatus.TOOLS_NOT_RUNNING;
        }
        boolean old = "guestToolsNeedUpgrade".equals(versionStatus) || "guestToolsSupportedOld".equals(versionStatus)
                || "guestToolsTooOld".equals(versionStatus);
        return old ? VmToolsStatus.TOOLS_OLD : VmToolsStatus.TOOLS_OK;
    }

    @Override
    public long getSleepTimeForSuccess() {
        // Each pass already waits in vCenter's long poll, so the next one follows right away.
        return TimeUnit.SECONDS.toMillis(1);
    }

    /**
     * After a failed pass the wait is 60000 ms.
     */
    @Override
    public long getSleepTimeForError() {
        return TimeUnit.MINUTES.toMillis(1);
    }
}
