/*
 * Handles GET requests that look up a widget definition by name through the definition service,
 * returning it or raising an entity-not-found error when none matches.
 */
package com.branovia.management.widgets.controllers;

import com.branovia.management.metadata.commons.entities.DefinitionType;
import com.branovia.management.metadata.commons.services.DefinitionService;
import com.branovia.management.metadata.widgets.details.DetailsWidgetDefinition;

import javax.persistence.EntityNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/metadata/widgets")
public final class WidgetsDefinitionController {

	@Autowired
	private DefinitionService service;

	/**
	 * The name parameter is required, so Spring rejects a request without it before this method
	 * runs.
	 */
	@RequestMapping(method = RequestMethod.GET)
	public DetailsWidgetDefinition readByName(
			@RequestParam(required = true) String name) {
		DetailsWidgetDefinition result = service.read(name,
				DefinitionType.WIDGET, DetailsWidgetDefinition.class);
		// A null result means no widget has that name, so the request fails instead of returning
		// an empty body.
		if (result == null) {
			throw new EntityNotFoundException(name + " widget doesn't exist");
		}
		return result;
	}
}
