package com.branovia.amp.auth;

import com.branovia.amp.AzureAuthCodeProcessStatus;
import com.branovia.amp.AzureDeviceAuthStatus;
import com.branovia.amp.AzureMigrationWorkflow;
import com.branovia.amp.AzureMigrationWorkflowRepository;
import com.branovia.amp.AzureNetworkStatus;
import com.branovia.amp.AzureTenantToken;
import com.branovia.amp.AzureTenantTokenRepository;
import com.branovia.amp.ReadyToPollProjectsEvent;
import com.branovia.azure.deviceauth.AzureAuthException;
import com.branovia.azure.deviceauth.AzureAuthUnreachableException;
import com.branovia.azure.deviceauth.AzureDeviceAuthenticationHelper;
import com.branovia.azure.deviceauth.AzureDeviceCodeResponseDto;
import com.branovia.azure.deviceauth.AzureTokenDto;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.microsoft.aad.adal4j.AuthenticationResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import javax.annotation.PreDestroy;
import javax.annotation.security.PermitAll;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.SerializationUtils;

/**
 * Takes user code from controller, uses it to poll Microsoft Azure for consent.
 */
@Service
public final class AzureDeviceAuthServiceImpl implements AzureDeviceAuthService {
    private static final Logger LOG = LoggerFactory.getLogger(AzureDeviceAuthServiceImpl.class);

    /**
     * Tenant ID for our app's device auth request.
     * Set to 'common' by default for multi-tenant app (i.e. via 'common - Allow users to consent').
     */
    @Value("${azure.deviceauth.tenantid:common}")
    private String tenantId;
    /**
     * Unique ID assigned by Azure to the AMP app.
     */
    @Value("${azure.deviceauth.clientid:YOUR_AZURE_CLIENT_ID}")
    private String clientId;
    /**
     * Makes sure user has at least these long to type the code, or we'll request for a new one for them.
     * Defaults to 1 minute.
     */
    @Value("${azure.deviceauth.code.minlifetime.millis:60000}")
    private long requiredCodeLifetimeMillis;
    /**
     * Connect timeout for HTTP connections towards Azure Auth endpoints.
     * If proxy fails to connect, we have to react in reasonable timespan.
     */
    @Value("${azure.proxy.timeout.connect:10000}")
    private int connectTimeoutMillis;
    /**
     * Read timeout for HTTP connections towards Azure Auth endpoints.
     * If proxy does not respond, we have to react in reasonable timespan.
     */
    @Value("${azure.proxy.timeout.request:20000}")
    private int requestTimeoutMillis;
    /**
     * Where Azure AD (sign-in) and the Azure management API are reached.
     */
    @Value("${azure.login.url:https://login.microsoftonline.com}")
    private String loginUrl;
    @Value("${azure.management.url:https://management.azure.com}")
    private String managementUrl;
    // Our own service beans.
    @Autowired
    private AzureMigrationWorkflowRepository repository;
    @Autowired
    private AzureTenantTokenRepository tenantTokenRepository;
    @Autowired
    private SecureStringService secureStringService;
    // Verification URL presented to the user, filled in with the tenant ID.
    private static final String VERIFICATION_URL_TEMPLATE = "%s/%s/oauth2/deviceauth";
    // Need event publisher to publish the data refresh required event.
    @Autowired
    private ApplicationEventPublisher eventPublisher;
    /**
     * Auth helpers, cached per proxy configuration.
     */
    private final Map<String, AzureDeviceAuthenticationHelper> authHelperCache = new HashMap<>();

    /**
     * Tears down all helpers it's done initializing.
     */
    @PreDestroy
    synchronized void tearDownHelpers() {
        // Every helper ever cached is closed at shutdown, including ones for proxy settings no
        // longer in use.
        for (final AzureDeviceAuthenticationHelper authHelper : authHelperCache.values()) {
            authHelper.close();
        }
    }

    // ------------------------ DEVICE CODE OPERATIONS -----------------------------------------------------------------

