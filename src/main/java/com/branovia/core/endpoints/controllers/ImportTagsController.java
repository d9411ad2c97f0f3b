package com.branovia.core.endpoints.controllers;

import com.branovia.core.endpoints.services.TagImporterService;
import com.branovia.core.localization.services.Messages;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Class responsible for handling imports including tags.
 */
@RestController
@RequestMapping({"/fileUpload/tags", "/experimental/fileUpload/tags"})
public class ImportTagsController {

    @Autowired
    private TagImporterService tagImporterService;

    /**
     * Imports tags to server entities from uploaded csv file.
     *
     * @param file file
     * @return ResponseEntity with http status and message(confirm text if succesful or error message if not)
     * @throws IOException if an I/O error occurred
     */
    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<String> csvUpload(@RequestParam("file") MultipartFile file) throws IOException {
        // Starts as 400 with the "empty" message. Only a completed import switches to OK.
        HttpStatus status = HttpStatus.BAD_REQUEST;
        String msg = Messages.message("tags.import.upload_csv_empty");
        if (!file.isEmpty()) {
            try (InputStream inputStream = file.getInputStream()) {
                tagImporterService.importCsv(inputStream);
                msg = Messages.message("gwtrpc_ok");
                status = HttpStatus.OK;
            } catch (IllegalArgumentException e) {
                msg = Messages.message("tags.import.upload_csv_invalid");
            }
        }
        return new ResponseEntity<>(msg, status);
    }
}
