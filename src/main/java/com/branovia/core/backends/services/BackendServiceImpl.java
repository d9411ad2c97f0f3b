/*
 * Manages Backend entities, each linking a plugin and an endpoint server and holding arguments
 * passed through the secure string service before storage. Create and update share one validation
 * path. It requires a non-empty name, an existing plugin (checked by reading its name), an
 * existing endpoint server (checked by an ID query), and arguments that pass the plugin's
 * environment definition. Plugin and server are attached as entity references, not loaded. Both
 * writes are flushed inside the method, so any integrity violation becomes an
 * IllegalArgumentException reported as a name duplication.
 */
package com.branovia.core.backends.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.backends.entities.Backend;
import com.branovia.core.backends.entities.BackendPlugin;
import com.branovia.core.backends.repositories.BackendRepository;
import com.branovia.core.backends.utils.BackendArgumentsValidator;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.EndpointServer;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;

import java.util.List;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class BackendServiceImpl implements BackendService {

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	@PersistenceContext
	private EntityManager entityManager;

	@Autowired
	private BackendRepository repository;

	@Autowired
	private BackendPluginService pluginService;

	@Autowired
	private AuthorizationService authorizationService;

	@Autowired
	private BackendArgumentsValidator argumentsValidator;

	@Autowired
	private QueryEngineService queryEngineService;

	@Autowired
	private EndpointServerService endpointServerService;
	
	@Autowired
	private SecureStringService secureStringService;

	@Override
	@PermitAll
	@Transactional
	public Backend create(String name, Long pluginId, Long endpointServerId, String arguments) {
		// Validation runs before any write, so an unknown plugin or server, or arguments that fail
		// the definition, throw before the entity is built.
		validateBackendProperties(name, pluginId, endpointServerId, arguments);

		if (logger.isDebugEnabled()) {
			logger.debug("Creating backend '{}'...", name);
		}

		try {
			// saveAndFlush forces the insert now so a DataIntegrityViolationException is raised
			// inside this try block instead of at commit.
			Backend backend = repository.saveAndFlush(new Backend()
					.setName(name)
					.setCreatedBy(authorizationService.readLoggedInUser())
					.setPlugin(entityManager.getReference(BackendPlugin.class, pluginId))
					.setEndpointServer(entityManager.getReference(EndpointServer.class, endpointServerId))
					.setArguments(secureStringService.secure(arguments)));

			logger.info("Backend '{}' was created", name);

			return backend;

		} catch (DataIntegrityViolationException ex) {
			// Every integrity violation on insert is reported as a name duplication, whatever
			// constraint actually failed.
			logger.error("Failed to create backend '{}' due to name duplication", name, ex);
			throw new IllegalArgumentException("Backend name duplication: " + name, ex);
		}
	}

	@Override
	@PermitAll
	@Transactional
	public void update(Long backendId, String name, Long pluginId, Long endpointServerId, String arguments) {
		Validate.notNull(backendId, "Backend ID is null");
		validateBackendProperties(name, pluginId, endpointServerId, arguments);

		// The loaded entity is managed, so the setters below change persistent state directly and
		// no save call is needed.
		Backend backend = repository.findById(backendId).orElse(null);
		Validate.notNull(backend, "Unknown backend ID: " + backendId);

		try {
			backend.setName(name)
					.setPlugin(entityManager.getReference(BackendPlugin.class, pluginId))
					.setEndpointServer(entityManager.getReference(EndpointServer.class, endpointServerId))
					.setArguments(secureStringService.secure(arguments));

			// The explicit flush makes a constraint violation surface inside the try, where it is
			// translated, rather than at transaction commit.
			repository.flush();

			logger.info("Backend ID-'{}' was updated", backendId);

		} catch (DataIntegrityViolationException ex) {
			throw new IllegalArgumentException("Backend name duplication: " + name, ex);
		}
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public SearchResult<Backend> search(JsonQuery query) {
		Validate.notNull(query, "Query is null");
		if (logger.isDebugEnabled()) {
			logger.debug("read backends by " + query);
		}

		SearchResult<Backend> result = queryEngineService.executeQuery(Backend.class, query);

		if (logger.isDebugEnabled()) {
			logger.debug("backends found: " + result.getTotalResults());
		}
		return result;

	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public Backend readById(Long backendId) {
		Validate.notNull(backendId, "Backend ID is null");
		// Returns null for an unknown ID rather than throwing.
		return repository.findById(backendId).orElse(null);
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public List<Backend> readByIds(Long... backendIds) {
		// IDs with no matching backend are simply absent from the returned list.
		Validate.notEmpty(backendIds, "Backend IDs array is null or empty");
		Validate.noNullElements(backendIds, "Backend IDs array contains null elements");

		return repository.findByIdIn(backendIds);
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public Backend readByName(String backendName) {
		Validate.notEmpty(backendName, "Backend name is null or empty");
		return repository.findByName(backendName);
	}

	@Override
	@PermitAll
	@Transactional
	public void delete(Long backendId) {
		Validate.notNull(backendId, "Backend ID is null");

		try {
			// Deleting an unknown ID is a no-op. When the repository throws
			// EmptyResultDataAccessException it is swallowed, and the info log is skipped.
			repository.deleteById(backendId);

			logger.info("Backend ID-'{}' was deleted", backendId);

		} catch (EmptyResultDataAccessException e) {
			// do nothing
		}
	}

	private void validateBackendProperties(String name, Long pluginId, Long endpointServerId, String arguments) {
		Validate.notEmpty(name, "Backend name is null or empty");

		validatePlugin(pluginId);
		validateEndpointServer(endpointServerId);
		// Arguments are checked last because their definition is read through the same plugin ID
		// that validatePlugin has just confirmed.
		validateArguments(pluginId, arguments);
	}

	private void validatePlugin(Long pluginId) {
		Validate.notNull(pluginId, "Plugin ID is null");
		// A null name from the single-column query means no plugin has this ID.
		Validate.notNull(pluginService.readNameById(pluginId), "Unknown plugin ID: " + pluginId);
	}

	private void validateEndpointServer(Long endpointServerId) {
		Validate.notNull(endpointServerId, "EndpointServer ID is null");

		// Builds a filter such as {"id":42} for ID 42; the server counts as existing if the query
		// returns at least one ID.
		List<Long> ids = endpointServerService.readIds(
				new JsonQuery(new Filter("{\"id\":" + endpointServerId + "}")));

		Validate.notEmpty(ids, "Unknown EndpointServer ID: " + endpointServerId);
	}

	private void validateArguments(Long pluginId, String arguments) {
		// definition is null when the plugin was stored without an environment descriptor;
		// argumentsValidator receives it as is.
		String definition = pluginService.readArgumentsDefinitionById(pluginId);

		argumentsValidator.validate(definition, arguments);
	}
}
