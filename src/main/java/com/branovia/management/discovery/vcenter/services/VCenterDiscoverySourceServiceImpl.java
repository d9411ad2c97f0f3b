/*
 * Handles vCenter discovery sources behind the MANAGE_DISCOVERY_SOURCE authority: paged search
 * through the query engine, password changes, connection tests and activation toggling. A password
 * change first proves the credentials by connecting to the vCenter. It then stores the secured
 * password, passes the source to the monitoring scheduler and writes an audit entry. Activation
 * calls look the source up by id and hand its name to the general discovery source service. An
 * unknown id fails with a localized IllegalArgumentException.
 */
package com.branovia.management.discovery.vcenter.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.discovery.vcenter.repositories.VCenterDiscoverySourceRepository;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.vsphere.VSphereServer;
import com.branovia.worker.drivers.vsphere.client.VSphereClient;
import com.branovia.worker.drivers.vsphere.client.VSphereClientFactory;
import com.vmware.vim25.InvalidLogin;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class VCenterDiscoverySourceServiceImpl implements VCenterDiscoverySourceService
{
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private QueryEngineService queryService;

	@Autowired
	private VCenterDiscoverySourceRepository repository;

	@Autowired
	private LogService logService;

	@Autowired
	private SecureStringService secureStringService;

	@Autowired
	private VSphereClientFactory clientFactory;

	@Autowired
	private MonitoringScheduler monitoringScheduler;

	@Autowired
	private DiscoverySourceService discoverySourceService;

	@Override
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	@Transactional(readOnly = true)
	public SearchResult<VCenterDiscoverySource> search(JsonQuery query)
	{
		// A null query is rejected with IllegalArgumentException before the query engine is
		// touched.
		Validate.notNull(query, "The query is null");
		return queryService.executeQuery(VCenterDiscoverySource.class, query);
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	@Transactional
	public void updatePassword(long id, String password) {
		VCenterDiscoverySource vCenterDiscoverySource = findByIdAndVerifyExistence(id);
		// Runs before anything changes, so a password that fails to connect leaves the stored one
		// as it was.
		testConnection(vCenterDiscoverySource.getHost(), vCenterDiscoverySource.getUserName(), password);
		// The entity stays managed within this transaction, so the secured value is written at
		// commit without an explicit save.
		vCenterDiscoverySource.setPassword(secureStringService.secure(password));

		// Passes the updated source to the monitoring scheduler so it replaces that source's
		// entry.
		monitoringScheduler.replace(vCenterDiscoverySource);

		logService.auditByLoggedInUser(Messages.message("ds.vcenter.updated.password", vCenterDiscoverySource.getName()));
	}

	/**
	 * updatePassword calls this directly on the same instance, so the proxy-applied security and
	 * transaction settings take effect only when the method is called through the bean.
	 */
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public void testConnection(String host, String userName, String password) {
		VSphereClient client = clientFactory.create(VSphereServer.create(host, null, userName, password));

		try {
			client.connect();
		} catch (RemoteException | MalformedURLException ex) {
			if (logger.isErrorEnabled()) {
				logger.error(String.format("Test connection to VCENTER ('%s@%s') failed", userName, host), ex);
			}

			// Bad credentials get a localized message. Other failures keep the original message
			// and cause.
			if (ex instanceof InvalidLogin) {
				throw new IllegalArgumentException(Messages.message("ds.all.err.bad.credentials"));
			} else {
				throw new IllegalArgumentException(ex.getMessage(), ex);
			}
		} finally {
			// Runs whether or not connect succeeded.
			client.disconnect();
		}
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	@Transactional
	public void activate(long id) {
		VCenterDiscoverySource discoverySource = findByIdAndVerifyExistence(id);
		discoverySourceService.activate(discoverySource.getName());
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	@Transactional
	public void deactive(long id) {
		VCenterDiscoverySource discoverySource = findByIdAndVerifyExistence(id);
		discoverySourceService.deactivate(discoverySource.getName());
	}

	/**
	 * Turns an empty lookup into the localized not-found error, so callers never receive null.
	 */
	private VCenterDiscoverySource findByIdAndVerifyExistence(Long id) {
		VCenterDiscoverySource result = repository.findById(id).orElse(null);
		if (result == null) {
			throw new IllegalArgumentException(Messages.message("ds.all.err.notFound"));
		}

		return result;
	}
}
