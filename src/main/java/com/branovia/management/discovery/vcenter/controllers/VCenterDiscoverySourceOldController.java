/*
 * Serves REST endpoints under /v1/discovery-sources/vcenters that page through vCenter discovery
 * sources, replace a source's password and switch a source on or off. Each handler passes its work
 * to the vCenter service. Listing converts the query-engine result into a page of masked DTOs, and
 * each activation change is followed by a model-change notice.
 */
package com.branovia.management.discovery.vcenter.controllers;

import com.branovia.dtos.PageDto;
import com.branovia.management.discovery.vcenter.dtos.ActiveDto;
import com.branovia.management.discovery.vcenter.dtos.VCenterDiscoverySourceDto;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.discovery.vcenter.services.VCenterDiscoverySourceService;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.rest.dtos.PasswordDto;
import com.branovia.service.ModelChangeInformer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/discovery-sources/vcenters")
public final class VCenterDiscoverySourceOldController {
	/**
	 * Used when the client sends no sort, so pages come back ordered by name ascending.
	 */
	private static final String DEFAULT_DISCOVERY_SOURCE_SORT = "name:asc";

	@Autowired
	private VCenterDiscoverySourceService vCenterDiscoverySourceService;

	@Autowired
	private JsonQueryConverter jsonQueryConverter;

	@Autowired
	private PageConverter pageConverter;

	@Autowired
	private VCenterDiscoverySourceConverter converter;

	@Autowired
	private ModelChangeInformer modelChangeInformer;

	/**
	 * The JSON filter string defaults to "{}" when the request leaves it out.
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ResponseEntity<PageDto<VCenterDiscoverySourceDto>> read(
			PageRequestDto pageRequest,
			@RequestParam(defaultValue = "{}", required = false) String query) {
		if (pageRequest.getSort() == null) {
			pageRequest.setSort(DEFAULT_DISCOVERY_SOURCE_SORT);
		}

		// The page request and the filter are merged into one query object, which the service runs
		// as a read-only search.
		SearchResult<VCenterDiscoverySource> searchResult = vCenterDiscoverySourceService.search(
				jsonQueryConverter.toJsonQuery(pageRequest, query));
		// Each entity on the page goes through the converter, so passwords are masked before they
		// leave the server.
		PageDto<VCenterDiscoverySourceDto> pageDto = pageConverter.toDto(searchResult, e -> converter.toDto(e));
		return new ResponseEntity<>(pageDto, HttpStatus.OK);
	}

	/**
	 * Returns 204 on success. The service first tests the new password against the vCenter and
	 * throws IllegalArgumentException if the connection fails.
	 */
	@RequestMapping(value = "/{id}/password", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updatePassword(@PathVariable Long id, @RequestBody PasswordDto passwordDto) {
		vCenterDiscoverySourceService.updatePassword(id, passwordDto.getPassword());
	}

	@RequestMapping(value = "/{id}/active", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateActivation(@PathVariable Long id, @RequestBody ActiveDto activeDto) {
		// True calls activate and false calls deactive. An unknown id throws before the notice
		// below is sent.
		if (activeDto.isActive()) {
			vCenterDiscoverySourceService.activate(id);
		} else {
			vCenterDiscoverySourceService.deactive(id);
		}

		// Sends a refresh notice for the vCenter model after either branch.
		modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
	}

}
