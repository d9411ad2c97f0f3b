package com.branovia.licence.management.service.migration;

import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.utils.crypto.Obfuscator;

import java.time.Duration;
import java.util.Base64;
import java.util.function.Function;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OldTrialCheckService {

    private static final String TRIAL_SALT_KEY = Base64.getEncoder().encodeToString("TRIAL_SALT_PLACEHOLDER".getBytes());
    private static final Obfuscator OBFUSCATOR = new Obfuscator(TRIAL_SALT_KEY);

    private static final String OLD_TRIAL_STATUS_FLAG_KEY = "StmbX/Rh/sJZhXiDVqzdiAIBciqh6P6zhX/q9Rki/BkQQj2oA24r7u4y7c6jdXsz";
    private static final String OLD_TRIAL_START_PERIOD_KEY = "PubH05f8fwQvW4vPZYMi65wW8gsVLXJFYW+7BkqrPi0FydZs75QCtmSEBi16Yx9G";
    private static final String OLD_TRIAL_EXTENDED_PERIOD_ENABLED_FLAG_KEY = "ITum2xCsBAi1d6NcrT2EO3VBj7BAPb5QY5lJfvd4zo5N7lEoR8/umQRkiCwRmiNR";
    private static final String OLD_TRIAL_DOUBLE_EXTENDED_PERIOD_ENABLED_FLAG_KEY = "x7KB8DCkrMlFus6jNprrphlqUqtTPfBEnnP0RqjBqfVJzTtmnsmww/wYWsehbvXn";

    @Autowired
    private ConfigurationService configurationService;

    /**
     * BooleanUtils.toBooleanObject returns null for text it does not recognise, so a flag can come
     * back true, false or null.
     */
    private final Function<Configuration, Boolean> deObfuscateConfigurationValueToBooleanFunction = c -> {
        String trialStatusObfuscated = c.getValue();
        return BooleanUtils.toBooleanObject(OBFUSCATOR.deObfuscate(trialStatusObfuscated));
    };

    public Boolean checkIfTrialAfterUpgrade() {
        return retrieveValueFromConfiguration(OLD_TRIAL_STATUS_FLAG_KEY, deObfuscateConfigurationValueToBooleanFunction);
    }

    /**
     * Adds 90, 60 or 30 days to the start date, or returns null when no usable start date exists.
     */
    public Long getValidUntilDateAfterUpgrade() {
        Long startDate = getStartDateAfterUpgrade();
        if (startDate == null) {
            return null;
        }

        // The 90-day flag is checked before the 60-day one, so when both are true the longer
        // period wins. For example, a start of 0 with only the 60-day flag true gives
        // 5,184,000,000 ms.
        Boolean secondExtendedLevel = retrieveValueFromConfiguration(OLD_TRIAL_DOUBLE_EXTENDED_PERIOD_ENABLED_FLAG_KEY, deObfuscateConfigurationValueToBooleanFunction);
        // A null flag counts as false.
        if (secondExtendedLevel != null && secondExtendedLevel) {
            return startDate + Duration.ofDays(90).toMillis();
        }

        Boolean firstExtendedLevel = retrieveValueFromConfiguration(OLD_TRIAL_EXTENDED_PERIOD_ENABLED_FLAG_KEY, deObfuscateConfigurationValueToBooleanFunction);
        if (firstExtendedLevel != null && firstExtendedLevel) {
            return startDate + Duration.ofDays(60).toMillis();
        }

        return startDate + Duration.ofDays(30).toMillis();
    }

    private Long getStartDateAfterUpgrade() {
        return retrieveValueFromConfiguration(OLD_TRIAL_START_PERIOD_KEY, c -> {
            try {
                // Long.parseLong also throws NumberFormatException on null text, so that case is
                // caught below as well.
                return Long.parseLong(OBFUSCATOR.deObfuscate(c.getValue()));
            } catch (NumberFormatException e) {
                // an unparsable start date counts as missing
            }

            return null;
        });
    }

    /**
     * Skips the processor and returns null when the key is absent. The processor may itself return
     * null.
     */
    private <T> T retrieveValueFromConfiguration(String key, Function<Configuration, T> processor) {
        Configuration configuration = configurationService.readByKey(key);
        if (configuration != null) {
            return processor.apply(configuration);
        }
        return null;
    }
}
