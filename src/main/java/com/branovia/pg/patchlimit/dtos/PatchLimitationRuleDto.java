package com.branovia.pg.patchlimit.dtos;

import com.branovia.rest.dtos.SimpleDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A patch limitation rule as the rules endpoints read and write it: the smart groups and patch
 * filters it applies to, and whether the current user may only read it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PatchLimitationRuleDto {
  private Long id;
  private String name;
  private String description;
  private Boolean enabled;
  /**
   * Epoch milliseconds.
   */
  private Long modificationTime;
  private List<SimpleDto> smartGroups;
  private List<SlimPatchFilterDto> patchFilters;
  private boolean readOnly;
}
