package com.branovia.licence.management.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.licence.management.collector.LicenceKeyInformationCollector;
import com.branovia.licence.management.security.LicenceKeyDto;
import com.branovia.licence.management.security.LicenceManagementConstants;
import com.branovia.management.securestrings.services.ApplicationKeyDaoRepository;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.crypto.Obfuscator;
import com.branovia.vmanage.server.service.UserService;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatterBuilder;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class LicenceKeyInitializerService {
    private final static Logger log = LoggerFactory.getLogger(LicenceKeyInitializerService.class);
    /**
     * One DTO instance lives as long as the bean, so values set in one run remain for the next,
     * including a first install date set earlier.
     */
    private final LicenceKeyDto licenceKeyDto = new LicenceKeyDto();
    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private ApplicationKeyDaoRepository applicationKeyDaoRepository;
    @Autowired
    private LicenceKeyInformationCollector currentDateTimeLicenceKeyInformation;
    @Autowired
    private LicenceKeyInformationCollector hostnameLicenceKeyInformation;
    @Autowired
    private LicenceKeyInformationCollector jetPatchVersionLicenceKeyInformation;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private UserService userService;
    @Autowired
    private LicenceManagementService licenceManagementService;
    /**
     * Kept as a string and parsed with Integer.parseInt only when a validity period is applied; a
     * non-numeric value then throws NumberFormatException.
     */
    @Value("${licence.valid.days.default:30}")
    private String validDays;

    /**
     * Runs asynchronously when async execution is enabled; SneakyThrows lets the IOException from
     * Files.size and readAttributes escape without a throws clause.
     */
    @Async
    @SneakyThrows
    public void issueLicenceKey() {
        File licenceKey = determineLicenceFile();

        if (!licenceKey.exists()) {
            try {
                // Create the parent directories and the empty licence key file
                createFileWithRestrictiveAttributes();
            } catch (IOException e) {
                // A creation failure stops the run before any licence data is written.
                throw new RuntimeException("Failed to create licence key file", e);
            }

            fillUpLicenceKey(licenceKey);
        } else if (Files.size(licenceKey.toPath()) == 0) {
            // An empty existing file is treated as a first install whose date comes from the
            // file's creation time rather than from the current time.
            BasicFileAttributes basicFileAttributes = Files.readAttributes(licenceKey.toPath(), BasicFileAttributes.class);

            final Instant fileCreationTimeInstant = basicFileAttributes.creationTime().toInstant();

            // Converted to local time in the JVM's default zone and formatted to second precision
            // with the pattern yyyy-MM-dd HH:mm:ss.
            final String fileCreationTime = LocalDateTime.ofInstant(fileCreationTimeInstant, ZoneId.systemDefault()).format(new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss").toFormatter());

            // Set before fillUpLicenceKey runs so that its null check keeps this value.
            licenceKeyDto.setFirstInstallDate(fileCreationTime);

            fillUpLicenceKey(licenceKey);
        }
    }

    private void fillUpLicenceKey(File licenceKey) {
        // Add more fixed information to the licence key DTO:
        // - JetPatch version
        // - current machine hostname
        // - first install date

        String jetPatchVersion = jetPatchVersionLicenceKeyInformation.endpointInformation();

        licenceKeyDto.setJetPatchVersion(jetPatchVersion);

        log.info("Licence key updated with JetPatch version: {}", jetPatchVersion);

        String hostName = hostnameLicenceKeyInformation.endpointInformation();

        licenceKeyDto.setHostname(hostName);

        log.info("Licence key updated with machine hostname: {}", hostName);

        // Always fetched, but used only when no install date is set yet.
        String installDate = currentDateTimeLicenceKeyInformation.endpointInformation();

        // Do not set if the setFirstInstallDate is already set
        if (licenceKeyDto.getFirstInstallDate() == null) {
            licenceKeyDto.setFirstInstallDate(installDate);
            log.info("Licence key updated with first install date: {}", installDate);
        }

        // Validity is set only while the first user can still be created; otherwise the DTO keeps
        // whatever valid-until it held, and the log below reports that value either way.
        if (userService.isAllowedToCreateFirstUser()) {
            licenceKeyDto.setValidUntil(Integer.parseInt(validDays));
        }

        log.info("Licence key updated with valid until date: {}", licenceKeyDto.getValidUntilDate());

        String licenceKeyDtoAsString = "";
        try {
            licenceKeyDtoAsString = objectMapper.writeValueAsString(licenceKeyDto);
        } catch (JsonProcessingException e) {
            log.error("Marshaling licence key data from dto failed");
        }

        String obfuscatorKey = applicationKeyDaoRepository.getKey();

        Obfuscator obfuscator = new Obfuscator(obfuscatorKey);

        // Obfuscate the licence key data
        String uniqueCode = obfuscator.obfuscate(licenceKeyDtoAsString) + LicenceManagementConstants.OBFUSCATOR_KEY_SPLITTER + obfuscatorKey;

        try {
            // Overwrites the file as UTF-8; a write failure is only logged, and the trial
            // migration below still runs.
            FileUtils.writeStringToFile(licenceKey, uniqueCode, StandardCharsets.UTF_8);
            log.info("Licence key successfully updated with unique code");
        } catch (IOException e) {
            log.error("Writing unique code into licence key file [{}] failed because of {}", licenceKey.getAbsolutePath(), e.getMessage());
        }

        log.info("Start checking if migrating trial state is needed (existing customer)");
        licenceManagementService.migrateTrialForExistingCustomer();
    }

    private void createFileWithRestrictiveAttributes() throws IOException {
        try {
            File licenceKeyFile = determineLicenceFile();

            // The result of mkdirs is not checked; if the directories cannot be made, createFile
            // below throws an IOException.
            if (!licenceKeyFile.getParentFile().exists()) {
                licenceKeyFile.getParentFile().mkdirs();
            }

            // The canonical path is URL-decoded first, so percent sequences in the configured path
            // become literal characters; createFile throws if the file already exists.
            Files.createFile(Path.of(URLDecoder.decode(licenceKeyFile.getCanonicalPath(), StandardCharsets.UTF_8)));
            log.info("Licence key file successfully created");
        } catch (UnsupportedOperationException e) {
            // Only UnsupportedOperationException is swallowed here; an IOException propagates to
            // issueLicenceKey, which wraps it.
            log.warn("File system may not be POSIX, not applying permissions to generated secret file");
        }
    }

    private File determineLicenceFile() {
        // Only the directory comes from the properties, and it is read on each call, so both
        // callers resolve the same fixed file name.
        return new File(branoviaProperties.getLicenceKeyPath(), "licence.key");
    }
}
