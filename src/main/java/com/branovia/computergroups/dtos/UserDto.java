package com.branovia.computergroups.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The creator or last editor of a smart group.
 */
@Data
@Accessors(chain = true)
public class UserDto {
  private Integer id;
  private String username;
  private String firstName;
  private String lastName;
}
