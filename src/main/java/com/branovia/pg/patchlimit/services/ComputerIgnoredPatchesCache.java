/*
 * Declares a lookup of ignored patches per PgComputer: callers can fetch a computer's patch ids or
 * test a single UpdatePatch, map an EndpointUpdateStatus to another one, and set a
 * ComputerUpdateStatus from both kinds of status.
 */
package com.branovia.pg.patchlimit.services;

import com.branovia.model.SavedFilter;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.Set;

public interface ComputerIgnoredPatchesCache {
  public Set<Long> getPatchIds(PgComputer computer);

  public boolean isPatchIgnored(PgComputer computer, UpdatePatch patch);

  void clear();

  EndpointUpdateStatus getIgnoredCounterpart(EndpointUpdateStatus endpointStatus);

  void setLockBySavedFilters(Set<SavedFilter> savedFilters);

  /**
   * Takes both status kinds and returns a ComputerUpdateStatus, so callers should use the returned
   * value rather than assume the argument is changed in place.
   */
  ComputerUpdateStatus setStatusConsideringIgnored(ComputerUpdateStatus computerStatus,
      EndpointUpdateStatus endpointStatus);
}
