/*
 * Carries a user's id, names, email, admin flag and licence acceptance, copied from an AppUser by
 * from. Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package com.branovia.licence.management.api.response;

import com.branovia.model.AppUser;

import lombok.Data;

@Data
public class CurrentTrialUserResponse {
    private Long id;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Both flags are primitives, so a new response reads false until from sets them.
     */
    private boolean admin;
    private boolean licenseAccepted;

    /**
     * Copies the logged-in user's identity; the password and API key are not exposed.
     */
    public static CurrentTrialUserResponse from(AppUser user) {
        CurrentTrialUserResponse response = new CurrentTrialUserResponse();
        response.setId(user.getId());
        response.setUsername(user.getUsername());
        response.setFirstName(user.getFirstName());
        response.setLastName(user.getLastName());
        response.setEmail(user.getEmail());
        response.setAdmin(user.isAdmin());
        response.setLicenseAccepted(user.isLicenseAccepted());
        return response;
    }
}
