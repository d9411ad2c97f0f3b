/*
 * Carries a vCenter discovery source to REST clients. Fluent setters return the DTO so the
 * converter can build it in one chain.
 */
package com.branovia.management.discovery.vcenter.dtos;

import com.branovia.rest.dtos.BaseDto;

/**
 * The self type parameter lets inherited setters such as setId keep returning this class partway
 * through the chain.
 */
public class VCenterDiscoverySourceDto extends BaseDto<VCenterDiscoverySourceDto>
{
	private String name;
	private String host;
	private String userName;
	/**
	 * When the converter builds the DTO, this holds only the mask or null, never the real
	 * password.
	 */
	private String password;
	/**
	 * Derived from the connection status, not stored separately.
	 */
	private boolean active;

	// Public Getters and Setters

	public String getName()
	{
		return name;
	}

	public VCenterDiscoverySourceDto setName(String name)
	{
		this.name = name;
		return this;
	}

	public String getHost()
	{
		return host;
	}

	public VCenterDiscoverySourceDto setHost(String host)
	{
		this.host = host;
		return this;
	}

	public String getUserName()
	{
		return userName;
	}

	public VCenterDiscoverySourceDto setUserName(String userName)
	{
		this.userName = userName;
		return this;
	}

	public String getPassword()
	{
		return password;
	}

	public VCenterDiscoverySourceDto setPassword(String password)
	{
		this.password = password;
		return this;
	}

	public boolean isActive() {
		return active;
	}

	public VCenterDiscoverySourceDto setActive(boolean active) {
		this.active = active;
		return this;
	}

	@Override
	public String toString()
	{
		return "VCenterDiscoverySourceDto{" +
				"name='" + name + '\'' +
				", host='" + host + '\'' +
				", userName='" + userName + '\'' +
				", password='" + password + '\'' +
				", active='" + active + '\'' +
				'}';
	}
}
