/*
 * Serves the newer tag endpoints under /experimental/tags. Create, update and delete go straight
 * to TagService, and TagConverter turns results into TagDto. The paged read builds a JSON query
 * from the page request and query string, runs it through TagService.search, and wraps the result
 * with PageConverter, which reuses TagConverter for each item. The used-by read joins two service
 * maps keyed by tag id.
 */
package com.branovia.core.tags.controllers;

import com.branovia.core.tags.dtos.TagDto;
import com.branovia.core.tags.dtos.TagUsedByDto;
import com.branovia.core.tags.services.TagService;
import com.branovia.core.tags.utils.TagConverter;
import com.branovia.dtos.PageDto;
import com.branovia.model.Tag;
import com.branovia.model.shared.TagSource;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/tags")
public final class TagController {
	
	/**
	 * Applied when the page request carries no sort, so pages default to ascending name order.
	 */
	public static final String DEFAULT_SERVER_SORT = "name:asc";
	
	@Autowired
	private TagService tagService;
	@Autowired
	private JsonQueryConverter jsonQueryConverter;
	@Autowired
	private PageConverter pageConverter;
	@Autowired
	private TagConverter tagConverter;
	
	// ------------------------------------------- create --------------------------------------------
	
	@PostMapping
	public ResponseEntity<TagDto> createTag(@RequestBody TagDto tagDto){
		// The source is always BRANOVIA for tags created through this endpoint.
		Tag created = tagService.create(tagDto.getName(), tagDto.getColor(), TagSource.BRANOVIA);
		return new ResponseEntity<TagDto>(tagConverter.apply(created), HttpStatus.CREATED);
	}
	
	// ------------------------------------------- update --------------------------------------------
	
	@PutMapping("/{id}")
	public ResponseEntity<TagDto> updateTag(@PathVariable Long id, @RequestBody TagDto tagDto){
		// Name and color are both passed, unlike OldTagsController, whose update only changes
		// color; the updated tag comes back with 200.
		Tag updated = tagService.update(id, tagDto.getName(), tagDto.getColor());
		return new ResponseEntity<TagDto>(tagConverter.apply(updated), HttpStatus.OK);
	}
	
	// ------------------------------------------- delete --------------------------------------------
	
	@DeleteMapping("/{id}")
	public String deleteTag(@PathVariable Long id, @RequestParam(required=false, defaultValue="false") Boolean force){
		// force is false when the parameter is absent, and the String the service returns is
		// written as the response body.
		return tagService.delete(id, force);
	}
	
	// ------------------------------------------- read ----------------------------------------------
	
	@GetMapping("/used-by")
	public List<TagUsedByDto> getTagsUsedBy() {
		Map<Long, Integer> tagIdToAssignedEndpointsCount = tagService.getTagIdToAssignedEndpointsCount();
		Map<Long, List<String>> tagIdToSavedFiltersMap = tagService.getTagIdToSavedFilters();
		// Only tags present in the endpoint-count map appear in the result. For a tag with no
		// saved-filter entry, the map lookup yields null for its smart groups.
		return tagIdToAssignedEndpointsCount.entrySet().stream()
				.map(entry -> new TagUsedByDto()
						.setId(entry.getKey())
						.setEndpointsCount(entry.getValue())
						.setSmartGroups(tagIdToSavedFiltersMap.get(entry.getKey())))
				.collect(Collectors.toList());
	}

	@GetMapping
	public ResponseEntity<PageDto<TagDto>> readPage(PageRequestDto pageRequest,
			@RequestParam(defaultValue="{}", required=false) String query){

		if (pageRequest.getSort() == null) {
			pageRequest.setSort(DEFAULT_SERVER_SORT);
		}
		// The query string defaults to "{}" when not given. The sort is filled in before
		// conversion so the converter sees it.
		SearchResult<Tag> searchResult = tagService.search(jsonQueryConverter.toJsonQuery(pageRequest, query));
		PageDto<TagDto> pageDto = pageConverter.toDto(searchResult, tagConverter);
		return new ResponseEntity<PageDto<TagDto>>(pageDto, HttpStatus.OK);
	}
}
