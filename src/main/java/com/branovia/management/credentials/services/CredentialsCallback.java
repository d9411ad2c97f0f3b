/*
 * Declares a hook that is notified when credentials are deleted.
 */
package com.branovia.management.credentials.services;

import com.branovia.model.Credentials;

public interface CredentialsCallback {
    void onDelete(Credentials credentials);
}
