/*
 * Binds a remote-access factory to one install method and leaves creation to subclasses through
 * getRemoteAccess, after checking that the requested method matches.
 */
package com.branovia.es.vlink;

import com.branovia.es.exceptions.ConnectorUnsupportedDeployMethodException;
import com.branovia.es.sm.ServerDriverData;

public abstract class GenericVlinkRemoteAccessFactory implements VlinkRemoteAccessFactory {

    private final InstallMethods installMethod;

    
    public GenericVlinkRemoteAccessFactory(InstallMethods installMethod) {
        this.installMethod = installMethod;
    }

    /**
     * Passes the factory's own method, so the check in get always passes.
     */
    @Override
    public VlinkRemoteAccess getDefaultForServer(ServerDriverData vm) {
        return get(vm, installMethod);
    }

    @Override
    public VlinkRemoteAccess fromConf(ServerDriverData vm) throws ConnectorUnsupportedDeployMethodException {
        // Returns null when no install method is configured. A configured method other than this
        // factory's causes ConnectorUnsupportedDeployMethodException.
        InstallMethods im = InstallMethods.fromConf();
        if (im == null) {
            return null;
        }

        return get(vm, im);
    }

    private VlinkRemoteAccess get(ServerDriverData vm, InstallMethods im) throws ConnectorUnsupportedDeployMethodException {
        if (!this.installMethod.equals(im)) {
            throw new ConnectorUnsupportedDeployMethodException(im.name());
        }

        return getRemoteAccess(vm);
    }

    protected abstract VlinkRemoteAccess getRemoteAccess(ServerDriverData vm);
}
