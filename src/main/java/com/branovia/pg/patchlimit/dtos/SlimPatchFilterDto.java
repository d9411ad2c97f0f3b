/*
 * Carries a patch filter's id, name and validity flag; each setter returns the object, so calls
 * chain.
 */
package com.branovia.pg.patchlimit.dtos;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SlimPatchFilterDto {
  private Long id;
  private String name;
  private boolean valid;
}
