/*
 * Turns a stored vCenter discovery source into the DTO sent to REST clients. The real password is
 * never copied, and the active flag comes from the connection status.
 */
package com.branovia.management.discovery.vcenter.controllers;

import com.branovia.management.discovery.vcenter.dtos.VCenterDiscoverySourceDto;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.model.shared.ConnectionStatus;

import org.springframework.stereotype.Component;

@Component
public class VCenterDiscoverySourceConverter
{
	public VCenterDiscoverySourceDto toDto(VCenterDiscoverySource entity)
	{
		VCenterDiscoverySourceDto dto = null;
		// A null entity yields a null DTO.
		if (entity != null)
		{
			// The display name copies the name. A set password becomes a fixed mask, and any
			// status other than DEACTIVATED counts as active.
			dto = new VCenterDiscoverySourceDto().setId(entity.getId())
					.setName(entity.getName())
					.setDisplayName(entity.getName()).setHost(entity.getHost())
					.setUserName(entity.getUserName())
					.setPassword(entity.getPassword() == null ? null : "********")
					.setActive(!entity.getConnectionStatus().equals(ConnectionStatus.DEACTIVATED));
		}
		return dto;
	}
}
