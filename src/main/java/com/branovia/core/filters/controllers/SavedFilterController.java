/*
 * Serves the /v1/filters REST endpoints that create, list, rename and delete saved filters. Each
 * handler passes request data to SavedFilterService, and where a response carries a body it turns
 * the returned SavedFilter models into SavedFilterDto through SavedFilterConverter. Create answers
 * 201 with a Location header, list answers 200, and update and delete answer 204 with no body.
 */
package com.branovia.core.filters.controllers;

import static org.springframework.http.HttpStatus.CREATED;
import static org.springframework.http.HttpStatus.NO_CONTENT;
import static org.springframework.http.HttpStatus.OK;
import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

import com.branovia.core.filters.entities.SavedFilterDto;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.model.SavedFilter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1" + SavedFilterController.BASE_URL)
public final class SavedFilterController {
    /**
     * Path segment shared by the class mapping and the Location header built in create, so both
     * change together.
     */
    static final String BASE_URL = "/filters";

    @Autowired
    private SavedFilterService savedFilterService;

    @Autowired
    private SavedFilterConverter converter;

    @RequestMapping(method = POST)
    public ResponseEntity<SavedFilterDto> create(@RequestBody SavedFilterDto savedFilterToCreate) throws URISyntaxException {

        // Only the name and filter text are read from the request body; any other DTO fields are
        // not passed to the service.
        final SavedFilter createdFilter = savedFilterService.create(savedFilterToCreate.getName(),
                savedFilterToCreate.getFilter());

        // The Location path uses the name returned by the service rather than the name in the
        // request.
        final HttpHeaders headers = new HttpHeaders();
        // Location points at the new filter by name. The multi-argument java.net.URI constructor
        // quotes characters such as spaces in the path, so such names still give a valid URI.
        headers.setLocation(new URI(null, null, "/rest/v1" + BASE_URL + "/" + createdFilter.getName(), null));

        final SavedFilterDto savedFilterDto = converter.toSavedFilterDto(createdFilter);

        return new ResponseEntity<>(savedFilterDto, headers, CREATED);
    }

    @RequestMapping(method = GET)
    public ResponseEntity<Collection<SavedFilterDto>> getAll() {

        // The service decides which filters are returned; every one it returns is converted, in
        // the collection's iteration order.
        final Collection<SavedFilter> savedFilters = savedFilterService.read();

        return new ResponseEntity<>(converter.toSavedFilterDtos(savedFilters), OK);
    }

    /**
     * The path name picks the filter and the body's name becomes its new name, so a PUT renames
     * the filter and does not touch its filter text.
     */
    @RequestMapping(path = "/{name}", method = PUT)
    @ResponseStatus(NO_CONTENT)
    public void update(@PathVariable String name, @RequestBody SavedFilterDto savedFilterUpdate) {
        savedFilterService.updateName(name, savedFilterUpdate.getName());
    }

    /**
     * The path segment may hold several names separated by commas. The force query parameter is
     * false when it is absent.
     */
    @RequestMapping(path = "/{names}", method = DELETE)
    @ResponseStatus(NO_CONTENT)
    public void delete(@PathVariable String names,
            @RequestParam(value = "force", required = false, defaultValue = "false") boolean isForce) {

        // String.split drops trailing empty pieces but keeps inner ones: "a,b," gives ["a","b"]
        // and "a,,b" gives ["a","","b"].
        final String[] filtersToDelete = names.split(",");

        // Force picks forceDeleteByNames; otherwise deleteByNames handles the same names.
        if (isForce) {
            savedFilterService.forceDeleteByNames(filtersToDelete);
        } else {
            savedFilterService.deleteByNames(filtersToDelete);
        }

    }

}
