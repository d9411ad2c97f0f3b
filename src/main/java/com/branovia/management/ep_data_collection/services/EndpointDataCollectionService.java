/*
 * Contract for merging endpoint files, reading collected data as text, and triggering collection.
 */
package com.branovia.management.ep_data_collection.services;

import java.io.File;

public interface EndpointDataCollectionService {
  void mergeFileForEndpoint(File file, long endpointId);

  String getCollectedEndpointDataAsString();

  void triggerDataCollection();
}
