/*
 * Builds a version string from the web application's manifest and caches it after the first call.
 * getAppVersion reads META-INF/MANIFEST.MF through the ServletContext that Spring supplies via
 * setServletContext, so that setter must have run before the first call.
 */
package com.branovia.es.server.service;

import com.google.common.base.Strings;

import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/**
 * Get application version (value of attribute Implementation-Version from the manifest file).
 */
@Component
public class ManifestUtils implements ServletContextAware {

  private static final String APP_VERSION_LOCATION = "/META-INF/MANIFEST.MF";
  private static final Logger logger = LoggerFactory.getLogger(ManifestUtils.class);
  private String applicationVersion;
  private ServletContext servletContext;

  public String getAppVersion() {
    if (applicationVersion == null) {
      // The fallback is stored before reading, so a missing manifest, a read error or an empty
      // version all leave Development. Because the field is then non-null, the manifest is never
      // read again.
      applicationVersion = "Development";
      try (InputStream inputStream = getManifestInputStream()) {
        if (inputStream != null) {
          Manifest manifest = new Manifest(inputStream);
          Attributes atts = manifest.getMainAttributes();
          String version = atts.getValue("Implementation-Version");
          String forbiddenString = "-SNAPSHOT";
          // Example: 4.2.0-SNAPSHOT becomes 4.2.0.
          if (version != null && version.endsWith(forbiddenString)) {
            version = version.substring(0, version.length() - forbiddenString.length());
          }
          String build = atts.getValue("Implementation-Build");
          String buildVersion = version;
          // The build is appended only when both parts are non-empty, so 4.2.0 and 117 give
          // 4.2.0.117. A missing version with a build present still yields Development.
          if (!Strings.isNullOrEmpty(version) && !Strings.isNullOrEmpty(build)) {
            buildVersion = buildVersion + "." + build;
          }
          applicationVersion = Strings.isNullOrEmpty(buildVersion) ? applicationVersion : buildVersion;
        } else {
          logger.warn("Can't get application version. " + APP_VERSION_LOCATION + " not found.");
        }
      } catch (Exception e) {
        logger.error("An error occurred while reading application version", e);
      }
    }
    return applicationVersion;
  }

  public InputStream getManifestInputStream() {
    return servletContext.getResourceAsStream(APP_VERSION_LOCATION);
  }

  @Override
  public void setServletContext(ServletContext servletContext) {
    this.servletContext = servletContext;
  }
}
