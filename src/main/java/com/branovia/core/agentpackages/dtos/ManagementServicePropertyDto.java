/*
 * Single key/value entry of the service DTO's variables. The value is typed as Object so any value
 * type can be stored, and each setter returns the instance for chaining.
 */
package com.branovia.core.agentpackages.dtos;

import com.branovia.rest.dtos.BaseDto;

public class ManagementServicePropertyDto extends BaseDto<ManagementServicePropertyDto>
{
	private String key;
	private Object value;

	public String getKey()
	{
		return key;
	}

	public ManagementServicePropertyDto setKey(String key)
	{
		this.key = key;
		return this;
	}

	public Object getValue()
	{
		return value;
	}

	public ManagementServicePropertyDto setValue(Object value)
	{
		this.value = value;
		return this;
	}
}
