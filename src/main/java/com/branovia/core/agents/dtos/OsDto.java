/*
 * Transfer object that adds an image source string to BaseDto, with a setter that returns the
 * instance for chaining.
 */
package com.branovia.core.agents.dtos;

import com.branovia.rest.dtos.BaseDto;

public class OsDto extends BaseDto<OsDto> {

    private String imageSrc;

    public String getImageSrc() {
	return imageSrc;
    }

    public OsDto setImageSrc(String imageSrc) {
	this.imageSrc = imageSrc;
	return this;
    }
}
