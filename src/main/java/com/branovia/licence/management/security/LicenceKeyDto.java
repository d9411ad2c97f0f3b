/*
 * Holds licence key fields and derives validUntilDate either from a day count added to
 * firstInstallDate or from a supplied string. The string setter falls back to the day-count
 * default when given blank input, keeps the UNLIMITED marker unchanged, and stores any other value
 * that parses with the shared pattern. If that value does not parse, it stores a date 30 days from
 * the current UTC time instead. Each dated path writes the result in the same 'yyyy-MM-dd
 * HH:mm:ss' form.
 */
package com.branovia.licence.management.security;

import static com.branovia.licence.management.collector.LicenceKeyValueConstants.LICENCE_KEY_DATETIME_FORMAT;
import static com.branovia.licence.management.security.LicenceManagementConstants.FULL_VERSION_UNTIL_DATE_VALUE;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Class for licence key fields.
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LicenceKeyDto {

    private static final Logger log = LoggerFactory.getLogger(LicenceKeyDto.class);

    private String jetPatchVersion;
    private String firstInstallDate;
    /*
     * 'yyyy-MM-dd HH:mm:ss' format for value representing date -> UNLIMITED value for full licence (no restrictions).
     */
    private String validUntilDate;
    private String hostname;

    /**
     * Hidden licence type is 'enterprise'.
     */
    private Boolean hasUnlimitedEps;
    /**
     * Used to compare presented unlock key to apply (test it against current one).
     */
    private String lastAppliedUnlockKey;

    /**
     * Requires firstInstallDate to be set in the shared pattern, because a null or malformed value
     * makes the parse below throw.
     */
    public void setValidUntil(int days) {
        if (days < 0) {
            log.error("Wrong number of valid days to apply for licence. Must be greater than 0, but {}", days);
        }
        // Zero falls back to 30 days, so a count of 0 yields the date 30 days after
        // firstInstallDate, at the same time of day.
        var validDays = days == 0 ? 30 : days;

        var formatter = new DateTimeFormatterBuilder().appendPattern(LICENCE_KEY_DATETIME_FORMAT)
            .toFormatter();
        var validUntil = LocalDateTime.parse(this.firstInstallDate, formatter).plusDays(validDays);
        this.validUntilDate = validUntil.format(formatter);
        log.info("LicenceKey's validUntilDate is {}", this.validUntilDate);

    }

    public void setValidUntil(String formattedDateTime) {
        if (StringUtils.isBlank(formattedDateTime)) {
            log.error("Wrong format of valid days to apply for licence. Cannot be empty. Default valid until will be set.");
            // Blank input reuses the day-count default of 30 days after firstInstallDate.
            setValidUntil(0);
        } else if (FULL_VERSION_UNTIL_DATE_VALUE.equals(formattedDateTime)) {
            this.validUntilDate = LicenceManagementConstants.FULL_VERSION_UNTIL_DATE_VALUE;
        } else {
            var formatter = new DateTimeFormatterBuilder().appendPattern(LICENCE_KEY_DATETIME_FORMAT)
                .toFormatter();
            try {
                // The parse only checks the text, so the original string is stored as given, not a
                // reformatted copy.
                formatter.parse(formattedDateTime);
                this.validUntilDate = formattedDateTime;
            } catch (DateTimeParseException e) {
                log.error("Wrong valid until date to apply for licence. Must be in format '{}', but {}", LICENCE_KEY_DATETIME_FORMAT, formattedDateTime);
                // The fallback counts 30 days from the current UTC time, not from firstInstallDate
                // as the day-count setter does.
                this.validUntilDate = LocalDateTime.now(ZoneOffset.UTC).plusDays(30)
                    .format(formatter);
            }
        }
    }
}