    @Override
    @PermitAll
    @Transactional(propagation = Propagation.MANDATORY)
    public boolean hasPresentableUserCode(final AzureMigrationWorkflow workflow) {
        final boolean result;
        // A null workflow or an empty user code is never presentable, and the expiry is not read.
        if (workflow == null || StringUtils.isEmpty(workflow.getAzureAuthUserCode())) {
            result = false;
        } else {
            final long mustNotExpireBefore = System.currentTimeMillis() + requiredCodeLifetimeMillis;
            // A code is presentable only if it stays valid for at least requiredCodeLifetimeMillis
            // more. With the default 60000 and the current time T, a code expiring at T+45s gives
            // false and one expiring at T+60s gives true.
            result = workflow.getAzureAuthCodeExpiresAt().getTime() >= mustNotExpireBefore;
        }
        return result;
    }

    @Override
    @PermitAll
    @Transactional(propagation = Propagation.MANDATORY)
    public boolean obtainNewDeviceCode(final AzureMigrationWorkflow workflow) {
        // The old code is cleared first. On failure the workflow carries no stale code, only the
        // stored error.
        clearCodeFields(workflow);
        boolean haveNewCode = false;
        // The time is taken before the request, so network delay counts against the code's
        // lifetime. For example, expires_in "900" gives an expiry of requestTime + 900000 ms.
        final long requestTime = System.currentTimeMillis();
        LOG.info("Getting new user code for tenant: {}", tenantId);
        try {
            final AzureDeviceCodeResponseDto codeResponse = getAuthHelper(workflow).obtainNewDeviceCode();
            storeCodeFieldsFromResponse(workflow, codeResponse, requestTime);
            haveNewCode = true;
            LOG.info("New user code obtained: {}", codeResponse.user_code);
        } catch (final AzureAuthException e) {
            storeAuthErrorToWorkflow(e, workflow);
            LOG.warn("Failed to obtain user code: {}", e.getMessage());
        }
        return haveNewCode;
    }

    @Override
    @PermitAll
    @Transactional(propagation = Propagation.MANDATORY)
    public boolean clearCodeIfExpired(final AzureMigrationWorkflow workflow) {
        final boolean codeCleared;
        if (workflow == null
                || workflow.getAzureAuthUserCode() == null
                || workflow.getAzureAuthUserCode().isEmpty()) {
            codeCleared = false;
        } else {
            // Has code expired?
            final Date expiresAt = workflow.getAzureAuthCodeExpiresAt();
            // after is strict, so a code expiring exactly now counts as expired.
            if (expiresAt.after(new Date())) {
                codeCleared = false;
            } else {
                LOG.info("User code {} expired at {}, clearing it.",
                        workflow.getAzureAuthUserCode(), toUtcString(expiresAt));
                clearCodeFieldsAndSetExpiredStatus(workflow);
                codeCleared = true;
            }
        }
        return codeCleared;
    }

    private void clearCodeFieldsAndSetExpiredStatus(final AzureMigrationWorkflow workflow) {
        final String lastInteractionId = workflow.getPopupInteractionId();
        LOG.info("Code interaction {} has expired for workflow {}, forgetting user code {}.",
                lastInteractionId, workflow.getId(), workflow.getAzureAuthUserCode());
        // Code has expired. Any popup interaction we thought was still running, it is not.
        workflow.setPopupState(AzureAuthCodeProcessStatus.NO_PROCESS, lastInteractionId, null);
        // Mark this user code as no longer usable so if server is to restart, we don't rush immediately to Azure.
        clearCodeFields(workflow);
        // Need to save our changes or we'll forever think our code has not expired yet.
        repository.saveAndFlush(workflow);
    }

    // ------------------------ TOKEN OPERATIONS -----------------------------------------------------------------------

