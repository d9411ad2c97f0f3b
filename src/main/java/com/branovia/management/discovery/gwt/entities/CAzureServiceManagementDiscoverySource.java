/*
 * Describes a discovery source of the ASM type: beyond the identifier and name passed to the
 * parent, it carries a subscription id, a certificate reference and a key store password. Each
 * setter returns the same instance, so calls can be chained, e.g.
 * setSubscriptionId(s).setKeyStore(c).
 */
package com.branovia.management.discovery.gwt.entities;

import com.branovia.model.shared.DiscoverySourceType;

public class CAzureServiceManagementDiscoverySource extends AbstractDiscoverySource {

  public CAzureServiceManagementDiscoverySource(){
    super();
  }

  public CAzureServiceManagementDiscoverySource(Long id, String name){

    super(id, name);
  }

  @Override
  public DiscoverySourceType getDiscoverySourceType() {
    // Fixed by the class, so every instance reports ASM whatever its fields hold.
    return DiscoverySourceType.ASM;
  }


 private String subscriptionId;
 /**
  * Refers to a certificate entity by id and name, not to key material itself.
  */
 private CAzureCertificate keyStore;
 private String keyStorePassword;

 public String getSubscriptionId() {
  return subscriptionId;
 }

 public CAzureServiceManagementDiscoverySource setSubscriptionId(String subscriptionId) {
  this.subscriptionId = subscriptionId;
  return this;
 }

 public CAzureCertificate getKeyStore() {
  return keyStore;
 }

 public CAzureServiceManagementDiscoverySource setKeyStore(CAzureCertificate keyStore) {
  this.keyStore = keyStore;
  return this;
 }

 public String getKeyStorePassword() {
  return keyStorePassword;
 }

 public CAzureServiceManagementDiscoverySource setKeyStorePassword(String keyStorePassword) {
  this.keyStorePassword = keyStorePassword;
  return this;
 }
}
