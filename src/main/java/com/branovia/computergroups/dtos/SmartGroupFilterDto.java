package com.branovia.computergroups.dtos;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One filter of a smart group: its key (see SmartGroupFilter), display type, read-only flag,
 * values as [stored value, display label] pairs, and whether matching servers are included
 * (null counts as included).
 */
@Data
@Accessors(chain = true)
public class SmartGroupFilterDto {
  private String key;
  private String type;
  private Boolean readOnly;
  private List<String[]> values;
  private Boolean include;
}
