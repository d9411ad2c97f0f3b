/*
 * Produces a version component for the licence key by reading Implementation-Version from the web
 * application's MANIFEST.MF through the ServletContext. It returns UNDEFINED when the value is
 * missing or unreadable. Otherwise it returns the version in digit-only form.
 */
package com.branovia.licence.management.collector;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *  Respond with build version visible at
 *  <p>
 *      <i>MANIFEST.MF</i>
 *  </p>
 */
@Slf4j
@Component
public class JetPatchVersionLicenceKeyInformation implements LicenceKeyInformationCollector {

    @Autowired
    private ServletContext servletContext;

    @Override
    public String endpointInformation() {
        String managerVersion = readManagerVersion();
        // Also covers the null that readManagerVersion returns on any failure.
        if (StringUtils.isBlank(managerVersion)) {
            log.warn("Acmesoft version was not resolved from 'MANIFEST.MF', returning 'UNDEFINED'");
            return "UNDEFINED";
        }
        return normalizeVersion(managerVersion);
    }

    private String readManagerVersion() {
        try {
            log.info("Start retrieving build version for LicenceKey");
            Manifest manifest = new Manifest(servletContext.getResourceAsStream("/META-INF/MANIFEST.MF"));
            Attributes attrs = manifest.getMainAttributes();
            String buildVersion = attrs.getValue("Implementation-Version");
            log.info("LicenceKey build version: {}", buildVersion);
            return buildVersion;
        } catch (Exception e) {
            log.error("Cannot read manifest file");
            return null;
        }
    }

    private String normalizeVersion(String version) {
        // Replaces each dot with 0 and prefixes a 0, so "1.2.3" becomes "010203".
        return "0" + version.replaceAll("\\.", "0");
    }
}
