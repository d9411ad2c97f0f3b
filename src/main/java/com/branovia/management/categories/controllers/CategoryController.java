/*
 * Exposes categories over REST under /rest-api/categories: POST creates one from a name, GET lists
 * all of them and DELETE removes one by ID, each delegating to the injected CategoryService.
 * Entities returned by the service become CategoryDto objects through toDto, which builds each
 * self URL from the URI of the request being handled, so conversion has to run on the request
 * thread. IllegalArgumentException, from validation here or from the service, becomes 400 with an
 * empty body, and EntityExistsException becomes 409.
 */
package com.branovia.management.categories.controllers;

import ch.lambdaj.Lambda;
import ch.lambdaj.function.convert.Converter;

import com.branovia.management.categories.dtos.CategoryDto;
import com.branovia.management.categories.entities.Category;
import com.branovia.management.categories.services.CategoryService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.persistence.EntityExistsException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A REST API for {@linkplain Category categories} management.
 *
 */
@Controller
@RequestMapping("/rest-api/categories")
public final class CategoryController {

	@Autowired
	private CategoryService service;

	/**
	 * Creates a new {@linkplain Category category}.
	 * 
	 * @param dto the category data to create
	 * @return the created category
	 * @throws URISyntaxException 
	 */
	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<CategoryDto> create(
			@RequestBody CategoryDto dto) throws URISyntaxException {
		// A client-supplied ID is rejected before the service is called; Validate throws
		// IllegalArgumentException, which the handler below turns into 400.
		Validate.isTrue(dto.getId() == null,
				"Category shouldn't have ID when creating");

		// Only the name is taken from the body; the ID comes from the saved entity, and any URL
		// sent by the client is ignored.
		Category category = service.create(dto.getName());

		HttpHeaders headers = new HttpHeaders();
		// The Location header reuses the POST URI, so for request URI /rest-api/categories and new
		// ID 7 it becomes /rest-api/categories/7, keeping any context path in front.
		headers.setLocation(new URI(getSelfUrl(category)));
		return new ResponseEntity<CategoryDto>(toDto(category), headers,
				HttpStatus.CREATED);
	}

	/**
	 * Gets all the existing {@linkplain Category categories}.
	 * 
	 * @return the categories
	 * @throws URISyntaxException 
	 */
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public List<CategoryDto> getAll() throws URISyntaxException {
		List<Category> categories = service.readAll();

		// Maps each entity through toDto in list order; an empty result from the service gives an
		// empty list.
		return Lambda.convert(categories, new Converter<Category, CategoryDto>() {
			@Override
			public CategoryDto convert(Category category) {
				return toDto(category);
			}
		});
	}

	/**
	 * Deletes a {@linkplain Category category} by the given ID.
	 * 
	 * @param id the category ID
	 */
	@RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
	@ResponseBody
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void delete(@PathVariable Long id) {
		service.deleteById(id);
	}

	/**
	 * Handles {@linkplain EntityExistsException}
	 */
	@ExceptionHandler(EntityExistsException.class)
	@ResponseStatus(HttpStatus.CONFLICT)
	public void handleEntityExistsException() {
		// Do nothing
	}

	/**
	 * Handle {@linkplain IllegalArgumentException} as bad request
	 */
	@ExceptionHandler(IllegalArgumentException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public void handleIllegalArgumentException() {
		// Do nothing
	}

	/**
	 * Copies ID and name and adds the self URL, which is only the item URL when called during a
	 * request on the collection path, as create and getAll do.
	 */
	private CategoryDto toDto(Category entity) {
		return new CategoryDto().setId(entity.getId())
				.setUrl(getSelfUrl(entity)).setName(entity.getName());
	}

	private String getSelfUrl(Category category) {
		// Reads the request Spring has bound to the current thread; outside request handling
		// currentRequestAttributes throws IllegalStateException.
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
				.currentRequestAttributes()).getRequest();

		// Plain concatenation: a request URI with a trailing slash, such as /rest-api/categories/,
		// would give a double slash before the ID.
		return request.getRequestURI() + "/" + category.getId();
	}
}
