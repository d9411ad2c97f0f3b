/*
 * Exposes the readiness settings over REST under an experimental path. It offers create, read,
 * update and delete for per-repository settings and read and write for the global settings. Each
 * request is delegated to ReadinessSettingsService, and this controller converts between DTOs and
 * entities on the way in and out. CIDR entries travel as text in DTOs and are stored in binary
 * form through Ip2BinConverter, so the two private converters must stay inverse to each other.
 */
package com.branovia.pg.endpointreadiness.services;

import com.branovia.pg.endpointreadiness.dtos.ReadinessSettingsDto;
import com.branovia.pg.endpointreadiness.dtos.ReadinessSettingsRepoDto;
import com.branovia.pg.endpointreadiness.entities.EndpointRdyRepoCidr;
import com.branovia.pg.endpointreadiness.entities.EndpointRdyRepoName;
import com.branovia.pg.endpointreadiness.entities.EndpointRdySettingsRepo;
import com.branovia.utils.Ip2BinConverter;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/patch-governance/endpoint-readiness")
public final class PatchingReadinessSettingsController {

    /**
     * These paths are relative to the class-level mapping, so the repository list lives at the
     * base path plus "/repositories".
     */
    private static final String REPOSITORIES_URL = "repositories";
    private static final String REPOSITORIES_ID_URL = "repositories/{id}";
    private static final String SETTINGS_URL = "settings";

    @Autowired
    private ReadinessSettingsService readinessSettingsService;

    @Autowired
    private Ip2BinConverter ip2BinConverter;

    @RequestMapping(value = REPOSITORIES_URL, method = RequestMethod.GET)
    public List<ReadinessSettingsRepoDto> readRepos() {
        return readinessSettingsService.readAllRepoSettings()
                .stream()
                .map(this::convertToDto)
                .collect(Collectors.toList());
    }

    /**
     * Returns 201 with a DTO rebuilt from the saved entity, so the response carries the id and
     * values as stored rather than as sent.
     */
    @RequestMapping(value = REPOSITORIES_URL, method = RequestMethod.POST)
    public ResponseEntity<ReadinessSettingsRepoDto> createRepo(@RequestBody ReadinessSettingsRepoDto repoSettings) {
        EndpointRdySettingsRepo repository = readinessSettingsService.saveRepoSettings(convertToEntity(repoSettings));
        repoSettings = convertToDto(repository);
        return new ResponseEntity<>(repoSettings, HttpStatus.CREATED);
    }

    @RequestMapping(value = REPOSITORIES_ID_URL, method = RequestMethod.GET)
    public ResponseEntity<ReadinessSettingsRepoDto> readRepo(@PathVariable Long id) {
        EndpointRdySettingsRepo entity = readinessSettingsService.readRepoSettingsById(id);
        ReadinessSettingsRepoDto dto = convertToDto(entity);
        return new ResponseEntity<>(dto, HttpStatus.OK);
    }

    /**
     * The id comes only from the path; the entity built from the body carries no id, and the
     * service receives both.
     */
    @RequestMapping(value = REPOSITORIES_ID_URL, method = RequestMethod.PUT)
    public ResponseEntity<ReadinessSettingsRepoDto> updateRepo(@PathVariable Long id,
                                                               @RequestBody ReadinessSettingsRepoDto repoSettings) {
        EndpointRdySettingsRepo repository = readinessSettingsService.updateRepoSettings(id, convertToEntity(repoSettings));
        ReadinessSettingsRepoDto dto = convertToDto(repository);
        return new ResponseEntity<>(dto, HttpStatus.OK);
    }

    /**
     * Responds 200 with an empty body even though the declared type is a repository DTO.
     */
    @RequestMapping(value = REPOSITORIES_ID_URL, method = RequestMethod.DELETE)
    public ResponseEntity<ReadinessSettingsRepoDto> deleteRepo(@PathVariable Long id) {
        readinessSettingsService.deleteRepoSettings(id);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = SETTINGS_URL, method = RequestMethod.GET)
    public ReadinessSettingsDto readSettings() {
        return readinessSettingsService.readSettings();
    }

    /**
     * POST serves both create and update of the global settings; the service decides which
     * applies.
     */
    @RequestMapping(value = SETTINGS_URL, method = RequestMethod.POST)
    public ReadinessSettingsDto createUpdateSettings(@RequestBody ReadinessSettingsDto repoSettings) {
        return readinessSettingsService.createOrUpdateSettings(repoSettings);
    }

    /**
     * Each stored binary CIDR is turned back into text and each repository name entity is
     * flattened to its name string.
     */
    private ReadinessSettingsRepoDto convertToDto(EndpointRdySettingsRepo entity) {
        return new ReadinessSettingsRepoDto()
                .setId(entity.getId())
                .setName(entity.getName())
                .setOsName(entity.getOsName())
                .setCidr(entity.getCidrList()
                        .stream()
                        .map(cidr -> ip2BinConverter.bin2cidr(cidr.getCidr()))
                        .collect(Collectors.toList()))
                .setRepositories(entity.getRepoNames()
                        .stream()
                        .map(EndpointRdyRepoName::getName)
                        .collect(Collectors.toList()))
                .setEnabled(entity.getEnabled());
    }

    /**
     * Each CIDR and repository-name child gets a back-reference to the same parent instance, which
     * is why repo is declared before the chain that the lambdas capture; the DTO id is not copied.
     */
    private EndpointRdySettingsRepo convertToEntity(ReadinessSettingsRepoDto dto) {
        EndpointRdySettingsRepo repo = new EndpointRdySettingsRepo();
        return repo
                .setName(dto.getName())
                .setOsName(dto.getOsName())
                .setCidrList(dto.getCidr().stream()
                        .map(cidr -> new EndpointRdyRepoCidr().setCidr(ip2BinConverter.cidr2bin(cidr)).setRepository(repo))
                        .collect(Collectors.toList()))
                .setRepoNames(dto.getRepositories()
                        .stream()
                        .map(name -> new EndpointRdyRepoName().setName(name).setRepository(repo))
                        .collect(Collectors.toList()))
                .setEnabled(dto.isEnabled());
    }
}
