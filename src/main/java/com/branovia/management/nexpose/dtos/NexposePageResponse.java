/*
 * Read-only view of one result page: items plus page descriptor.
 */
package com.branovia.management.nexpose.dtos;

import java.util.List;

public interface NexposePageResponse<T> {
    List<T> getResources();

    NexposePage getPage();
}
