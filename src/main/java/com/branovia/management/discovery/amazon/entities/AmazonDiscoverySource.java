/*
 * Persists an Amazon EC2 discovery source as a JPA entity extending DiscoverySource. It adds an
 * access key, an embedded SecureString secret and the tag import settings. Setters return this so
 * calls can be chained. getType and getObjectDescription override the base class to give the type
 * and a readable label.
 */
package com.branovia.management.discovery.amazon.entities;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.DiscoverySourceType;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

@Entity
@Table(name = "AMAZON_DISCOVERY_SOURCES")
@DiscriminatorValue("AMAZON_EC2")
public class AmazonDiscoverySource extends DiscoverySource {

  /**
   * The unique constraint lets an access key back only one source, so saving a second source with
   * the same key fails at the database.
   */
  @Column(name = "ACCESS_KEY", nullable = false, unique = true)
  private String accessKey;

  @Embedded
  private SecureString secretKey;

  /**
   * New sources start as NONE, and the column is non-null, so this must not be set to null before
   * saving.
   */
  @Column(name = "TAGS_IMPORT_STRATEGY", nullable = false)
  @Enumerated(EnumType.STRING)
  private TagsImportStrategy tagsImportStrategy = TagsImportStrategy.NONE;

  @Column(name = "SPECIFIC_IMPORTED_TAGS", nullable = true)
  private String specificImportedTags;

  /**
   * The no-argument constructor lets JPA create instances from loaded rows; callers use the name
   * constructor.
   */
  private AmazonDiscoverySource() {
  }

  public AmazonDiscoverySource(String name) {
    setName(name);
  }

  public String getAccessKey() {
    return accessKey;
  }

  public AmazonDiscoverySource setAccessKey(String accessKey) {
    this.accessKey = accessKey;
    return this;
  }

  public SecureString getSecretKey() {
    return secretKey;
  }

  public AmazonDiscoverySource setSecretKey(SecureString secretKey) {
    this.secretKey = secretKey;
    return this;
  }

  public TagsImportStrategy getTagsImportStrategy() {
    return tagsImportStrategy;
  }

  public AmazonDiscoverySource setTagsImportStrategy(TagsImportStrategy tagsImportStrategy) {
    this.tagsImportStrategy = tagsImportStrategy;
    return this;
  }

  public String getSpecificImportedTags() {
    return specificImportedTags;
  }

  public AmazonDiscoverySource setSpecificImportedTags(String specificImportedTags) {
    this.specificImportedTags = specificImportedTags;
    return this;
  }

  @Override
  public DiscoverySourceType getType() {
    return DiscoverySourceType.AMAZON_EC2;
  }

  @Override
  public String getObjectDescription() {
    // For example, name prod, key AK1 and ALL give "prod (AK1@AWS with all tags)", while NONE
    // gives "prod (AK1@AWS no tags)".
    String tags = "";

    if (tagsImportStrategy == TagsImportStrategy.NONE) {
      tags = "no";
    } else if (tagsImportStrategy == TagsImportStrategy.ALL) {
      tags = "with all";
    } else if (tagsImportStrategy == TagsImportStrategy.SPECIFIC) {
      tags = "with specific";
    }

    return String.format("%s (%s@%s %s tags)", getName(), accessKey, "AWS", tags);
  }
}
