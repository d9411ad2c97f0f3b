/*
 * Carries a category's id, url and name; @Accessors(chain = true) makes the setters return this.
 */
package com.branovia.management.categories.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CategoryDto {
	private Long id;
	private String url;
	private String name;
}
