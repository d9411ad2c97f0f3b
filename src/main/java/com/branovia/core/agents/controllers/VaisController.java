/*
 * Serves REST endpoints under /experimental/vais to page through VAIs and to upload a package
 * file. Each paged VAI DTO is marked with the OS and architecture pairs for which the service
 * selects that VAI, and then VaiHelper processes the page's DTOs for OS overlaps. An upload passes
 * the file's name and stream to ToolService and turns its failures into IllegalArgumentException
 * with localized messages.
 */
package com.branovia.core.agents.controllers;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.branovia.core.agents.dtos.OsAndArchitecture;
import com.branovia.core.agents.dtos.VaiDto;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.agents.services.VaiService;
import com.branovia.core.agents.utils.VaiHelper;
import com.branovia.core.localization.services.Messages;
import com.branovia.dtos.PageDto;
import com.branovia.management.os.entities.Os;
import com.branovia.model.shared.exceptions.VaiUploadNotSupportedException;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityExistsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/experimental/vais")
public final class VaisController {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static final String DEFAULT_VAIS_SORT = "toolName:asc";

    @Autowired
    private VaiService vaiService;

    @Autowired
    private JsonQueryConverter jsonQueryConverter;

    @Autowired
    private PageConverter pageConverter;

    @Autowired
    private VaiConverter vaiConverter;

    @Autowired
    private VaiHelper vaiHelper;

    @Autowired
    private ToolService toolService;

    @Autowired
    private TransactionalExecutor txExecutor;

    /**
     * An empty body so that a successful upload answers 201 with JSON, not with nothing.
     */
    @JsonSerialize
    private class EmptyJsonResponse {
    }

    /**
     * Pages VAIs by the query, sorting by tool name ascending when no sort is given.
     */
    @RequestMapping(method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<PageDto<VaiDto>> read(PageRequestDto pageRequest,
            @RequestParam(defaultValue = "{}", required = false) String query) {
        if (pageRequest.getSort() == null) {
            pageRequest.setSort(DEFAULT_VAIS_SORT);
        }

        // The DTOs read the VAIs' lazy OS lists, so the search and conversion share one read-only transaction.
        return txExecutor.invokeReadOnly(() -> {
        SearchResult<Vai> searchResult = vaiService.search(jsonQueryConverter.toJsonQuery(pageRequest, query));

        List<Vai> vais = searchResult.getResults();
        PageDto<VaiDto> result = pageConverter.toDto(searchResult, (from) -> vaiConverter.convert(from));
        
        // The map holds the same DTO objects as the page content, so marking them through the map
        // changes the response. Collectors.toMap throws IllegalStateException if two DTOs share an
        // id.
        Map<Long, VaiDto> vaiDtoMap = result.getContent().stream().collect(Collectors.toMap(VaiDto::getId, Function.identity()));

        // This must run before resolveOsOverlaps, since it fills the selected OSs on the DTOs that
        // that call receives.
        calculateSelectedForOs(vais, vaiDtoMap);
        
        vaiHelper.resolveOsOverlaps(result.getContent());
       
        return new ResponseEntity<>(result, HttpStatus.OK);
        });
    }

    @RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<EmptyJsonResponse> upload(
            @RequestParam("file") MultipartFile file) {
        // try-with-resources closes the upload stream whether createOrAdd succeeds or throws. Only
        // the last path segment of the client's file name is used.
        try (InputStream inputStream = file.getInputStream()) {
            toolService.createOrAdd(pathToName(file.getOriginalFilename()), inputStream);
        } catch (EntityExistsException e) {
            throw new IllegalArgumentException(Messages.message("gwtrpc_busy_vai_filename"), e);
        } catch (VaiUploadNotSupportedException e) {
            throw new IllegalArgumentException(Messages.message("gwtrpc_branovia_vai_filename"), e);
        } catch (Exception e) {
            logger.error("Error while processing uploaded agent package", e);
            // Any other failure is logged with its stack trace, and only its message is passed on.
            throw new IllegalArgumentException(e.getMessage());
    
        }

        return new ResponseEntity<>(new EmptyJsonResponse(), HttpStatus.CREATED);
    }

    private String pathToName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * For each VAI on the page and each OS it supports, asks the service which VAI is selected for
     * that OS family, architecture, OS, tool name and version. This makes one service call per
     * VAI-and-OS pair.
     */
    private void calculateSelectedForOs(List<Vai> vais, Map<Long, VaiDto> vaiDataMap) {
        for (Vai vai : vais) {
            for (Os os : vai.getSupportedOs()) {
                Vai selectedVai = vaiService.readBy(vai.getOsFamily(),
                        vai.getArchitecture(),
                        os.getName(),
                        vai.getToolName(),
                        vai.getToolVersion());

                // The selected VAI may differ from the one being looped over, or may lie on
                // another page. Only a VAI on this page gets the OS and architecture pair added.
                if (selectedVai != null && vaiDataMap.containsKey(selectedVai.getId())) {
                    vaiDataMap.get(selectedVai.getId())
                            .addSelectedOs(new OsAndArchitecture()
                                    .setOs(os.getName().toString())
                                    .setArchitecture(vai.getArchitecture().name()));
                }
            }
        }
    }


}
