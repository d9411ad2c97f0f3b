/*
 * Declares lookup of a single Credentials record by its numeric id.
 */
package com.branovia.management.credentials.services;

import com.branovia.model.Credentials;

public interface CredentialsReaderService {
    Credentials readById(long id);
}
