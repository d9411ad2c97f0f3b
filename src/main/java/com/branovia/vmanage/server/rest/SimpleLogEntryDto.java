/*
 * Adds to LogEntryDto one field that queries map to the JPA path "mmessage"; it has no accessors.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.queryengine.annotations.DtoQueryField;

public class SimpleLogEntryDto extends LogEntryDto {

	@DtoQueryField(jpaFieldName = "mmessage")
	private String mmessage;

}
