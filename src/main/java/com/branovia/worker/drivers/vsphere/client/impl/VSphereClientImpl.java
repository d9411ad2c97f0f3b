/*
 * Wraps one vSphere server connection. connect builds a ServiceInstance from the server's host,
 * port and credentials, wraps its port in a VimPortTypeScheduled, applies socket timeouts, caches
 * the service content and only then marks the client connected. The query methods read vimService,
 * vimPort or serviceContent, so they need a successful connect first. Each low-level command is
 * reported through count to the optional scheduler, which uses countAndWait when waitCall is set
 * and count otherwise.
 */
package com.branovia.worker.drivers.vsphere.client.impl;

import com.google.common.base.Strings;
import com.branovia.metrics.collected.LowLevelVcenterCommands;
import com.branovia.vsphere.VSphereServer;
import com.branovia.worker.drivers.vsphere.client.VSphereClient;
import com.branovia.worker.drivers.vsphere.client.VSphereScheduler;
import com.branovia.worker.drivers.vsphere.client.VimPortTypeScheduled;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class allows you to work with high-level API commands over vSphere.
 */
class VSphereClientImpl implements VSphereClient
{
	/**
	 * Read by count to choose between countAndWait and count; set by the four-argument constructor
	 * or by setWaitCall.
	 */
	private boolean waitCall = false;
	/**
	 * Stays null with the one-argument constructor, and count then records nothing.
	 */
	private VSphereScheduler scheduler = null;
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * These are 10 000 and 30 000 ms; both fit the int casts in the timeout setters.
	 */
	private static final long CONNECT_TIMEOUT_MSEC = TimeUnit.SECONDS.toMillis(10L);
	private static final long REQUEST_TIMEOUT_MSEC = TimeUnit.SECONDS.toMillis(30L);
	/**
	 * Passed as the first argument of every scheduler call, and may be null.
	 */
	private String name = null;
	
	private final VSphereServer server;
	/**
	 * serviceContent, vimService and vimPort stay null until connect has reached their
	 * assignments.
	 */
	private ServiceContent serviceContent;
	private ServiceInstance vimService;
	private VimPortTypeScheduled vimPort;
	
	private boolean isConnected = false;
	
	private UserSession userSession;

	// Given to this client's own connections (the guest file transfers take it from there), not set as the JVM's HTTPS
	// default, so other HTTPS connections of the server keep their certificate and host name checks
	private static final TrustManager TRUST_ALL = new TrustAllTrustManager();

	public VSphereClientImpl(VSphereServer server)
	{
		this.server = server;
	}
	
	public VSphereClientImpl(VSphereServer server, String name, VSphereScheduler vSphereScheduler, boolean wait)
	{
		waitCall = wait;
        this.server = server;
        this.name = name;
        scheduler = vSphereScheduler;
    }

	@Override
	public VSphereServer getServer() {
		return server;
	}
	
	@Override
	public String getName() {
        return name;
    }

    @Override
    public VSphereClient setName(String name) {
        this.name = name;
        return this;
    }

    @Override
	public String toString() {
		return server.toString();
	}

	/**
	 * Returns null, after a warning, when the host name is null or empty. The URL is the https
	 * scheme, the host, a colon and port only when a port is set, then the /sdk/vimService path;
	 * with no port the https default applies.
	 */
	protected URL getVSphereServiceUrl() throws MalformedURLException {
		URL result = null;
		if (!Strings.isNullOrEmpty(server.getHostName())) {
			StringBuilder builder = new StringBuilder();
			builder.append("https://");
			builder.append(server.getHostName());
			if (server.getPort() != null) {
				builder.append(":");
				builder.append(server.getPort());
			}
			builder.append("/sdk/vimService");
			result = new URL(builder.toString());
		} else {
			logger.warn("Can't construct vim service url, vSphere host name is empty");
		}
		return result;
	}

	@Override
	public boolean connect() throws RemoteException, MalformedURLException {
			// A missing host name ends the call with false; errors raised while connecting
			// propagate as exceptions instead.
			URL connectionUrl = getVSphereServiceUrl();
			if (connectionUrl == null) {
				logger.warn("Can't connect to vSphere, connection url is null");
				return false;
			}

			vimService = new ServiceInstance(
					connectionUrl,
					server.getUserName(),
					server.getPassword(),
					TRUST_ALL);
			// Records two retrieveProperties events and one login event once the ServiceInstance
			// exists.
			count(LowLevelVcenterCommands.retrieveProperties.name());
			count(LowLevelVcenterCommands.retrieveProperties.name());
			count(LowLevelVcenterCommands.login.name());
			
			logger.trace("Getting vimPort from vimService");
			vimPort = new VimPortTypeScheduled(vimService.getServerConnection().getVimService(), this);
			// The timeouts dereference vimPort, so they must follow its creation on the previous
			// line.
			setSocketConnectTimeout(CONNECT_TIMEOUT_MSEC);
			setSocketReadTimeout(REQUEST_TIMEOUT_MSEC);
			logger.trace("vimPort is got successfully");
			logger.trace("Getting context from vimPort");
			serviceContent = vimService.getServiceContent();
			// Set only after every earlier step succeeds; an exception before this leaves it false
			// even if vimService was already assigned.
			isConnected = true;
			return true;
	}
	
