/*
 * Keeps a live cache of vSphere inventory object properties by connecting to a vCenter server,
 * registering a property-collector filter over a container view, and long-polling that collector
 * for changes. initAndConnect resolves the host, builds a client through the supplied factory,
 * logs in, then calls getVirtualMachines, which creates the view and filter and runs a first poll
 * to fill the cache. Later calls to waitForUpdates resume from the stored update version. Each
 * batch is merged into machineProperties, and overriding classes learn of changes and removals
 * through the valuesUpdated and objectRemoved hooks. close raises a volatile flag so an in-flight
 * poll stops looping and its errors are only logged, then tears down the view, filter and
 * connection.
 */
package com.branovia.worker.drivers.vsphere;

import com.google.common.net.InetAddresses;
import com.branovia.vsphere.CantConnectException;
import com.branovia.vsphere.VSphereServer;
import com.branovia.worker.drivers.vsphere.client.InventoryNavigatorScheduled;
import com.branovia.worker.drivers.vsphere.client.VSphereClient;
import com.branovia.worker.drivers.vsphere.client.VimPortTypeScheduled;
import com.vmware.vim25.InvalidLocale;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MissingObject;
import com.vmware.vim25.MissingProperty;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSphereInfo implements Closeable {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Five minutes, so 300 seconds: the longest the server may hold one waitForUpdatesEx call open
     * before answering.
     */
    private static final int WAIT_FOR_UPDATES_TIME_OUT_SEC = (int) TimeUnit.MINUTES.toSeconds(5);
    /**
     * 300 + 20 = 320 seconds, i.e. 320000 ms; the socket read timeout outlasts the server-side
     * wait so a poll that returns empty at its limit is not cut off by the client first.
     */
    private static final long REQUEST_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(WAIT_FOR_UPDATES_TIME_OUT_SEC + 20);

    /**
     * Last UpdateSet received; its version is sent on the next waitForUpdatesEx so the server
     * reports only later changes. It is null before the first non-null result and after close, and
     * then no version is sent.
     */
    private UpdateSet updateSet;
    protected VSphereClient vs;
    private ManagedObjectReference propFilter;
    /**
     * Cache keyed by wrapped object reference, each value mapping property path to latest value;
     * an entry is created on an object's first update and dropped when the object leaves or goes
     * missing.
     */
    protected Map<ManagedObjectReferenceWrapper, Map<String, Object>> machineProperties =
                    new HashMap<ManagedObjectReferenceWrapper, Map<String, Object>>();
    private ManagedObjectReference containerView;
    private ManagedObjectReference propCollector;
    private WaitOptions waitOptions;
    private VSphereServer vSphereServer;
    /**
     * Volatile because close may run on another thread while waitForUpdates is blocked in a poll.
     */
    private volatile boolean closing;
    
    // maps managed object reference values to VM instance UUIDs
    private Map<String, String> refValueToInstanceUuid;

    /**
     * Creates the map lazily, so it returns null rather than failing when the reference value is
     * unknown or the map was cleared by close.
     */
    protected String getInstanceUuidBy(String refValue) {
        intiMapIfNull();
        return refValueToInstanceUuid.get(refValue);
    }

    /**
     * Returns the UUID previously stored for this reference value, or null if there was none.
     */
    protected String storeInstanceUuidByRefValue(String refValue, String instanceUuid) {
        intiMapIfNull();
        return refValueToInstanceUuid.put(refValue, instanceUuid);
    }

    /**
     * Requires the map to exist; initAndConnect and the two accessors above create it, and close
     * sets it to null.
     */
    protected void removeInstanceUuid(String refValue){
        refValueToInstanceUuid.remove(refValue);
    }
    
    private void intiMapIfNull() {
        if (refValueToInstanceUuid == null) refValueToInstanceUuid = new HashMap<>();
    }

    /**
     * Reuses a live connection by returning early, so on an already connected instance the passed
     * server and property map are ignored. The host name is resolved once here: a literal address
     * is used as is, while a name is replaced by its resolved address before the client is built.
     */
    protected void initAndConnect(VSphereServer vSphereServer,
                                  Map<String, String[]> objectPropertiesMap,
                                  Function<VSphereServer, VSphereClient> createFunc) {
        // Cleared first so an instance that was closed and reconnected processes poll results
        // again.
        this.closing = false;
        try {
            if (this.vs != null && this.vs.isConnected()) {
                return;
            }
            this.vSphereServer = vSphereServer;
            this.refValueToInstanceUuid = new HashMap<>();
            String ipAddress = vSphereServer.getHostName();
            if (!InetAddresses.isInetAddress(ipAddress)) {
                try {
                    ipAddress = InetAddress.getByName(ipAddress).getHostAddress();
                } catch (UnknownHostException e) {
                    throw new CantConnectException("Could not find vCenter server " + ipAddress);
                }
            }
            // The client gets the resolved address with the original port and credentials.
            VSphereServer vSphereForClient = VSphereServer.create(ipAddress, vSphereServer.getPort(),
                            vSphereServer.getUserName(),
                            vSphereServer.getPassword());
            vs = createFunc.apply(vSphereForClient);
            try {
                logger.info("Connecting to {}", vSphereForClient);
                vs.connect();
                // Applied after connect and before any long-poll, so every poll runs under the
                // 320-second read limit.
                vs.setSocketReadTimeout(REQUEST_TIMEOUT_MILLIS);
            } catch (InvalidLogin e1) {
                throw new CantConnectException("Failed to connect to vCenter, check your username and password");
            } catch (InvalidLocale e) {
                throw new IllegalStateException(
                                "Failed to log into vSphere due to invalid locale: " + e.getMessage());
            } catch (WebServiceException e) {
                throw new IllegalStateException(
                                "Failed to log into vSphere due to web service exception: " + e.getMessage());
            } catch (RuntimeException e) {
                throw new IllegalStateException("Failed to log into vSphere due to " + e.getClass().getSimpleName() + ": "
                                + e.getMessage());
            }
            waitOptions = new WaitOptions();
            waitOptions.setMaxWaitSeconds(WAIT_FOR_UPDATES_TIME_OUT_SEC);
            propCollector = vs.getServiceContent().getPropertyCollector();
            getVirtualMachines(objectPropertiesMap);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to connect to VCenter", ex);
        }
    }

    public String getHostVersion() {
        return retreiveHostVersion();
    }

    /**
     * Hook run after the object's cache entry is removed; exceptions it throws are logged and do
     * not stop processing of the rest of the batch.
     */
    protected void objectRemoved(ManagedObjectReferenceWrapper mor
                              ) {
        // Do nothing
    }

    /**
     * Hook run after the cache is updated; propsAdded holds values from add or assign changes and
     * propsRemoved the paths that were removed or reported missing.
     */
    protected void valuesUpdated(ManagedObjectReferenceWrapper mor, Map<String, Object> propsAdded,
                              Collection<String> propsRemoved) {
        // Do nothing
    }

    /**
     * Keys of propsToGet are managed object type names and values their property paths, giving one
     * PropertySpec per type. The recursive container view spans the whole inventory from the root
     * folder for those types.
     */
    protected void getVirtualMachines(Map<String, String[]> propsToGet) throws RemoteException {
        String[] objectTypes = propsToGet.keySet().toArray(new String[propsToGet.size()]);
        containerView = vs.getVimPort().createContainerView(vs.getServiceContent().getViewManager(),
                        vs.getServiceContent().getRootFolder(), objectTypes, true);
        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(containerView);
        // Skipping the view itself means only the objects reached through its "view" property are
        // reported.
        objectSpec.setSkip(true);
        TraversalSpec ts = new TraversalSpec();
        ts.setName("taverseEntities");
        ts.setPath("view");
        ts.setSkip(false);
        ts.setType("ContainerView");
        objectSpec.setSelectSet(ArrayUtils.toArray(ts));
        PropertyFilterSpec propFilterSpec = new PropertyFilterSpec();
        propFilterSpec.setObjectSet(ArrayUtils.toArray(objectSpec));
        for (Map.Entry<String, String[]> entry : propsToGet.entrySet()) {
            PropertySpec propSpec = new PropertySpec();
            propSpec.setType(entry.getKey());
            propSpec.setPathSet(entry.getValue());
            // ArrayUtils.add copies the array with the new spec appended and starts a new array
            // when propSet is still null.
            propFilterSpec.setPropSet(ArrayUtils.add(propFilterSpec.getPropSet(), propSpec));
        }
        // The third argument false asks for whole property values rather than partial updates; the
        // first poll then loads the initial state into the cache.
        propFilter = vs.getVimPort().createFilter(propCollector, propFilterSpec, false);
        waitForUpdates();
    }

    /**
     * Applies each polled batch: missing objects are dropped from the cache first, then each
     * object update is either a removal or a property merge.
     */
    private void updateResults(List<PropertyFilterUpdate[]> res) {
        if (!res.isEmpty()) {
            logger.debug("Processing {} filter updates", res.size());
        }
        for (PropertyFilterUpdate[] filterUpdates : res) {
            if (filterUpdates == null) {
                continue;
            }
            // Only one filter is registered on this collector, so each batch is expected to hold a
            // single filter update; the assertion runs only when assertions are enabled.
            assert filterUpdates.length == 1;
            PropertyFilterUpdate filterUpdate = filterUpdates[0];
            MissingObject[] missingSet = filterUpdate.getMissingSet();
            if (ArrayUtils.isNotEmpty(missingSet)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Processing {} missing entities", missingSet.length);
                }
                for (MissingObject mo : missingSet) {
                    ManagedObjectReferenceWrapper mor = new ManagedObjectReferenceWrapper(mo.getObj());
                    objectRemovedInternal(mor);
                }
            }
            if (ArrayUtils.isNotEmpty(filterUpdate.getObjectSet())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Handling {} property changes", filterUpdate.getObjectSet().length);
                }
                for (ObjectUpdate objectUpdate : filterUpdate.getObjectSet()) {
                    ManagedObjectReferenceWrapper mor = new ManagedObjectReferenceWrapper(objectUpdate.getObj());

                    logger.debug("Processing ObjectUpdate: {}", objectUpdate.getKind());

                    // A leave update means the object has left the filter's scope; enter and
                    // modify both go through updateStateToObject.
                    if (objectUpdate.getKind() == ObjectUpdateKind.leave) {
                        objectRemovedInternal(mor);
                        String value = mor.toString();
                        if (machineProperties.containsKey(mor)) {
                            Map<String, Object> props = machineProperties.get(mor);
                            if (props != null && props.containsKey("config.instanceUuid")) {
                                Object instanceUuid = props.get("config.instanceUuid");
                                if (instanceUuid != null) {
                                    value = instanceUuid.toString();
                                }
                            }
                        }
                        logger.info("Machine {} was removed by vsphere server.", value);
                    } else {
                        updateStateToObject(objectUpdate, mor);
                    }
                }
            }
        }
    }

    /**
     * Walks the inventory from the root folder and reads config.instanceUuid from each
     * VirtualMachine found; remote failures surface as an unchecked exception.
     */
    protected List<String> retrieveAllVmUuids() {
        try {
            List<String> uuids = new ArrayList<>();
            Folder rootFolder = vs.getVimService().getRootFolder();
            ManagedEntity[] managedEntities = new InventoryNavigatorScheduled(vs.getName(), rootFolder, vs.getScheduler())
                            .searchManagedEntities("VirtualMachine");
            for (ManagedEntity managedEntity : managedEntities) {
                uuids.add((String) managedEntity.getPropertyByPath("config.instanceUuid"));
            }
            return uuids;
        } catch (RemoteException ex) {
            throw new RuntimeException("Failed to retrieve all VMs", ex);
        }
    }

    private String retreiveHostVersion() {
        return vs.retrieveHostVersion();
    }

    /**
     * The cache entry is dropped before the hook runs, and hook failures are logged so one bad
     * object does not abort the batch.
     */
    private void objectRemovedInternal(ManagedObjectReferenceWrapper mor) {
        machineProperties.remove(mor);
        try {
            objectRemoved(mor);
        } catch (RuntimeException e) {
            logger.error("Exception while updating removed values. ", e);
        }
    }

    /**
     * Merges one object's change set into its cache entry, creating the entry on first sight, then
     * reports what was added and removed to the hook.
     */
    private void updateStateToObject(ObjectUpdate objectUpdate, ManagedObjectReferenceWrapper mor) {
        Map<String, Object> propsMap;
        if (!machineProperties.containsKey(mor)) {
            propsMap = new HashMap<String, Object>();
            machineProperties.put(mor, propsMap);
        } else {
            propsMap = machineProperties.get(mor);
        }
        Map<String, Object> propsAdded = new HashMap<>();
        List<String> propsRemoved = new ArrayList<>();
        PropertyChange[] changedProps = objectUpdate.getChangeSet();

        if (logger.isDebugEnabled()) {
            logger.debug("Processing object properties update: {} changed, {} added, {} removed", changedProps.length, propsAdded.size(),
                            propsRemoved.size());  
        }

        for (PropertyChange p : changedProps) {
            logger.debug("Property: op {} {}", p.getOp(), p.getName());
            // For example an assign of runtime.powerState replaces the cached value and lists it
            // in propsAdded, while a remove or indirectRemove deletes the path and lists it in
            // propsRemoved.
            switch (p.getOp()) {
                case add:
                case assign:
                    Object value = p.getVal();
                    logger.debug("  Property: added: {}", value);
                    propsMap.put(p.getName(), value);
                    propsAdded.put(p.getName(), value);
                    break;
                case indirectRemove:
                case remove:
                    logger.debug("  Property: removed");
                    propsMap.remove(p.getName());
                    propsRemoved.add(p.getName());
                    break;
            }
        }

        // Properties the server could not read are treated like removed ones, both in the cache
        // and in what the hook is told.
        MissingProperty[] removedProps = objectUpdate.getMissingSet();
        if (removedProps != null) {
            for (MissingProperty removedProp : removedProps) {
                logger.debug("missing property: op {}", removedProp.getPath());
                propsMap.remove(removedProp.getPath());
                propsRemoved.add(removedProp.getPath());
            }
        }

        // Called only after the cache is updated, so the hook sees the merged state.
        try {
            logger.debug("Updating properties to backend");
            valuesUpdated(mor, propsAdded, propsRemoved);
        } catch (RuntimeException e) {
            logger.error("Exception while updating values. ", e);
        }
    }

    /**
     * A null reply, which happens when the wait ends with no changes, returns an empty list and
     * keeps the stored version. Otherwise, while a reply is marked truncated, the next call passes
     * that reply's version. For example, truncated v1 leads to a call with v1, then a complete v2
     * ends the loop, and v2 is stored for the next cycle.
     */
    private List<PropertyFilterUpdate[]> doWaitForUpdates(ManagedObjectReference propCollector) throws RemoteException {
        UpdateSet updateSet =
                        vs.getVimPort().waitForUpdatesEx(propCollector, this.updateSet == null ? null : this.updateSet.getVersion(), waitOptions);
        List<PropertyFilterUpdate[]> totalUpdates = new ArrayList<>();
        if (updateSet == null) {
            return totalUpdates;
        }
        PropertyFilterUpdate[] fs = updateSet.getFilterSet();
        if (fs != null) {
            totalUpdates.add(fs);
        }
        // The loop also ends when close begins or a follow-up call returns null, keeping the last
        // version received.
        while (isNullOrTruncated(updateSet)
                        && !closing) {
            UpdateSet moreUpdateSet =
                            vs.getVimPort().waitForUpdatesEx(propCollector, updateSet.getVersion(), waitOptions);
            if (moreUpdateSet == null) {
                break;
            }
            updateSet = moreUpdateSet;
            fs = updateSet.getFilterSet();
            if (fs != null) {
                totalUpdates.add(fs);
            }
        }
        this.updateSet = updateSet;
        return totalUpdates;
    }

    /**
     * A missing truncated flag counts as not truncated.
     */
    private static boolean isNullOrTruncated(UpdateSet updateSet) {
        Boolean truncated = updateSet.getTruncated();
        return truncated == null ? false : truncated;
    }

    /**
     * Runs one long-poll cycle and may block for up to the 300-second wait, so a caller must call
     * it repeatedly to keep the cache current. Results are discarded once closing is set, and
     * failures during closing are logged instead of thrown, since tearing down the connection can
     * break the pending call.
     */
    public void waitForUpdates() {
        try {
            ManagedObjectReference propertyCollector = vs.getServiceContent().getPropertyCollector();
            List<PropertyFilterUpdate[]> res;
            logger.debug("Starting monitoring long-poll request");
            res = doWaitForUpdates(propertyCollector);
            if (!closing) {
                updateResults(res);
            }
        } catch (RuntimeException | RemoteException e) {
            if (!closing) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    throw new RuntimeException(e);
                }
            }
            logger.info("{} encountered while closing vSphere long poll client, ignoring: ",
                            e.getClass().getName(), e.getMessage());
        }
    }

    public VSphereServer getServer() {
        return vSphereServer;
    }

    @Override
    public void close() {
        // Set before teardown so a concurrent poll treats the resulting errors as expected.
        closing = true;
        refValueToInstanceUuid = null;
        if (vs == null) {
            return;
        }
        VimPortTypeScheduled vimPort = vs.getVimPort();
        if (vimPort == null) {
            return;
        }
        // Clears the stored version so a later connection does not resume from this session's
        // state.
        updateSet = null;
        // Each teardown step has its own try so a failure in one still lets the following steps
        // run; fields are nulled only when their step succeeds.
        try {
            logger.info("Closing vSphere view");
            vimPort.destroyView(containerView);
            containerView = null;
        } catch (RuntimeException | RemoteException e) {
            logger.warn("Exception while closing vSphere view", e);
        }
        try {
            logger.info("Destroying vSphere filter");
            vimPort.destroyPropertyFilter(propFilter);
            propFilter = null;
        } catch (RuntimeException | RemoteException e) {
            logger.warn("Exception while destroying vSphere filter", e);
        }
        try {
            logger.info("Disconnecting from vSphere: {}", vs);
            vs.disconnect();
            vs = null;
        } catch (RuntimeException e) {
            logger.warn("Exception while disconnecting from vSphere", e);
        }
    }

    /**
     * Null before the first connect and after a successful close.
     */
    protected VSphereClient getClient() {
        return vs;
    }     

}
