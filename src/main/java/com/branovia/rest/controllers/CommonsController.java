/*
 * Serves GET /experimental/os as a JSON list with one OsDto per OsName constant, pairing the
 * constant's enum name with the text from getName(). Two optional query flags narrow the list. One
 * adds unsupported systems. The other keeps only entries that have no children.
 */
package com.branovia.rest.controllers;

import com.branovia.os.OsName;
import com.branovia.rest.dtos.OsDto;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental")
public class CommonsController {
    @SuppressWarnings("PublicMethodNotExposedInInterface")
    @RequestMapping(value = "os", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<OsDto>> osList(@RequestParam( required = false ) Boolean getUnsupportedOS,
                                              @RequestParam( required = false , defaultValue = "false") Boolean lowLevel) {
        // A missing getUnsupportedOS parameter arrives as null and counts as false, so unsupported
        // systems are left out by default.
        boolean inclUnsupported = Boolean.TRUE.equals(getUnsupportedOS);
        // This default accepts every constant and is replaced only when lowLevel is exactly true.
        Predicate<OsName> lowLevelFilter = os -> true;
        if (Boolean.TRUE.equals(lowLevel)) {
            lowLevelFilter = os -> os.getChildren().isEmpty();
        }
        // UNKNOWN and ALL are dropped whatever the flags say, and the remaining constants keep
        // enum declaration order.
        List<OsDto> os = Arrays.stream(OsName.values())
                .filter(lowLevelFilter)
                .filter(osName -> !OsName.UNKNOWN.equals(osName)
                        && !OsName.ALL.equals(osName)
                        && (inclUnsupported || osName.isSupported()))
                .map(osName -> new OsDto().setName(osName.name()).setDisplayName(osName.getName()))
                .collect(Collectors.toList());
        return new ResponseEntity<>(os, HttpStatus.OK);
    }
}