    @Override
    @PermitAll
    @Transactional(propagation = Propagation.REQUIRED)
    public void refreshAccessTokenIfAboutToExpire(final AzureMigrationWorkflow workflow,
                                                  final long millisAheadOfTime) {
        if (workflow == null) {
            return;
        }
        // This selects tokens expiring before now plus millisAheadOfTime, including ones already
        // expired. For example, 300000 picks every token that expires within the next five
        // minutes.
        final Date expirationThreshold = new Date(System.currentTimeMillis() + millisAheadOfTime);
        final List<AzureTenantToken> tokensAboutToExpire =
                tenantTokenRepository.findByWorkflowIdAndExpiresAtLessThan(workflow.getId(), expirationThreshold);
        // For all token about to expire, must refresh each just in case.
        for (final AzureTenantToken tenantToken : tokensAboutToExpire) {
            String expiresAtStr = toUtcString(tenantToken.getExpiresAt());
            LOG.info("Access token for WF {} expiration is {}, refreshing it.",
                    workflow.getId(), expiresAtStr);
            // This may be null when no serialized result is stored or it fails to deserialize. It
            // is passed to the refresh call anyway.
            final AuthenticationResult prevAuthResult = readAuthResultFrom(tenantToken);
            try {
                final AuthenticationResult authResult = getAuthHelper(workflow).refreshAccessToken(prevAuthResult,
                        tenantToken.getTenantId());
                expiresAtStr = toUtcString(authResult.getExpiresOnDate());
                LOG.info("Storing new access token for workflow {}, valid until {}.", workflow.getId(), expiresAtStr);
                fillTenantAuthResult(tenantToken, authResult);
                tenantTokenRepository.save(tenantToken);
            } catch (final AzureAuthException e) {
                // Refresh failed. Did token expire yet?
                final boolean alreadyExpired = tenantToken.getExpiresAt().before(new Date());
                if (alreadyExpired) {
                    LOG.warn("Failed to refresh Azure access token for user {} in AMP workflow {}, "
                            + "need user to log in again via AMP wizard.", tenantToken.getUserDisplayableId(),
                            workflow.getId());
                    tenantTokenRepository.delete(tenantToken);
                    // This method does not save the workflow itself.
                    workflow.setAzureAuthStatusAndMessage(AzureDeviceAuthStatus.NEW_LOGIN_REQUIRED, null);
                } else {
                    // Refresh failed, but token not expired yet? Will try again later.
                    LOG.warn("Failed to refresh tenant token {} which is about to expire, will try again later.",
                            tenantToken.getUserDisplayableId());
                }
            }
        }
    }

    private AuthenticationResult readAuthResultFrom(final AzureTenantToken tenantToken) {
        final AuthenticationResult prevAuthResult;
        // A null token, or one without a stored result, gives null.
        if (tenantToken == null || tenantToken.getAuthSerializedResult() == null) {
            prevAuthResult = null;
        } else {
            final String serializedAuthResult = secureStringService.read(tenantToken.getAuthSerializedResult());
            prevAuthResult = authResultFromString(serializedAuthResult);
        }
        return prevAuthResult;
    }

    // ---------------------------- UTILITIES --------------------------------------------------------------------------

    private void clearCodeFields(final AzureMigrationWorkflow workflow) {
        if (!StringUtils.isEmpty(workflow.getAzureAuthUserCode())) {
            LOG.info("Discarding user code {}", workflow.getAzureAuthUserCode());
        }
        workflow.setAzureAuthUserCode(null);
        workflow.setAzureAuthDeviceCode(null);
        workflow.setAzureAuthCodePollingIntervalMillis(0L);
        workflow.setAzureAuthCodeIssuedAt(null);
        // The expiry is set to the epoch rather than null, so a cleared code still reads as long
        // expired. clearAuthCodeFields uses null instead.
        workflow.setAzureAuthCodeExpiresAt(new Date(0L));
        workflow.setAzureAuthCodeVerificationUrl(null);
    }

    private void storeCodeFieldsFromResponse(final AzureMigrationWorkflow workflow,
                                             final AzureDeviceCodeResponseDto codeResponse,
                                             final long requestTime) {
        workflow.setAzureAppClientId(clientId);
        workflow.setAzureAppTenantId(tenantId);
        workflow.setAzureAuthUserCode(codeResponse.user_code);
        // The device code is stored encrypted and read back through secureStringService when
        // polling.
        workflow.setAzureAuthDeviceCode(secureStringService.secure(codeResponse.device_code));
        workflow.setAzureAuthCodePollingIntervalMillis(Long.parseLong(codeResponse.interval) * 1000L);
        workflow.setAzureAuthCodeIssuedAt(new Date());
        // expires_in is in seconds. A non-numeric value, or a non-numeric interval, throws
        // NumberFormatException, which is not an AzureAuthException, so obtainNewDeviceCode does
        // not catch it.
        workflow.setAzureAuthCodeExpiresAt(new Date(requestTime
                + (Long.parseLong(codeResponse.expires_in) * 1000L)));
        // The stored URL is always built from the template and tenantId.
        workflow.setAzureAuthCodeVerificationUrl(replaceVerificationUrl(codeResponse));
    }

