package com.branovia.licence.management.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.licence.management.collector.LicenceKeyInformationCollector;
import com.branovia.licence.management.security.LicenceKeyDto;
import com.branovia.licence.management.security.UnlockKeyDto;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.crypto.Obfuscator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenceKeyFileProcessor {
   private static final Logger log = LoggerFactory.getLogger(LicenceKeyFileProcessor.class);

   // separates the obfuscated licence data from its obfuscator key in the licence file
   private static final String OBFUSCATOR_KEY_DELIMITER = "bcevVJdbzF0+g3nDa3ADurEyNBjPrVHWG0H1/mFmTO4=";

   @Autowired
   private ObjectMapper objectMapper;
   @Autowired
   private BranoviaProperties branoviaProperties;
   @Autowired
   private LicenceKeyInformationCollector currentDateTimeLicenceKeyInformation;


   /**
    * Returns a new, empty LicenceKeyDto in three cases: the file is blank, it is unreadable, or
    * the decoded text is not valid JSON for the DTO. Callers therefore get an object rather than
    * null in those cases.
    */
   public LicenceKeyDto readLicenceData() {
      String[] encodedValues = retrieveEncodedValues();

      if (encodedValues.length == 0) {
         return new LicenceKeyDto();
      }

      // Index 0 is the encoded licence JSON and index 1 is the key it was encoded with, which is
      // the order updateLicenceKeyFile writes them in.
      final String licenceData = new Obfuscator(encodedValues[1]).deObfuscate(encodedValues[0]);

      try {
         return objectMapper.readValue(licenceData, LicenceKeyDto.class);
      } catch (JsonProcessingException e) {
         log.error("Parsing Licence key file data failed. Reason: {}", e.getMessage());
         return new LicenceKeyDto();
      }
   }

   /**
    * An empty array means there is no licence content, and callers test for length zero before
    * indexing.
    */
   private String[] retrieveEncodedValues() {
      String licenceKeyData = retrieveLicenceKey();
      if (StringUtils.isBlank(licenceKeyData)) {
         return new String[0];
      }
      // String.split takes a regex, so this is the delimiter constant with its '+' escaped, and
      // the two must change together.
      return licenceKeyData.split("bcevVJdbzF0\\+g3nDa3ADurEyNBjPrVHWG0H1/mFmTO4=");
   }

   /**
    * A read failure is logged and gives an empty string, which retrieveEncodedValues treats like a
    * blank file.
    */
   public String retrieveLicenceKey() {
      String licenceKey = "";
      try {
         licenceKey = FileUtils.readFileToString(licenceKeyFile(), StandardCharsets.UTF_8);
      } catch (IOException e) {
         log.error("Licence key file is missing. Reason: {}", e.getMessage());
      }

      return licenceKey;
   }

   public String readValidUntil() {
      return readLicenceData().getValidUntilDate();
   }

   public Boolean hasUnlimitedEpsCount() {
      // A missing flag in the licence data counts as unlimited endpoints.
      return BooleanUtils.toBooleanDefaultIfNull(readLicenceData().getHasUnlimitedEps(), true);
   }

   public void activateFullVersion() {
      LicenceKeyDto licenceKeyDto = readLicenceData();
      // The service compares readValidUntil against the literal "UNLIMITED" to decide that the
      // time limit is lifted.
      licenceKeyDto.setValidUntil("UNLIMITED");
      licenceKeyDto.setHasUnlimitedEps(Boolean.TRUE);

      String licenceKeyDtoAsString = marshalLicenceKeyDto(licenceKeyDto);

      boolean updateResult = updateLicenceKeyFile(licenceKeyDtoAsString);
      if (!updateResult) {
         log.error("Activation full version failed");
      }
   }

   /**
    * Returns an empty string if Jackson cannot serialise the DTO, and the failure is only logged.
    */
   private String marshalLicenceKeyDto(LicenceKeyDto licenceKeyDto) {
      String licenceKeyDtoAsString = "";
      try {
         licenceKeyDtoAsString = objectMapper.writeValueAsString(licenceKeyDto);
      } catch (JsonProcessingException e) {
         log.error("Marshaling licence key data from dto failed. Reason: {}", e.getMessage());
      }
      return licenceKeyDtoAsString;
   }

   /**
    * Re-reads the file instead of taking the key as a parameter, so the existing key is reused. It
    * returns false without writing when the file is blank or missing, so a licence file must exist
    * before any update can succeed.
    */
   private boolean updateLicenceKeyFile(String licenceKeyDtoAsString) {
      String[] encodedValues = retrieveEncodedValues();

      if (encodedValues.length == 0) {
         return false;
      }

      String licenceObfuscatorKey = encodedValues[1];

      // Writing the layout as data, delimiter, key lets readLicenceData split and decode what is
      // written here.
      final String uniqueCode = new Obfuscator(licenceObfuscatorKey).obfuscate(licenceKeyDtoAsString)
                                    + OBFUSCATOR_KEY_DELIMITER + licenceObfuscatorKey;
      File licenceFile = licenceKeyFile();
      try {
         FileUtils.writeStringToFile(licenceFile, uniqueCode, StandardCharsets.UTF_8);
      } catch (IOException e) {
         log.error("Updating licence key file [{}] failed because of {}", licenceFile.getAbsolutePath(), e.getMessage());
         return false;
      }
      return true;
   }
   /**
    * Stamps the first install date from the collector and resets the validity through the
    * setValidUntil overload that takes a number. The result of the write is not checked.
    */
   public void adjustLicenceKeyOnFirstLogin() {
      LicenceKeyDto licenceKeyDto = readLicenceData();

      String firstLoginDate = currentDateTimeLicenceKeyInformation.endpointInformation();
      log.info("New LicenceKey's firstInstallDate is {}", firstLoginDate);
      licenceKeyDto.setFirstInstallDate(firstLoginDate);
      licenceKeyDto.setValidUntil(0);

      String licenceKeyDtoAsString = marshalLicenceKeyDto(licenceKeyDto);
      updateLicenceKeyFile(licenceKeyDtoAsString);
   }

   public boolean applyUnlockKey(UnlockKeyDto unlockKeyDto, final String unlockKey) {
      LicenceKeyDto licenceKeyDto = readLicenceData();

      licenceKeyDto.setValidUntil(unlockKeyDto.getValidUntilDate());
      licenceKeyDto.setHasUnlimitedEps(unlockKeyDto.getHasUnlimitedEps());
      // Stored so the service can refuse the same unlock key if it is offered again.
      licenceKeyDto.setLastAppliedUnlockKey(unlockKey);

      String licenceKeyDtoAsString = marshalLicenceKeyDto(licenceKeyDto);
      return updateLicenceKeyFile(licenceKeyDtoAsString);
   }

   /**
    * The path is resolved again on each call from the configured licence directory.
    */
   private File licenceKeyFile() {
      return new File(branoviaProperties.getLicenceKeyPath(), "licence.key");
   }



}
