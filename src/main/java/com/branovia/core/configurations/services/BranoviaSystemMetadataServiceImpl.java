/*
 * Picks a source for the initial system secret using the security.initialSecretSource property.
 * "aws" returns the EC2 instance id from instance metadata, and "config" returns the
 * security.initialSecret property. Both public methods resolve the source again on every call
 * through getInitialSecretSource. When the source property is unset, both return null. An
 * unrecognised source name throws IllegalArgumentException.
 */
package com.branovia.core.configurations.services;

import com.amazonaws.util.EC2MetadataUtils;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class BranoviaSystemMetadataServiceImpl implements BranoviaSystemMetadataService {

    /**
     * The #{null} default leaves this null when the property is absent. Only the "config" source
     * reads it.
     */
    @Value("${security.initialSecret:#{null}}")
    private String initialSecret = null;

    @Value("${security.initialSecretSource:#{null}}")
    private String initialSecretSourceName = null;

    @Transactional(propagation = Propagation.SUPPORTS)
    @PermitAll
    public String getInitialSecretSourceDescription() {
        Source initialSecretSource = getInitialSecretSource();
        return initialSecretSource == null ? null : initialSecretSource.description;
    }

    @Transactional(propagation = Propagation.SUPPORTS)
    @PermitAll
    public String getInitialSystemSecret() {
        Source initialSecretSource = getInitialSecretSource();
        return initialSecretSource == null ? null : initialSecretSource.getInitialSecret();
    }

    /**
     * Returns null only when no source name is configured. Any configured name must match a key in
     * getSources, so for example "AWS" fails because the lookup is case-sensitive.
     */
    private Source getInitialSecretSource() {
        if (initialSecretSourceName == null) {
            return null;
        }
        // The map is built fresh on each call, and the anonymous sources read the instance field
        // at lookup time.
        Map<String, Source> sources = getSources();
        if (!sources.containsKey(initialSecretSourceName)) {
            throw new IllegalArgumentException("No such initial secret source: \"" + initialSecretSourceName + "\"");
        }
        return sources.get(initialSecretSourceName);
    }

    /**
     * Pairs a human-readable description, returned by getInitialSecretSourceDescription, with the
     * way the secret is obtained.
     */
    private abstract static class Source {
        String description;

        public Source(String description) {
            this.description = description;
        }

        abstract String getInitialSecret();
    }

    private Map<String, Source> getSources() {
        Map<String, Source> sources = new TreeMap<>();
        sources.put("aws", new Source("AWS instance ID of This Server") {
            @Override
            String getInitialSecret() {
                // Queries the instance metadata service each time the secret is requested.
                return EC2MetadataUtils.getInstanceId();
            }
        });
        sources.put("config", new Source("Initial Secret") {
            @Override
            String getInitialSecret() {
                return initialSecret;
            }
        });

        return sources;
    }

}