    private String replaceVerificationUrl(final AzureDeviceCodeResponseDto codeResponse) {
        // The verification URL sent by Azure is only logged, never used.
        final String urlToUse = String.format(VERIFICATION_URL_TEMPLATE, loginUrl, tenantId);
        LOG.info("Ignoring verification URL {} in favor of {}.", codeResponse.verification_url, urlToUse);
        return urlToUse;
    }

    // ------------------------ DEVICE AUTH POLL OPERATIONS ------------------------------------------------------------

    @Override
    @PermitAll
    @Transactional(propagation = Propagation.REQUIRED)
    public boolean pollForConsentAndToken(final long workflowId) {
        // Retrieve it from repository because we need an up-to-date record.
        final AzureMigrationWorkflow workflow = repository.getOne(workflowId);
        // Remember the user code before it may get cleared below.
        final String userCode = workflow.getAzureAuthUserCode();
        // Clear code if expired.
        clearCodeIfExpired(workflow);
        // Start polling, if we're in a state that we can do so.
        final boolean continuePolling;
        // The status is read after clearCodeIfExpired, which sets the popup state to NO_PROCESS
        // when the code had expired.
        final AzureAuthCodeProcessStatus status = workflow.getAuthCodeProcessStatus();
        if (!status.isCodeAuthInProgress()) {
            // We should only be polling if there truly is a polling iteration that we expect.
            // Otherwise we are triggered spuriously.
            continuePolling = handlePollWhenNotPendingAnything(userCode, status);
        } else {
            // The workflow is saved only on this branch. The no-op branch changes nothing beyond
            // what clearCodeIfExpired already saved.
            continuePolling = doPollForConsentAndToken(workflow);
            // Save any changes we may have accumulated along the way (workflow status, token, etc.).
            repository.saveAndFlush(workflow);
        }
        return continuePolling;
    }

    /**
     * This always returns false, so a spurious poll stops polling.
     */
    private boolean handlePollWhenNotPendingAnything(final String userCode,
                                                     final AzureAuthCodeProcessStatus authStatus) {
        final String msg = "Consent+token poll requested for code {} but status is {}, ignoring.";
        LOG.error(msg, userCode, authStatus);
        return false;
    }

    private boolean doPollForConsentAndToken(final AzureMigrationWorkflow workflow) {
        final String deviceCode = secureStringService.read(workflow.getAzureAuthDeviceCode());
        final AzureDeviceAuthenticationHelper authHelper = getAuthHelper(workflow);
        boolean continuePolling;
        try {
            // A missing device code goes through the same failure path as an unreachable Azure:
            // the code fields are cleared, the error is stored and polling stops.
            if (deviceCode == null) {
                throw new AzureAuthUnreachableException("Could not connect to Azure, check proxy settings");
            }
            final AzureTokenDto deviceToken = authHelper.tryToGetToken(deviceCode);
            // A null token means consent is still pending, so the caller keeps polling.
            if (deviceToken == null) {
                // Token not available yet. But does not matter. Will poll again later.
                continuePolling = true;
            } else {
                // We got a token, yay!
                LOG.info("Got device token for user code {}", workflow.getAzureAuthUserCode());
                // Get all tenants we have tokens for.
                getTenantTokensForDeviceToken(authHelper, workflow, deviceToken);
                // Since we got the token, we can stop polling for it.
                handleSuccessfulAuth(workflow);
                continuePolling = false;
            }
        } catch (final AzureAuthException e) {
            LOG.warn("Azure authentication failed: {}", e.getMessage());
            // Something went wrong, we're not getting a token.
            clearCodeFields(workflow);
            storeAuthErrorToWorkflow(e, workflow);
            repository.saveAndFlush(workflow);
            // The popup reset comes after this flush. It is persisted by the caller's
            // saveAndFlush, which runs after this method returns.
            workflow.setPopupState(AzureAuthCodeProcessStatus.NO_PROCESS, null, null);
            continuePolling = false;
        }
        return continuePolling;
    }

