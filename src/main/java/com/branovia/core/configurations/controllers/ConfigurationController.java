/*
 * Exposes REST endpoints under /experimental/configuration for listing, reading, creating,
 * updating and deleting key/value configuration entries. Each handler passes its input straight to
 * ConfigurationService and returns the DTO the service builds. Create and update get an entity
 * back from the service and turn it into a DTO through the service's convert method.
 */
package com.branovia.core.configurations.controllers;

import com.branovia.core.configurations.dtos.ConfigurationDto;
import com.branovia.core.configurations.services.ConfigurationService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/configuration")
public class ConfigurationController {

    private final ConfigurationService configurationService;

    @Autowired
    public ConfigurationController(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }


    @GetMapping
    public List<ConfigurationDto> getConfigurationItems(){
      return this.configurationService.readAllAsDto();
    }

    @GetMapping("{id}")
    public ConfigurationDto getConfiguration(@PathVariable Long id){
        // The service converts a missing row to null, and this handler returns that null as is.
        return this.configurationService.readById(id);
    }

    @PostMapping
    @ResponseStatus(code = HttpStatus.CREATED)
    public ConfigurationDto addConfiguration(@RequestBody ConfigurationDto configurationDto){
        // Only the key and value of the body are used, so any id sent by the client is ignored. A
        // blank key or value makes the service throw IllegalArgumentException.
        return configurationService.convert(configurationService.create(configurationDto.getKey(),configurationDto.getValue()));
    }

    @PutMapping("{id}")
    public ConfigurationDto updateConfiguration(@PathVariable Long id,@RequestBody ConfigurationDto configurationDto){
        // Only the value is applied, so a key in the body does not rename the entry. An unknown id
        // makes update return null, and convert passes that null through.
        return configurationService.convert(configurationService.update(id,configurationDto.getValue()));
    }

    @DeleteMapping("{id}")
    @ResponseStatus(code = HttpStatus.NO_CONTENT)
    public void deleteConfiguration(@PathVariable Long id){
       // Deletion is by id; what happens for an unknown id is left to the repository's deleteById.
       configurationService.delete(id);
    }

}
