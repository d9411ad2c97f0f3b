/*
 * Defines a contract for reading and saving a user's column settings for a client table.
 */
package com.branovia.core.tableconfiguration.services;

import com.branovia.model.ColumnConfiguration;
import com.branovia.model.TableConfiguration;
import com.branovia.model.shared.ClientTable;

public interface TableConfigurationService {

    TableConfiguration readForCurrentUser(final ClientTable clientTable);

    /**
     * Takes an explicit user id and zero or more column settings as varargs.
     */
    TableConfiguration createOrUpdateForCurrentUser(final ClientTable clientTable, final int userId, final ColumnConfiguration... columnConfiguration);
}
