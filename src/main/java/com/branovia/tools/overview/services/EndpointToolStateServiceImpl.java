/*
 * Keeps one stored state record per endpoint and tool: it reads a record by endpoint and tool id,
 * builds and saves a new one from raw data, copies changed raw fields onto an existing one, and
 * runs personalized queries over them. create and update pick installation version and status the
 * same way: the raw value is used, and the native value is the fallback. Both leave those fields,
 * along with severity and tool type, empty when the tool state is NO_DATA. update loads a managed
 * entity and never calls save, so its changes are written when its transaction commits.
 */
package com.branovia.tools.overview.services;

import com.google.common.base.Strings;
import com.branovia.core.authorization.utils.ServerAndToolPersonalizationUtil;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.os.OsName;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.tools.overview.entities.EndpointToolState;
import com.branovia.tools.overview.entities.EndpointToolStateRawData;
import com.branovia.tools.overview.entities.ToolState;
import com.branovia.tools.overview.repositories.EndpointToolStateRepository;

import java.util.Objects;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class EndpointToolStateServiceImpl implements EndpointToolStateService {

    /**
     * Used only by update, to log each changed field at debug level.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Used only by search, to rewrite the caller's query before it runs.
     */
    @Autowired
    private ServerAndToolPersonalizationUtil personalizationUtil;

    @Autowired
    private QueryEngineService queryService;

    @Autowired
    private EndpointToolStateRepository repository;

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public EndpointToolState readByEndpointIdAndToolId(final long endpointId, final long toolId) {
        // Returns whatever the repository yields; no not-found check is made here.
        return this.repository.findByEndpointIdAndToolId(endpointId, toolId);
    }

    /**
     * MANDATORY makes Spring throw if no transaction is already active, so callers must open one
     * before calling create.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    @PermitAll
    public EndpointToolState create(final EndpointToolStateRawData rawData, final ToolState toolState) {
        final EndpointToolState endpointToolState = new EndpointToolState();

        // OsName.valueOf needs the raw OS string to be an exact constant name. An unknown name
        // throws IllegalArgumentException and null throws NullPointerException, so the record is
        // not saved.
        endpointToolState.setEndpointId(rawData.getEndpointId())
                .setEndpointName(rawData.getEndpointName())
                .setEndpointIps(rawData.getEndpointIps())
                .setEndpointOs(OsName.valueOf(rawData.getEndpointOs()))
                .setEndpointDiscoveryId(rawData.getEndpointDiscoveryId())
                .setEndpointPower(rawData.getEndpointPower())
                .setEndpointStatus(rawData.getEndpointStatus())
                .setConnectorStatus(rawData.getConnectorStatus())
                .setConnectorState(rawData.getConnectorState())
                .setToolId(rawData.getToolId())
                .setToolName(rawData.getToolName())
                .setToolState(toolState);

        // For NO_DATA these four fields are never set and keep the entity's defaults. Otherwise an
        // empty or null installation version falls back to the native one, e.g. "" with native
        // "7.2" gives "7.2". A null installation status falls back to the native status.
        if (toolState != ToolState.NO_DATA) {
            endpointToolState.setExceptionSeverity(rawData.getExceptionSeverity())
                    .setInstallationVersion(
                            !Strings.isNullOrEmpty(rawData.getInstallationVersion()) ? rawData.getInstallationVersion() : rawData.getNativeInstallationVersion())
                    .setInstallationStatus(rawData.getInstallationStatus() != null ?
                            rawData.getInstallationStatus() :
                            rawData.getNativeInstallationStatus())
                    .setToolType(rawData.getToolType());
        }

        // The instance returned by save is the persisted one, so callers should use the return
        // value.
        return this.repository.save(endpointToolState);
    }

    @Override
    @Transactional
    @PermitAll
    public void update(final long id, final EndpointToolStateRawData rawData, final ToolState toolState) {
        // An unknown id throws EntityNotFoundException, which is a RuntimeException, so no field
        // is touched.
        EndpointToolState persisted = this.repository.findById(id).orElse(null);
        if (persisted == null) {
            throw new EntityNotFoundException("Unknown endpoint tool state ID: " + id);
        }

        // Each block uses Objects.equals, so two nulls count as equal. A field is only written,
        // and a debug line logged, when the raw value differs from the stored one.
        if (!Objects.equals(persisted.getEndpointName(), rawData.getEndpointName())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Endpoint name changed from {} to {}", id, persisted.getEndpointName(), rawData.getEndpointName());
            }
            persisted.setEndpointName(rawData.getEndpointName());
        }

        if (!Objects.equals(persisted.getEndpointIps(), rawData.getEndpointIps())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Endpoint ips changed from {} to {}", id, persisted.getEndpointIps(), rawData.getEndpointIps());
            }
            persisted.setEndpointIps(rawData.getEndpointIps());
        }

        // The stored enum is compared by its name because the raw OS is a string. A null stored OS
        // compares as null. When they differ, valueOf needs a valid constant name, as in create.
        if (!Objects.equals(persisted.getEndpointOs() == null ? null : persisted.getEndpointOs().name(), rawData.getEndpointOs())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Endpoint OS changed from {} to {}", id, persisted.getEndpointOs(), rawData.getEndpointOs());
            }
            persisted.setEndpointOs(OsName.valueOf(rawData.getEndpointOs()));
        }

        if (!Objects.equals(persisted.getEndpointDiscoveryId(), rawData.getEndpointDiscoveryId())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Endpoint discovery changed from {} to {}", id, persisted.getEndpointDiscoveryId(),
                        rawData.getEndpointDiscoveryId());
            }
            persisted.setEndpointDiscoveryId(rawData.getEndpointDiscoveryId());
        }

        if (!Objects.equals(persisted.getEndpointPower(), rawData.getEndpointPower())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Endpoint power changed from {} to {}", id, persisted.getEndpointPower(), rawData.getEndpointPower());
            }
            persisted.setEndpointPower(rawData.getEndpointPower());
        }

        if (!Objects.equals(persisted.getEndpointStatus(), rawData.getEndpointStatus())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Endpoint status changed from {} to {}", id, persisted.getEndpointStatus(), rawData.getEndpointStatus());
            }
            persisted.setEndpointStatus(rawData.getEndpointStatus());
        }

        if (!Objects.equals(persisted.getConnectorStatus(), rawData.getConnectorStatus())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Connector status changed from {} to {}", id, persisted.getConnectorStatus(), rawData.getConnectorStatus());
            }
            persisted.setConnectorStatus(rawData.getConnectorStatus());
        }

        if (!Objects.equals(persisted.getConnectorState(), rawData.getConnectorState())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Connector state changed from {} to {}", id, persisted.getConnectorState(), rawData.getConnectorState());
            }
            persisted.setConnectorState(rawData.getConnectorState());
        }

        if (!Objects.equals(persisted.getToolName(), rawData.getToolName())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Tool name changed from {} to {}", id, persisted.getToolName(), rawData.getToolName());
            }
            persisted.setToolName(rawData.getToolName());
        }

        if (!Objects.equals(persisted.getExceptionSeverity(), rawData.getExceptionSeverity())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Exception severity changed from {} to {}", id, persisted.getExceptionSeverity(),
                        rawData.getExceptionSeverity());
            }
            // Exception severity is relevant only if the installed tool state is not NO_DATA
            persisted.setExceptionSeverity(toolState == ToolState.NO_DATA ? null : rawData.getExceptionSeverity());
        }

        // This is the same fallback as in create, so a change is detected against the value create
        // would have stored.
        String newInstallationVersion =
                !Strings.isNullOrEmpty(rawData.getInstallationVersion()) ? rawData.getInstallationVersion() : rawData.getNativeInstallationVersion();
        if (!Objects.equals(persisted.getInstallationVersion(), newInstallationVersion)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Installation version changed from {} to {}", id, persisted.getInstallationVersion(),
                        newInstallationVersion);
            }
            // Installation version is relevant only if the installed tool state is not NO_DATA
            persisted.setInstallationVersion(toolState == ToolState.NO_DATA ? null : newInstallationVersion);
        }

        // A null raw status falls back to the native status before comparing, so only the
        // effective value is compared.
        EndpointVagentStatus newInstallationStatus =
                rawData.getInstallationStatus() != null ? rawData.getInstallationStatus() : rawData.getNativeInstallationStatus();
        if (!Objects.equals(persisted.getInstallationStatus(), newInstallationStatus)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Installation status changed from {} to {}", id, persisted.getInstallationStatus(),
                        newInstallationStatus);
            }
            // Installation status is relevant only if the installed tool state is not NO_DATA
            persisted.setInstallationStatus(toolState == ToolState.NO_DATA ? null : newInstallationStatus);
        }

        // This block must follow the severity, version and status blocks. When the state switches
        // to NO_DATA, it clears them even if their raw values matched. The clearing only happens
        // on a change of tool state, not when the state was already NO_DATA.
        if (!Objects.equals(persisted.getToolState(), toolState)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Endpoint tool state changed from {} to {}", id, persisted.getToolState(), toolState);
            }
            persisted.setToolState(toolState);

            // If the installed tool state is NO_DATA then reset several attributes
            if (toolState == ToolState.NO_DATA) {
                persisted.setExceptionSeverity(null);
                persisted.setInstallationStatus(null);
                persisted.setInstallationVersion(null);
                persisted.setToolType(null);
            }
        }

        // This runs after the reset above, so it compares against a type that may just have been
        // nulled. With NO_DATA and a non-null raw type, the two still differ, so it logs and
        // writes null again. For any other state, the raw type is copied.
        if (!Objects.equals(persisted.getToolType(), rawData.getToolType())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint-Tool-State id = {}: Tool type changed from {} to {}", id, persisted.getToolType(), rawData.getToolType());
            }
            persisted.setToolType(toolState == ToolState.NO_DATA ? null : rawData.getToolType());
        }

    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public SearchResult<EndpointToolState> search(final JsonQuery query) {
        // A null query fails fast with IllegalArgumentException, before personalization.
        Validate.notNull(query, "The query is null");

        // Only the personalized query is executed, never the caller's original one.
        final JsonQuery personalizedQuery = this.personalizationUtil.personalize(query);
        return this.queryService.executeQuery(EndpointToolState.class, personalizedQuery, false);
    }

}
