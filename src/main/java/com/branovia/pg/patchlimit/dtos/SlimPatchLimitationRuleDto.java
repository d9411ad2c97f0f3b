package com.branovia.pg.patchlimit.dtos;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * This dto is used to map patch limitations rules whose detailed info is not required.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SlimPatchLimitationRuleDto {
  /**
   * Both fields start null; the generated setters return this dto.
   */
  private Long id;
  private String name;
}
