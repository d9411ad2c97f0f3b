/*
 * Answers GET requests on its base path with the filter definition named by the required name
 * query parameter, looked up through the injected service: 200 with the definition, or 404 when
 * none comes back.
 */
package com.branovia.management.metadata.filters.controllers;

import com.branovia.management.metadata.commons.entities.DefinitionType;
import com.branovia.management.metadata.commons.services.DefinitionService;
import com.branovia.management.metadata.filters.entities.FilterDefinition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(FilterDefinitionController.BASE_URL)
public final class FilterDefinitionController {

	/**
	 * Root of the only mapping here, so a lookup is a GET on this path with ?name=.
	 */
	public static final String BASE_URL = "/experimental/metadata/filters";

	@Autowired
	private DefinitionService service;


	@RequestMapping(method = RequestMethod.GET)
	public ResponseEntity<FilterDefinition> readByName(@RequestParam(required = true) final String name) {

		// The lookup key is the name together with the FILTER type; the class argument says what
		// type to return.
		final FilterDefinition filterDefinition = service.read(name, DefinitionType.FILTER, FilterDefinition.class);

		if (filterDefinition != null) {
			return new ResponseEntity<>(filterDefinition, HttpStatus.OK);
		}

		// Reached when the service returns null; the reply has no body.
		return new ResponseEntity<>(HttpStatus.NOT_FOUND);
	}

}
