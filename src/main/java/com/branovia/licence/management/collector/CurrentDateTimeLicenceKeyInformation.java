package com.branovia.licence.management.collector;

import static com.branovia.licence.management.collector.LicenceKeyValueConstants.LICENCE_KEY_DATETIME_FORMAT;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatterBuilder;

import org.springframework.stereotype.Component;

/**
 * The current local date and time in the licence key pattern, used as the install / first login date.
 */
@Component
public class CurrentDateTimeLicenceKeyInformation implements LicenceKeyInformationCollector {

    @Override
    public String endpointInformation() {
        return LocalDateTime.now().format(new DateTimeFormatterBuilder().appendPattern(LICENCE_KEY_DATETIME_FORMAT).toFormatter());
    }
}
