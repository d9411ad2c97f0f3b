/*
 * Exposes an initial system secret and a description of its source.
 */
package com.branovia.core.configurations.services;

public interface BranoviaSystemMetadataService {
    String getInitialSystemSecret();

    String getInitialSecretSourceDescription();
}
