/*
 * Carries an id, set through the inherited setter, plus an endpoint server id; Lombok equality
 * also includes the superclass fields.
 */
package com.branovia.rest.dtos;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PgComputerBaseDto extends BaseDto<PgComputerBaseDto> {

	private Long endpointServerId;
	
	public PgComputerBaseDto(Long id, Long endpointServerId) {
		this.setId(id);
		this.endpointServerId = endpointServerId;
	}

}