    private void getTenantTokensForDeviceToken(final AzureDeviceAuthenticationHelper authHelper,
                                               final AzureMigrationWorkflow workflow,
                                               final AzureTokenDto deviceToken)
            throws AzureAuthException {
        // An empty tenant list throws nothing: the loop never runs, every stored tenant token of
        // the workflow is deleted below, and the caller still treats the poll as a successful
        // login.
        final String[] tenantIds = authHelper.getTenantIds(deviceToken);
        AzureAuthException toThrow = null;
        // The login counts as successful if at least one tenant syncs. Only when every tenant
        // fails is the last exception rethrown.
        boolean atLeastOneSuccess = false;
        for (final String userTenantId : tenantIds) {
            try {
                LOG.info("Getting first OAuth2 token for tenant {}", userTenantId);
                final AzureTokenDto tenantToken = authHelper.refreshIntoTenantToken(deviceToken, userTenantId);
                syncTenantTokenToWorkflow(authHelper, workflow, userTenantId, tenantToken);
                // If we got exception above, we've never reached this statement.
                atLeastOneSuccess = true;
            } catch (final AzureAuthException e) {
                // Failed to get this tenant's token. Try to get other tenants'.
                LOG.warn("Failed to get OAuth2 token for tenant {}: {}", userTenantId, e.getMessage());
                // If getting all tenants fails, report about the last exception we got.
                toThrow = e;
            }
        }
        // Drop tokens for tenants that probably no longer exist, as per what Azure told us this last time.
        removeNonExistentTenantIdsFromWorkflow(workflow, tenantIds);
        // If we got exception but did not manage to sync user tokens for any tenant, we failed to get token.
        if (!atLeastOneSuccess && toThrow != null) {
            throw toThrow;
        }
    }

    private void syncTenantTokenToWorkflow(final AzureDeviceAuthenticationHelper authHelper,
                                           final AzureMigrationWorkflow workflow,
                                           final String userTenantId,
                                           final AzureTokenDto tokenDto) {
        final Optional<AzureTenantToken> existingToken =
                tenantTokenRepository.findByWorkflowIdAndTenantId(workflow.getId(), userTenantId);
        final AuthenticationResult authResult = authHelper.toAuthResult(tokenDto);
        // An existing token for this workflow and tenant is updated in place. A new one is linked
        // through addTenantToken before it is saved.
        if (existingToken.isPresent()) {
            fillTenantAuthResult(existingToken.get(), authResult);
            tenantTokenRepository.saveAndFlush(existingToken.get());
        } else {
            final AzureTenantToken tenantToken = new AzureTenantToken();
            tenantToken.setTenantId(userTenantId);
            fillTenantAuthResult(tenantToken, authResult);
            workflow.addTenantToken(tenantToken);
            tenantTokenRepository.saveAndFlush(tenantToken);
        }
    }

    private void removeNonExistentTenantIdsFromWorkflow(final AzureMigrationWorkflow workflow,
                                                        final String[] tenantIds) {
        // Delete the tokens of all tenants of this workflow that are not in the given list.
        tenantTokenRepository.deleteTenantsExcept(workflow.getId(), tenantIds);
        tenantTokenRepository.flush();
    }

    private void handleSuccessfulAuth(final AzureMigrationWorkflow workflow) {
        LOG.info("User code {} consent has been acquired, stopping consent poll", workflow.getAzureAuthUserCode());
        // Order matters here. The state is reset, the code fields are cleared and the workflow is
        // saved before the event is published, so listeners reading the workflow find it
        // AUTHENTICATED.
        workflow.setPopupState(AzureAuthCodeProcessStatus.NO_PROCESS, null, null);
        // Indicate we are no longer pending consent in user's browser.
        workflow.setAzureAuthStatusAndMessage(AzureDeviceAuthStatus.AUTHENTICATED, null);
        // All other voodoo fields - get rid of them, we no longer need them.
        clearAuthCodeFields(workflow);
        // Save all pending changes to workflow.
        repository.saveAndFlush(workflow);
        // Announce that the workflow is ready for its initial data refresh.
        publishAuthSuccessBeforeLeavingTransaction(workflow.getId());
    }

