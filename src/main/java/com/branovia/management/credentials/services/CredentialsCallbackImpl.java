/*
 * Implements the deletion hook with an onDelete that does nothing with the credentials.
 */
package com.branovia.management.credentials.services;

import com.branovia.model.Credentials;

public class CredentialsCallbackImpl implements CredentialsCallback {

    @Override
    public void onDelete(Credentials credentials) {

    }
}
