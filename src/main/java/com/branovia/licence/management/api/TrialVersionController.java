/*
 * Exposes trial-licence HTTP endpoints under the experimental/trial prefix plus two unprefixed
 * aliases, and wraps each result in a 200 response. The GET handlers return the logged-in user,
 * the boolean from checkIfTrialExpired, a restriction flag and the trial state. The two POST
 * handlers pass an unlock code to doActivate and differ only in the boolean flag they send with
 * it. The controller holds no state of its own beyond the two constructor-injected services.
 */
package com.branovia.licence.management.api;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.licence.management.api.request.LicenceUnlockKey;
import com.branovia.licence.management.api.response.CurrentTrialUserResponse;
import com.branovia.licence.management.api.response.TrailStateResponse;
import com.branovia.licence.management.model.TrialRestrictionDto;
import com.branovia.licence.management.model.TrialStateDto;
import com.branovia.licence.management.service.LicenceManagementService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.exceptions.PermissionException;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class TrialVersionController {
    private final AuthorizationService authorizationService;
    private final LicenceManagementService licenceManagementService;

    @GetMapping(value = "experimental/trial/user", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<CurrentTrialUserResponse> user() {
        AppUser loggedInUser = authorizationService.readLoggedInUser();
        return ResponseEntity.ok(CurrentTrialUserResponse.from(loggedInUser));
    }

    @GetMapping(value = "experimental/trial", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<Boolean> trial() {
        return ResponseEntity.ok(licenceManagementService.checkIfTrialExpired());
    }

    @GetMapping(value = "experimental/trial/check-restriction", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<Boolean> checkRestriction() {

        // Only the restricted flag reaches the client; everything else in the returned DTO is
        // dropped here.
        TrialRestrictionDto licenceRestriction = licenceManagementService.checkIfActionsRestrictedWithTrial();
        return ResponseEntity.ok(licenceRestriction.isRestricted());
    }

    /**
     * Both paths map to this handler, so the unprefixed trial-state path returns exactly the same
     * body as the experimental one.
     */
    @GetMapping(value = {"experimental/trial/state", "trial-state"}, produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<TrailStateResponse> trialState() {
        TrialStateDto trialState = licenceManagementService.trialState();
        return ResponseEntity.ok(TrailStateResponse.from(trialState));
    }

    @PostMapping(value = "experimental/trial/activate", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<Boolean> activate(@RequestBody LicenceUnlockKey unlockKey) throws PermissionException {
        // Passes true as the second argument, which is the only thing separating this endpoint
        // from activateFromLoginPage; a PermissionException from the service propagates out of the
        // handler.
        boolean activationCodeApplyResult = licenceManagementService.doActivate(unlockKey.getCode(), true);
        return ResponseEntity.ok(activationCodeApplyResult);

    }

    /**
     * This alias has no experimental prefix and calls doActivate with false.
     */
    @PostMapping(value = "trial-activate", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<Boolean> activateFromLoginPage(@RequestBody LicenceUnlockKey unlockKey) throws PermissionException {
        boolean activationCodeApplyResult = licenceManagementService.doActivate(unlockKey.getCode(), false);
        return ResponseEntity.ok(activationCodeApplyResult);

    }
}
