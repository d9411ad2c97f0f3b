package com.branovia.licence.management.security;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Fields to construct unlock key. Used for validation against licence key restrictions.
 * Note: UnlockKeyDto represents presented unlock key. Licence Key is represented by @LicenceKeyDto.
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UnlockKeyDto {

    private String jetPatchVersion;
    private String hostname;
    private String validUntilDate;
    private Boolean hasUnlimitedEps;

    /**
     * Construct an unlock key carrying only the valid until date and the unlimited endpoints flag.
     *
     * @param validUntilDate valid until date to apply from presented key to already installed instance.
     * @param hasUnlimitedEps has unlimited Eps
     * @return for after install procedure.
     */
    public static UnlockKeyDto constructForAfterUpgrade(String validUntilDate, Boolean hasUnlimitedEps) {
        // Version and hostname stay null, so only the date and the unlimited endpoints flag are
        // carried. Either may itself be null.
        return new UnlockKeyDto(
            null,
            null,
            validUntilDate,
            hasUnlimitedEps);
    }
}
