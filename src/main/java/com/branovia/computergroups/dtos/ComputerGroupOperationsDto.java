/*
 * Collects pending membership changes as two maps from a computer group to the computers to add to
 * it or remove from it; both maps are created lazily, so the getters return an empty map rather
 * than null, even after a setter has stored null.
 */
package com.branovia.computergroups.dtos;

import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ComputerGroupOperationsDto {

  Map<ComputerGroup, Collection<PgComputer>> add;
  Map<ComputerGroup, Collection<PgComputer>> remove;

  public Map<ComputerGroup, Collection<PgComputer>> getAdd() {
    if (add == null) {
      add = new HashMap<>();
    }
    return add;
  }

  public ComputerGroupOperationsDto setAdd(Map<ComputerGroup, Collection<PgComputer>> add) {
    this.add = add;
    return this;
  }

  public Map<ComputerGroup, Collection<PgComputer>> getRemove() {
    if (remove == null) {
      remove = new HashMap<>();
    }
    return remove;
  }

  public ComputerGroupOperationsDto setRemove(Map<ComputerGroup, Collection<PgComputer>> remove) {
    this.remove = remove;
    return this;
  }

  /**
   * computeIfAbsent makes one LinkedList per group on first use and appends to it after that;
   * grouping relies on ComputerGroup's equals and hashCode, and the same computer can be appended
   * twice.
   */
  public void appendToAdd(ComputerGroup g, PgComputer c) {
    getAdd().computeIfAbsent(g, gr -> new LinkedList<>()).add(c);
  }

  public void appendToRemove(ComputerGroup g, PgComputer c) {
    getRemove().computeIfAbsent(g, gr -> new LinkedList<>()).add(c);
  }

  /**
   * Goes through the getters, so printing a fresh instance creates both empty maps.
   */
  @Override
  public String toString() {
    return "ComputerGroupOperationsDto{" +
      "add=" + getAdd() +
      ", remove=" + getRemove() +
      '}';
  }
}