    private void fillTenantAuthResult(final AzureTenantToken tenantToken,
                                      final AuthenticationResult authResult) {
        // Tokens and the serialized result are stored encrypted.
        tenantToken.setAccessToken(secureStringService.secure(authResult.getAccessToken()));
        tenantToken.setExpiresAt(authResult.getExpiresOnDate());
        tenantToken.setRefreshToken(secureStringService.secure(authResult.getRefreshToken()));
        tenantToken.setUserDisplayableId(authResult.getUserInfo().getDisplayableId());
        tenantToken.setUserIdentityProvider(authResult.getUserInfo().getIdentityProvider());
        tenantToken.setUserGivenName(authResult.getUserInfo().getGivenName());
        tenantToken.setUserFamilyName(authResult.getUserInfo().getFamilyName());
        tenantToken.setUserUniqueId(authResult.getUserInfo().getUniqueId());
        tenantToken.setAuthSerializedResult(secureStringService.secure(toString(authResult)));
    }

    private void clearAuthCodeFields(final AzureMigrationWorkflow workflow) {
        // Clear the fields we'll not need at all once consent has been interactively acquired.
        workflow.setAzureAuthUserCode(null);
        workflow.setAzureAuthDeviceCode(null);
        workflow.setAzureAuthCodeIssuedAt(null);
        // This is null here, unlike in clearCodeFields. The code-based checks look at the user
        // code first, and that is also null, so they never read this date.
        workflow.setAzureAuthCodeExpiresAt(null);
        workflow.setAzureAuthCodeVerificationUrl(null);
    }

    private void publishAuthSuccessBeforeLeavingTransaction(final long workflowId) {
        // Listeners of this event start polling the workflow's projects.
        eventPublisher.publishEvent(new ReadyToPollProjectsEvent(this, workflowId));
    }

    private synchronized AzureDeviceAuthenticationHelper getAuthHelper(final AzureMigrationWorkflow workflow) {
        final String proxyUrl = workflow.getAzureProxyUrl();
        final String proxyUsername = workflow.getAzureProxyUsername();
        final SecureString proxyPassword = workflow.getAzureProxyPassword();
        // Compose cache key that exactly corresponds to authhelper config by proxy settings.
        final String passwordAsString = proxyPassword != null ? proxyPassword.getEncryptedContent() : null;
        // The key holds the proxy URL, the user name and the encrypted password, so a change to
        // any of them builds a new helper. Without a proxy the key is "null null null". Replaced
        // helpers stay cached until tearDownHelpers runs.
        final String key = String.format("%s %s %s", proxyUrl, proxyUsername, passwordAsString);
        AzureDeviceAuthenticationHelper helper = authHelperCache.get(key);
        if (helper == null) {
            // The password is decrypted only when a new helper has to be built.
            final String decryptedPassword = secureStringService.read(proxyPassword);
            helper = new AzureDeviceAuthenticationHelper(tenantId, clientId,
                    connectTimeoutMillis, requestTimeoutMillis,
                    proxyUrl, proxyUsername, decryptedPassword, loginUrl, managementUrl);
            authHelperCache.put(key, helper);
        }
        return helper;
    }

    // ------------------------------ UTILITIES ------------------------------------------------------------------------

    private static String toString(final AuthenticationResult authResult) {
        // The result is stored as Base64 text of its Java serialization. authResultFromString
        // reverses this.
        return DatatypeConverter.printBase64Binary(SerializationUtils.serialize(authResult));
    }

    private AuthenticationResult authResultFromString(final String serializedAuthResult) {
        if (StringUtils.isEmpty(serializedAuthResult)) {
            return null;
        }
        final byte[] asBytes = DatatypeConverter.parseBase64Binary(serializedAuthResult);
        final Object deserialized;
        try {
            deserialized = SerializationUtils.deserialize(asBytes);
        } catch (final RuntimeException e) {
            // A stored result that cannot be deserialized yields null rather than failing the
            // refresh.
            LOG.warn("{} while parsing stored authentication result, discarding it.", e.getClass().getSimpleName());
            return null;
        }
        return (AuthenticationResult) deserialized;
    }

    private static String toUtcString(final Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // epoch formats as "1970-01-01T00:00:00Z".
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    private void storeAuthErrorToWorkflow(final AzureAuthException e, final AzureMigrationWorkflow workflow) {
        // Every auth failure is recorded as network UNREACHABLE, with the exception message
        // attached.
        workflow.setAzureNetworkStatusAndMessage(AzureNetworkStatus.UNREACHABLE, e.getMessage());
    }

}
