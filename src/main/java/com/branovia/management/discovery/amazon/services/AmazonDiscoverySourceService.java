/*
 * Declares the create, read and update operations for Amazon discovery sources, plus a credential
 * check. Secrets arrive as plain strings, while the entity holds a SecureString.
 */
package com.branovia.management.discovery.amazon.services;

import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;
import com.branovia.management.discovery.amazon.entities.TagsImportStrategy;

import java.util.List;

public interface AmazonDiscoverySourceService {
  /**
   * specificTags is a list, but the entity keeps the specific tags in a single string.
   */
  AmazonDiscoverySource create(String name, String accessKey, String secretKey, TagsImportStrategy tagsImportStrategy, List<String> specificTags);

  AmazonDiscoverySource readById(Long accountId);

  /**
   * This signature takes no name, so an update cannot rename the source.
   */
  AmazonDiscoverySource update(Long accountId, String accessKey, String secretKey, TagsImportStrategy tagsImportStrategy, List<String> specificTags);

  /**
   * Takes raw keys rather than a stored source, so credentials can be checked before any source
   * exists.
   */
  void testConnection(String accessKey, String secretKey);
}