	@Override
	public void setSocketConnectTimeout(long timeoutMillis) {
	    // Throws NullPointerException before connect, as vimPort is still null.
	    vimPort.getWsc().setConnectTimeout((int) timeoutMillis);
	}
	
	@Override
	public void setSocketReadTimeout(long timeoutMillis) {
	    vimPort.getWsc().setReadTimeout((int) timeoutMillis);
	}

	@Override
	public void disconnect() {
		// Logout is skipped when the client is not connected, so repeated calls are harmless. The
		// flag is cleared in every case.
		if (isConnected) {
			logger.trace("Logging out from vSphere host '{}'", server.getHostName());
			vimService.getServerConnection().logout();
			count(LowLevelVcenterCommands.logout.name());
			logger.trace("Logged out successfully from vSphere host '{}'", server.getHostName());
		}
		isConnected = false;
	}

	@Override
	public String retrieveHostVersion() {
	    // Needs connect first, as serviceContent is null until then.
	    return serviceContent.getAbout().getVersion();
	}

	@Override
	public VirtualMachine findVmByUuid(String uuid, boolean instanceUuid) throws RemoteException  {
		// A null datacenter with vmSearch set to true searches virtual machines across the whole
		// inventory; instanceUuid chooses which UUID to match. A null result casts to null.
		return (VirtualMachine) vimService.getSearchIndex().findByUuid(null, uuid, true, instanceUuid);
	}
	
	/**
	 * Fetches just the named properties of the one object in a single retrieveProperties call
	 * through vimPort.
	 */
	@Override
	public Object[] getProperties(ManagedObjectReference moRef, String... properties) throws RemoteException  {
		PropertySpec pSpec = new PropertySpec();
		pSpec.setType(moRef.getType());
		pSpec.setPathSet(properties);
		
		ObjectSpec oSpec = new ObjectSpec();
		oSpec.setObj(moRef);
		
		PropertyFilterSpec pfSpec = new PropertyFilterSpec();
		pfSpec.setPropSet(ArrayUtils.toArray(pSpec));
		pfSpec.setObjectSet(ArrayUtils.toArray(oSpec));
		
		ObjectContent[] ocs = vimPort.retrieveProperties(serviceContent.getPropertyCollector(),
				ArrayUtils.toArray(pfSpec));

		// Results are placed by position in properties: asking for name and then a second property
		// puts the name's value in slot 0 and the other in slot 1. Any property the server does
		// not return stays null.
		Object[] ret = new Object[properties.length];
		if (ocs != null) {
			for (ObjectContent oc : ocs) {
				DynamicProperty[] dps = oc.getPropSet();
				if (dps != null) {
					for (DynamicProperty dp : dps) {
						// Every matching position is filled, so a property named twice gets its
						// value at both indexes.
						for (int p = 0;p < ret.length; ++p) {
							if (properties[p].equals(dp.getName())) {
								ret[p] = dp.getVal();
							}
						}
					}
				}
			}
		}

		return ret;
	}

	// Code to fix SSL certificate problem: a trust manager that does not validate certificate chains, nor, being an
	// X509ExtendedTrustManager (which does the host name check itself), the host name they name
	private static class TrustAllTrustManager extends X509ExtendedTrustManager {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType)
				throws CertificateException {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType, Socket socket)
				throws CertificateException {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType, Socket socket)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType, SSLEngine engine)
				throws CertificateException {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType, SSLEngine engine)
				throws CertificateException {
		}
	}

	@Override
	public VimPortTypeScheduled getVimPort() {
		return vimPort;
	}

	@Override
    public ServiceInstance getVimService() {
        return vimService;
    }

    @Override
	public ServiceContent getServiceContent() {
		return serviceContent;
	}

	@Override
	public VSphereScheduler getScheduler() {
	    return scheduler;
	}

	@Override
	public VSphereClient setWaitCall(boolean waitCall) {
		this.waitCall = waitCall;
		return this;
	}

	@Override
	public boolean isWaitCall() {
		return waitCall;
	}
	
	@Override
	public void count(String eventName) {
	    // Goes through the getters so that both the scheduler and the wait flag are read at the
	    // moment of the call.
	    VSphereScheduler scheduler = getScheduler();
	    if (scheduler != null) {
    	    if (isWaitCall()) {
    	        scheduler.countAndWait(getName(), eventName);
    	    } else {
    	        scheduler.count(getName(), eventName);
    	    }
	    }
	}
	
	@Override
	public boolean isConnected() {
	    return isConnected;
	}
}
