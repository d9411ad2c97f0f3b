/*
 * Declares the service for importing vulnerability data from uploaded files into PgComputer and
 * UpdatePatch records, each tied to a PgVulnerabilityParser. It covers parsing, matching against
 * persisted computers, linking computers to patches, saving, and clearing a parser's or provider's
 * data. preImportTasks takes a parser and returns computers, and postImportTasks takes the full
 * collection of imported computers.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.VulnerabilityProviderDto;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.utils.Pair;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.web.multipart.MultipartFile;

public interface VulnerabilitiesParsersService {
    /**
     * Interface constants are implicitly public static final, so every implementation and caller
     * shares this one value.
     */
    String DEF_CATEGORY = "Unknown";

    Collection<VulnerabilityProviderDto> getVulnerabilityProviders();

    /**
     * Returns the parsed computers paired with an Exception, so a failure can come back as a value
     * next to results, besides the two declared checked exceptions.
     */
    Pair<Collection<PgComputer>, Exception> parseFile(MultipartFile file, String fileType, String parserName) throws IOException, PermissionException;

    PgComputer createUnmanagedPgComputer(String ip, String hostname);

    PgVulnerabilityParser getVulnerabilityParserByName(String parserName);

    void updateParserLastImportDate(PgVulnerabilityParser parser);

    UpdateOrigin getUpdateOrigin(final String fileName, final boolean newImport, PgVulnerabilityParser parser);

    List<PgComputer> preImportTasks(PgVulnerabilityParser parser, final boolean newImport);

    void postImportTasks(Collection<PgComputer> allImportedComputers);

    void linkCompToPatches(PgComputer pgComputer, Set<UpdatePatch> updates, PgVulnerabilityParser pgVulnerabilityParser);

    UpdatePatch createUnmanagedPatch(PgComputer computer, String patchId);

    Map<String, PgVulnerabilityParser> getPgVulnerabilityParsers();

    /**
     * The wildcard key type lets callers pass maps keyed by any type.
     */
    void savePatches(Map<?, UpdatePatch> updatesMap);

    void saveComputers(Map<?, PgComputer> computerMap);

    void deleteAllByComputerManagementAndEmptyParsers();

    Collection<PgComputer> clearDataByProviderName(String provider) throws IOException, PermissionException;

    /**
     * filters is an array of strings, so a caller can pass several filters or none.
     */
    List<PgComputer> clearComputersDataByVulnParser(PgVulnerabilityParser pgVulnerabilityParser, Collection<PgComputer> csvComputers, final String[] filters);

    void clearPatchesDataNotInList(PgVulnerabilityParser pgVulnerabilityParser, Collection<UpdatePatch> nonAssociatedUpdates);

    PgComputer matchPersistedComputer(String computerId, String ip, String domain);

    List<UpdatePatch> filterByOS(PgComputer persistedComputer, List<UpdatePatch> updates);

    /**
     * Returns a boolean instead of throwing, leaving the caller to act on the outcome.
     */
    boolean updateOrigin(UpdateOrigin updateOrigin, UpdatePatch updatePatch);
}
