/*
 * Serves the older tag REST endpoints under /rest-api/tags. Writes go to TagService and reads to
 * TagReaderService, and each Tag is mapped to an OldTagDto whose url is built from BASE_URL and
 * TAGS_URL. Validation failures and missing tags raise IllegalArgumentException, which the local
 * handler turns into a 400 status, while EntityExistsException becomes 409. Creation always stamps
 * the BRANOVIA source, and deletion only acts on BRANOVIA tags.
 */
package com.branovia.core.tags.controllers;

import com.branovia.core.tags.dtos.OldTagDto;
import com.branovia.core.tags.services.TagReaderService;
import com.branovia.core.tags.services.TagService;
import com.branovia.model.Tag;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityExistsException;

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

/**
 * This is not the latest version of tags controller, use TagController instead
 */
@Controller
@RequestMapping("/rest-api")
public final class OldTagsController {
	
	/**
	 * Prefix shared by the Location header and the DTO url; with TAGS_URL and tag id 42 both
	 * become /vmanage-server/rest/rest-api/tags/42.
	 */
	private final String BASE_URL = "/vmanage-server/rest/rest-api/";
	private final String TAGS_URL = "tags";
	
	@Autowired
	private TagService tagService;
	@Autowired
	private TagReaderService tagReaderService;
	

	// -------------------------------------------------- create ----------------------------------------------
	
	@RequestMapping(value = TAGS_URL, method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<OldTagDto> create(@RequestBody OldTagDto oldTagDto) throws URISyntaxException {
		
		// The id must come from the service, so a client-supplied one is refused. A null color
		// passes both checks here, since only ORANGE is rejected.
		if ( oldTagDto.getId() != null ){
			throw new IllegalArgumentException("When creating a tag - should not specify an id");
		}
		
		if ( oldTagDto.getTagColor() == TagColor.ORANGE ){
			throw new IllegalArgumentException("Cannot creating a tag with color Orange - preserved for AWS");
		}
		
		Tag tag = tagService.create(oldTagDto.getName(), oldTagDto.getTagColor(), TagSource.BRANOVIA);
		OldTagDto dto = toDto(tag);
		// The 201 response carries the created DTO and a Location header built from the same
		// pieces as the DTO url, so both name the same path.
		HttpHeaders headers = new HttpHeaders();
		headers.setLocation(new URI(BASE_URL + TAGS_URL + "/" + tag.getId()));
        return new ResponseEntity<>(dto, headers, HttpStatus.CREATED);
	}
	
	// -------------------------------------------------- read ----------------------------------------------
	
	@RequestMapping(value = "tags/{id}", method = RequestMethod.GET)
    public @ResponseBody @ResponseStatus(HttpStatus.OK) 
    OldTagDto get(@PathVariable Long id) {
		
		// A missing tag surfaces as IllegalArgumentException, so the client gets 400 rather than
		// 404.
		Tag tag = this.readSingleTagOrThrowException(id);
		return this.toDto(tag);
	}

	@RequestMapping(value = "tags", method = RequestMethod.GET)
    public @ResponseBody @ResponseStatus(HttpStatus.OK) 
    Set<OldTagDto> getAll() throws URISyntaxException {

		Set<Tag> tags = tagReaderService.readAll();
		// Results go into a HashSet, so the creation-date order asked of the repository is not
		// kept in the response.
		Set<OldTagDto> retVal = new HashSet<>();
		for ( Tag tag : tags ){
			OldTagDto dto = this.toDto(tag);
			retVal.add(dto);
		}
		return retVal;
	}
	
	// -------------------------------------------------- delete --------------------------------------------
	
	@RequestMapping(value = "tags/{id}", method = RequestMethod.DELETE)
    public @ResponseBody @ResponseStatus(HttpStatus.NO_CONTENT) 
    void delete(@PathVariable Long id) {

		// A missing tag or a tag whose source is not BRANOVIA is silently skipped, and the response
		// is still 204. Deletion always passes true as the second argument.
		Tag tag = tagReaderService.readById(id);
		if ( tag != null && tag.getSource() == TagSource.BRANOVIA ){
			tagService.delete(tag, true);
		}
	}
	
	// -------------------------------------------------- update --------------------------------------------
	
	@RequestMapping(value = "tags/{id}", method = RequestMethod.PUT)
    public @ResponseBody @ResponseStatus(HttpStatus.NO_CONTENT) 
    void update(@PathVariable Long id, @RequestBody OldTagDto oldTagDto) {
		
		// Only the color is passed on, and the name in the body is ignored. The id check runs
		// first, so a body with both an id and a null color reports the id error; either failure
		// gives 400.
		validateNoId(oldTagDto);
		validateColorIsNotNull(oldTagDto);
		tagService.updateColor(id, oldTagDto.getTagColor());
	}

	private void validateColorIsNotNull(OldTagDto oldTagDto) {
		if ( oldTagDto.getTagColor() == null ){
			throw new IllegalArgumentException("Cannot update color to null");
		}
	}

	private void validateNoId(OldTagDto oldTagDto) {
		if ( oldTagDto.getId() != null ){
			throw new IllegalArgumentException("Cannot update id");
		}
	}

	// -------------------------------------------------- handlers ----------------------------------------------------

	private Tag readSingleTagOrThrowException(Long id) {
		Tag tag = tagReaderService.readById(id);
		// readById returns null for an unknown id instead of throwing, so the null check is what
		// turns it into an error.
		if ( tag == null ){
			throw new IllegalArgumentException("Couldn't find tag by " + id);
		}
		return tag;
	}

	private OldTagDto toDto(Tag tag) {
		OldTagDto retVal = new OldTagDto();
		retVal.setId(tag.getId());
		retVal.setUrl(BASE_URL + TAGS_URL + "/" + tag.getId());
		retVal.setName(tag.getName());
		retVal.setTagColor(tag.getColor());
		return retVal;
	}

	/**
	 * Both handlers only set the status code and return nothing.
	 */
	@ExceptionHandler(EntityExistsException.class)
	@ResponseStatus(value = HttpStatus.CONFLICT)
	public void handleEntityExistsException() {
	}
	
	@ExceptionHandler(IllegalArgumentException.class)
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	public void handleIllegalArgumentException() {
	}
}
