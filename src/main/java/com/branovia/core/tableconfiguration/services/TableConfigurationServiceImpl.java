/*
 * Reads and saves the logged-in user's configuration for one client table: page size plus
 * per-column settings. An update first locks the user's row, then reads it, and creates and
 * flushes a new configuration when none exists. It locks again and then sets the page size.
 * Incoming columns are matched to stored ones by key: a match is overwritten in place and a new
 * key is appended. Only a newly created configuration is saved explicitly. An existing one was
 * loaded in this transaction, so its changes are written on commit.
 */
package com.branovia.core.tableconfiguration.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.tableconfiguration.repositories.TableConfigurationRepository;
import com.branovia.model.AppUser;
import com.branovia.model.ColumnConfiguration;
import com.branovia.model.TableConfiguration;
import com.branovia.model.shared.ClientTable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class TableConfigurationServiceImpl implements TableConfigurationService {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private TableConfigurationRepository repository;
    @Autowired
    private AuthorizationService authorizationService;

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public TableConfiguration readForCurrentUser(ClientTable tableType) {
        // Returns null when the logged-in user has never saved a configuration for this table
        // type.
        return repository.findByUserAndClientTable(authorizationService.readLoggedInUser(), tableType);
    }

    @Override
    @Transactional
    @PermitAll
    public TableConfiguration createOrUpdateForCurrentUser(ClientTable tableType, int pageSize, ColumnConfiguration... columns) {
        AppUser loggedInUser = authorizationService.readLoggedInUser();
        if (logger.isDebugEnabled()) {
            logger.debug("create/update table configuration {}.{}", loggedInUser.getUsername(), tableType);
        }
        // Take the row lock before reading, so an existing configuration is read only after
        // concurrent updates for the same user and table have committed.
        repository.lock(loggedInUser, tableType);
        TableConfiguration persisted = repository.findByUserAndClientTable(loggedInUser, tableType);
        boolean created = false;
        if (persisted == null) {
            // The flush writes the new row at once, so the second lock below has a row to act on.
            persisted = repository.saveAndFlush(new TableConfiguration(loggedInUser, tableType));
            created = true;
            if (logger.isDebugEnabled()) {
                logger.debug("table configuration {}.{} is new", loggedInUser.getUsername(), tableType);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("table configuration {}.{} is already exist", loggedInUser.getUsername(), tableType);
            }
        }
        // For a configuration created just above, this is the first lock that matches a row; for
        // an existing one it repeats the earlier lock in the same transaction.
        repository.lock(loggedInUser,tableType);
        // Indexing stored columns by key lets each incoming column be matched without scanning the
        // collection.
        Map<String, ColumnConfiguration> persistedColumnsMap = columnsAsMap(persisted.getColumnConfigurations());

        persisted.setPageSize(pageSize);
        // Example: stored keys a and b, incoming a and c, gives a merged in place and c appended;
        // b stays unchanged, because stored columns are never removed here.
        for (ColumnConfiguration column : columns) {
            if (!persistedColumnsMap.containsKey(column.getKey())) {
                persisted.addColumnConfigurations(column);
            } else {
                mergeColumn(persistedColumnsMap.get(column.getKey()), column);
            }
        }

        if (created) {
            repository.saveAndFlush(persisted);
        }

        return persisted;
    }

    /**
     * Copies every setting except the key from the incoming column onto the stored one, including
     * nulls, so a missing filter in the request clears the stored filter.
     */
    private void mergeColumn(ColumnConfiguration persisted, ColumnConfiguration updated) {
        persisted.setPosition(updated.getPosition());
        persisted.setState(updated.getState());
        persisted.setWidth(updated.getWidth());

        persisted.setFilterString(updated.getFilterString());
        persisted.setFilterValues(updated.getFilterValues());
        persisted.setMultiValueMatcher(updated.getMultiValueMatcher());
        persisted.setSingleValueMatcher(updated.getSingleValueMatcher());
    }

    /**
     * If two columns share a key, the later one in iteration order wins; an empty collection gives
     * an empty map.
     */
    private Map<String, ColumnConfiguration> columnsAsMap(Collection<ColumnConfiguration> columns) {
        Map<String, ColumnConfiguration> result = new HashMap<>();
        for (ColumnConfiguration column : columns) {
            result.put(column.getKey(), column);
        }
        return result;
    }

}
