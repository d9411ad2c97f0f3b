package com.branovia.licence.management.api.request;

import lombok.Data;

/**
 * Request body carrying the unlock (activation) code a user enters.
 */
@Data
public class LicenceUnlockKey {
    private String code;
}
