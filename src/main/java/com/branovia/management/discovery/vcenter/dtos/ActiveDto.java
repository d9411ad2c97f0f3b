/*
 * Request body for the activation endpoint, holding one flag. Its setter returns the object for
 * chaining.
 */
package com.branovia.management.discovery.vcenter.dtos;

public class ActiveDto
{
	private boolean active;

	public boolean isActive()
	{
		return active;
	}

	public ActiveDto setActive(boolean active)
	{
		this.active = active;
		return this;
	}

	@Override
	public String toString()
	{
		return "ActiveDto{" + "active=" + active + '}';
	}
}
