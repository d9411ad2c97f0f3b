/*
 * Answers licence and trial questions for the rest of the application and applies unlock keys,
 * using LicenceKeyFileProcessor as the only store of licence state. An unlock key is decoded,
 * parsed into an UnlockKeyDto and checked against the current licence data before it is written to
 * the licence file. Trial checks first compare the stored validity string with the literal
 * "UNLIMITED". Only when it differs do they parse it as a 'yyyy-MM-dd HH:mm:ss' local date-time.
 * Endpoint limits compare the count of installed endpoints with a configured maximum. Each check
 * re-reads the licence file, so one call can read it several times.
 */
package com.branovia.licence.management.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.dao.EndpointServerDao;
import com.branovia.licence.management.model.TrialRestrictionDto;
import com.branovia.licence.management.model.TrialStateDto;
import com.branovia.licence.management.security.LicenceKeyDto;
import com.branovia.licence.management.security.UnlockKeyDto;
import com.branovia.licence.management.service.migration.OldTrialCheckService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.utils.crypto.Obfuscator;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LicenceManagementServiceImpl implements LicenceManagementService {
   private static final Logger log = LoggerFactory.getLogger(LicenceManagementServiceImpl.class);

   private final AuthorizationService authorizationService;
   private final EndpointServerDao endpointServerDao;
   private final LicenceKeyFileProcessor licenceKeyFileProcessor;
   private final ObjectMapper objectMapper;
   private final OldTrialCheckService oldTrialCheckService;

   /**
    * Read as a string with a default of 50 and parsed on each use. A non-numeric value makes
    * Integer.parseInt throw NumberFormatException in the restriction and state checks.
    */
   @Value("${jetpatch.trial.endpoints.max:50}")
   private String maxEpsCount;


   /**
    * Migrates the trial state of an existing system after an upgrade.
    *
    * - if after upgrade system was in trial -> this trial will be continued with settings from old version
    * - if after upgrade system was in full version -> license to full version
    * - if after upgrade there was no trial -> the after-upgrade unlock key settings are applied
    */
   public void migrateTrialForExistingCustomer() {
      // The check has three results: null means there is no trial record, false means a full
      // version, and true means a running trial whose end date is carried over.
      final Boolean wasTrial = oldTrialCheckService.checkIfTrialAfterUpgrade();
      if (wasTrial == null) {
         log.info("Existing system is not trial");
         licenceKeyFileProcessor.applyUnlockKey(UnlockKeyDto.constructForAfterUpgrade(null, false), null);
      } else if (!wasTrial) {
         log.info("Existing system is full version");
         licenceKeyFileProcessor.activateFullVersion();
      } else {
         log.info("Existing system is trial. Limitation will be migrated");
         final Long validUntilDateAfterUpgrade = oldTrialCheckService.getValidUntilDateAfterUpgrade();
         if (validUntilDateAfterUpgrade != null) {
            // The old end date arrives as epoch milliseconds and is rendered in the system default
            // zone, in the same pattern the trial checks parse. For example, 0 in a UTC zone
            // becomes '1970-01-01 00:00:00'.
            final DateTimeFormatter formatter =
                  new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss").toFormatter();
            try { //processing and formatting of date from old version
               final String validUntilDateAfterUpgradeFormatted =
                     LocalDateTime.ofInstant(Instant.ofEpochMilli(validUntilDateAfterUpgrade),
                        ZoneId.systemDefault())
                                  .format(formatter);
               licenceKeyFileProcessor.applyUnlockKey(UnlockKeyDto.constructForAfterUpgrade(
                                                           validUntilDateAfterUpgradeFormatted, false), null);
            } catch (DateTimeException e) {
               log.error("Wrong original start date after upgrade. Cannot be formatted to 'yyyy-MM-dd HH:mm:ss'");
               licenceKeyFileProcessor.applyUnlockKey(UnlockKeyDto.constructForAfterUpgrade(null, false), null);
            }
         } else {
            // With no stored end date, the same after-upgrade settings as the non-trial case are
            // applied.
            licenceKeyFileProcessor.applyUnlockKey(UnlockKeyDto.constructForAfterUpgrade(null, false), null);
         }
      }
   }

   public void adjustOnFirstLogin() {
      log.info("LicenceKey is going to be adjusted by changing first install date");

      licenceKeyFileProcessor.adjustLicenceKeyOnFirstLogin();
   }

   @Override
   public boolean doActivate(String unlockKey, boolean secured) throws PermissionException {
      // When secured is false, no user is looked up and no permission check runs.
      if (secured) {
         AppUser loggedInUser = authorizationService.readLoggedInUser();
         if (!loggedInUser.isAdmin()) {
            log.warn("User [{}] without admin privileges was trying to extend trial period", loggedInUser.getUsername());
            throw new PermissionException();
         }
      }

      return validateAndApplyUnlockKey(unlockKey);
   }

   /**
    * A key that fails to parse returns false without being validated. Because of the &&
    * short-circuit, the licence file is written only when every validation check has passed.
    */
   private boolean validateAndApplyUnlockKey(String unlockKey) {
      UnlockKeyDto unlockKeyDto = parseUnlockKey(unlockKey);
      if (unlockKeyDto == null) {
         return false;
      }
      final boolean validationResult = validateUnlockKey(unlockKeyDto, unlockKey);

      return validationResult && licenceKeyFileProcessor.applyUnlockKey(unlockKeyDto, unlockKey);
   }

   private UnlockKeyDto parseUnlockKey(String unlockKey) {
      String unlockKeyData = deObfuscateUnlockKey(unlockKey);

      try {
         return objectMapper.readValue(unlockKeyData, UnlockKeyDto.class);
      } catch (JsonProcessingException e) {
         log.error("Parsing deobfuscated unlock key failed. Reason: {}", e.getMessage());
         return null;
      }
   }

   private String deObfuscateUnlockKey(String unlockKey) {
      try {
         return new Obfuscator("{UNLOCK_KEY_OBFUSCATOR_KEY_HIDDEN_SALT}").deObfuscate(unlockKey);
      } catch (RuntimeException e) {
         log.error("Deobfuscating unlock key failed because of {}. Unlock key cannot be applied",
               e.getMessage());
         throw new IllegalArgumentException("Provided Unlock key is not valid");
      }
   }

   /**
    * The checks do not stop at the first failure, so each mismatch is logged before the combined
    * result is returned. A key that matches the version and hostname is still refused if it equals
    * the last applied key. A blank stored key turns that check off.
    */
   private boolean validateUnlockKey(UnlockKeyDto unlockKeyDto, String unlockKey) {
      LicenceKeyDto licenceKeyDto = licenceKeyFileProcessor.readLicenceData();

      boolean result = true;

      if (!licenceKeyDto.getJetPatchVersion().equals(unlockKeyDto.getJetPatchVersion())) {
         log.warn("UnlockKey was prepared for another JetPatch version -> {}", unlockKeyDto.getJetPatchVersion());
         result = false;
      }
      if (!licenceKeyDto.getHostname().equals(unlockKeyDto.getHostname())) {
         log.warn("UnlockKey was prepared for another host -> {}", unlockKeyDto.getHostname());
         result = false;
      }

      String lastAppliedUnlockKey = licenceKeyDto.getLastAppliedUnlockKey();
      if (StringUtils.isNotBlank(lastAppliedUnlockKey) && unlockKey.equals(lastAppliedUnlockKey)) {
         log.warn("Provided unlockKey was applied already");
         result = false;
      }
      return result;
   }


   /**
    * Returns the raw file contents, or an empty string when the file cannot be read.
    */
   public String readLicenceKey() {
      return licenceKeyFileProcessor.retrieveLicenceKey();
   }

   @Override
   @Transactional(readOnly = true)
   public boolean checkIfTrialExpired() {
      // The unlimited check runs first, so checkIfTrialPeriodExpired never tries to parse the
      // literal 'UNLIMITED' as a date.
      return !checkIfValidUntilDateIsUnlimited() && checkIfTrialPeriodExpired();
   }

   @Override
   @Transactional(readOnly = true)
   public TrialRestrictionDto checkIfActionsRestrictedWithTrial() {
      TrialRestrictionDto trialRestrictionDto = new TrialRestrictionDto();

      int maxEndpointServers = Integer.parseInt(maxEpsCount);
      trialRestrictionDto.setMaxEps(maxEndpointServers);

      // With a time-limited licence, the date limitation is flagged and endpoints are counted only
      // while the trial is still running. With unlimited time but limited endpoints, only the
      // count is checked.
      if (!checkIfValidUntilDateIsUnlimited()) {
         boolean trialPeriodExpired = checkIfTrialPeriodExpired();
         trialRestrictionDto.setDateUntilLimitation(trialPeriodExpired);
         if (!trialPeriodExpired) {

            int managedEpCount = installedEpCount();
            trialRestrictionDto.setManagedEps(managedEpCount);
            // The comparison is strictly greater: with the default maximum of 50, 50 installed
            // endpoints are allowed and 51 are limited.
            trialRestrictionDto.setEpCountLimitation(managedEpCount > maxEndpointServers);
         }
      } else if (!licenceKeyFileProcessor.hasUnlimitedEpsCount()){
         int managedEpCount = installedEpCount();
         trialRestrictionDto.setManagedEps(managedEpCount);
         trialRestrictionDto.setEpCountLimitation(managedEpCount > maxEndpointServers);
      }
      return trialRestrictionDto;
   }

   @Override
   @Transactional(readOnly = true)
   @PermitAll
   public TrialStateDto trialState() {
      boolean unlimitedEps = licenceKeyFileProcessor.hasUnlimitedEpsCount();
      boolean isValidUntilDateUnlimited = checkIfValidUntilDateIsUnlimited();
      // The system is reported as not in trial only when both time and endpoint count are
      // unlimited. Otherwise trial data is built, with expiry 0 and days left null when only the
      // time is unlimited.
      if (isValidUntilDateUnlimited && unlimitedEps) {
         return TrialStateDto.notTrial();
      } else {
         return TrialStateDto.builder()
                             .trial(true)
                             .timeUnlimited(isValidUntilDateUnlimited)
                             .installedEndpoints(installedEpCount())
                             .maxEndpointsCount(Integer.parseInt(maxEpsCount))
                             .expireDateInMillis(calculateExpireDate(isValidUntilDateUnlimited))
                             .trialDaysLeft(
                                   isValidUntilDateUnlimited ? null : calculateTrialDaysLeft())
                             .build();
      }
   }

   private boolean checkIfValidUntilDateIsUnlimited() {
      return Objects.equals("UNLIMITED", licenceKeyFileProcessor.readValidUntil());
   }

   /**
    * Compares the local clock with the stored end date, neither of which has a zone. The caller
    * must have ruled out 'UNLIMITED' first, or the parse fails.
    */
   private boolean checkIfTrialPeriodExpired() {
      LocalDateTime validUntil = LocalDateTime.parse(licenceKeyFileProcessor.readValidUntil(),
            new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss").toFormatter());
      return LocalDateTime.now().isAfter(validUntil);
   }

   /**
    * Days are counted from the later of now and the first install date up to the end date,
    * truncated to whole days. For example, with the end 36 hours ahead and the first install in
    * the past, the result is 1. Once the end date has passed, it returns 0.
    */
   private Integer calculateTrialDaysLeft() {
      LicenceKeyDto licenceKeyDto = licenceKeyFileProcessor.readLicenceData();
      LocalDateTime from = LocalDateTime.parse(licenceKeyDto.getFirstInstallDate(),
            new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss").toFormatter());
      LocalDateTime until = LocalDateTime.parse(licenceKeyDto.getValidUntilDate(),
            new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss").toFormatter());

      LocalDateTime now = LocalDateTime.now();
      if (now.isAfter(until)) {
         return 0;
      } else {
         if (now.isAfter(from)) {
            from = now;
         }
         return Long.valueOf(ChronoUnit.DAYS.between(from, until)).intValue();
      }

   }

   /**
    * Loads every endpoint server and counts those whose vlink status is INSTALLED, then narrows
    * the count to int.
    */
   private int installedEpCount() {
      return (int) endpointServerDao.getAll().stream()
                                    .filter(ep -> ep.getVlinkStatus() == VLinkStatus.INSTALLED)
                                    .count();
   }

   /**
    * Returns 0 as the marker for no expiry. Otherwise the stored local end date is placed in the
    * system default zone and converted to epoch milliseconds.
    */
   private Long calculateExpireDate(final boolean isValidUntilDateUnlimited) {
      if (isValidUntilDateUnlimited) {
         return 0L;
      } else {
         String validUntil = licenceKeyFileProcessor.readValidUntil();
         LocalDateTime until = LocalDateTime.parse(validUntil,
               new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss").toFormatter());
         return until.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
      }
   }

   /**
    * Spring supplies all five collaborators through this constructor, and each is used by the
    * methods above.
    */
   @Autowired
   public LicenceManagementServiceImpl(final AuthorizationService authorizationService,
         final EndpointServerDao endpointServerDao,
         final LicenceKeyFileProcessor licenceKeyFileProcessor,
         final ObjectMapper objectMapper, final OldTrialCheckService oldTrialCheckService) {
      this.authorizationService = authorizationService;
      this.endpointServerDao = endpointServerDao;
      this.licenceKeyFileProcessor = licenceKeyFileProcessor;
      this.objectMapper = objectMapper;
      this.oldTrialCheckService = oldTrialCheckService;
   }
}
