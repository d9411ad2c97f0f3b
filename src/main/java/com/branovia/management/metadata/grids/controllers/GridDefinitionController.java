/*
 * Serves grid definitions over HTTP GET: it looks one up by name through the shared definition
 * service, answering 200 with it or 404 when absent.
 */
package com.branovia.management.metadata.grids.controllers;

import com.branovia.management.metadata.commons.entities.DefinitionType;
import com.branovia.management.metadata.commons.services.DefinitionService;
import com.branovia.management.metadata.grids.entities.GridDefinition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = GridDefinitionController.BASE_URL)
public final class GridDefinitionController {

	public static final String BASE_URL = "/experimental/metadata/grids";

	@Autowired
	private DefinitionService service;

	/**
	 * Because name is required, Spring rejects a request without it before this method runs.
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ResponseEntity<GridDefinition> readByName(@RequestParam(required = true) String name) {
		// The lookup is restricted to the GRID type and mapped to GridDefinition.
		GridDefinition gridDefinition = service.read(name, DefinitionType.GRID, GridDefinition.class);
		if (gridDefinition != null) {
			return new ResponseEntity<>(gridDefinition, HttpStatus.OK);
		}
		
		// A null result means no grid of that name, so the response has no body.
		return new ResponseEntity<>(HttpStatus.NOT_FOUND);
	}

}
