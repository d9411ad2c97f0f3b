/*
 * Validates, versions, audits and persists agent discovery file uploads, and reads them back.
 * create parses the content as JSON, requires an admin, derives the version from a SHA-256 hash of
 * the content, stamps the creator and time, writes an audit entry and saves. readMostUpdated
 * relies on the repository's newest-by-createdOn lookup. All public methods are @PermitAll, and
 * create does its own role check.
 */
package com.branovia.management.agents.discovery.services;

import com.github.fge.jackson.JsonLoader;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.agents.discovery.dto.AgentDiscoveryFileDto;
import com.branovia.management.agents.discovery.entities.AgentDiscoveryFile;
import com.branovia.management.agents.discovery.repositories.AgentDiscoveryFileRepository;
import com.branovia.model.LongText;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.annotation.security.PermitAll;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AgentDiscoveryFileServiceImpl implements AgentDiscoveryFileService {

    @Autowired
    private TimeService timeService;

    @Autowired
    private LogService logService;

    @Autowired
    private AgentDiscoveryFileRepository repository;

    @Autowired
    private AuthorizationService authorizationService;

    @Override
    @PermitAll // access is checked in validateUserPermission
    @Transactional
    public AgentDiscoveryFile create(String content, String fileName, long fileSize) {
        // Parsing runs before the admin check, so malformed content raises
        // IllegalArgumentException whatever the caller's role.
        verifyJSONValid(content, fileName);
        validateUserPermission();
        // Identical content always gets the same version, which AgentDiscoveryComponent compares
        // to decide whether to notify.
        String version = calcVersion(content);
        AgentDiscoveryFile discoveryFile = new AgentDiscoveryFile()
                .setContent(new LongText().setContent(content))
                .setVersion(version)
                .setCreatedBy(authorizationService.readLoggedInUser())
                .setCreatedOn(timeService.readCurrentDate());
        // Human-readable size for the audit text only, e.g. 2048 bytes becomes "2 KB"; the size is
        // not stored on the entity.
        String size = FileUtils.byteCountToDisplaySize(fileSize);
        logService.auditByLoggedInUser(Messages.message("agents.discovery.upload", new String[0]),
                Messages.message("agents.discovery.create.details", new String[]{fileName, size, version}));
        // The audit entry is written before saving, inside the same transaction.
        return repository.save(discoveryFile);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public AgentDiscoveryFileDto readMostUpdated() {
        AgentDiscoveryFile agentDiscoveryFile = repository.findFirstByOrderByCreatedOnDesc();
        // When no file is stored, the method returns null rather than an empty DTO, so callers
        // must check.
        if (agentDiscoveryFile == null) {
            return null;
        }
        return new AgentDiscoveryFileDto(agentDiscoveryFile.getContent().getContent(),
                agentDiscoveryFile.getVersion());
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<AgentDiscoveryFile> readAll() {
        return repository.findAll();
    }

    /**
     * Audits, then removes every stored discovery file, reusing the upload title key with delete
     * details.
     */
    @PermitAll
    @Transactional
    public void deleteAll() {
        logService.auditByLoggedInUser(Messages.message("agents.discovery.upload", new String[0]),
                Messages.message("agents.discovery.delete.details", new String[0]));
        repository.deleteAll();
    }

    private String calcVersion(String content) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // getBytes uses the platform default charset, so the hash of non-ASCII content depends on
        // that setting.
        md.update(content.getBytes());
        // A 32-byte digest Base64-encodes to 44 characters, ending in one '=' pad.
        return new String(Base64.encode(md.digest()));
    }

    private void verifyJSONValid(String jsonInString, String fileName) {
        try {
            // Parsed only to check syntax; the tree is discarded and the original string is what
            // gets stored.
            JsonLoader.fromString(jsonInString);
        } catch (IOException e) {
            throw new IllegalArgumentException(Messages.message("agents.discovery.error.not.json",
                    new String[]{fileName}));
        }
    }

    /**
     * Throws AccessDeniedException for any non-admin caller.
     */
    private void validateUserPermission() {
        if (!authorizationService.isAdmin()) {
            throw new AccessDeniedException("User has no permission for this operation");
        }
    }
}
