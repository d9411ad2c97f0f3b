/*
 * Drives Azure AD's OAuth2 device code flow for the management API. obtainNewDeviceCode gets the
 * code shown to the user, and tryToGetToken is polled with that device code until it returns a
 * token. getTenantIds lists the user's tenants with that token, and refreshIntoTenantToken or
 * refreshAccessToken trade the refresh token for one scoped to a tenant. Every request goes
 * through send on one proxy-aware HTTP client, and each answer is wrapped in Answer, which parses
 * the JSON and builds the error. close releases the client.
 */
package com.branovia.azure.deviceauth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.UserInfo;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Signs a user in to Azure by the OAuth2 device code flow of Azure AD: asks for a user code, polls
 * for the token once the user entered it, lists the user's tenants and turns the token into one
 * per tenant. Requests go through the proxy it was built with.
 */
public class AzureDeviceAuthenticationHelper implements Closeable {

    /** The resource the tokens are for: the Azure management API. */
    static final String RESOURCE = "https://management.core.windows.net/";
    /**
     * These are grant type values for the token endpoint. AUTHORIZATION_PENDING is the error code
     * Azure returns while the user has not yet entered the code.
     */
    private static final String DEVICE_CODE_GRANT = "device_code";
    private static final String REFRESH_TOKEN_GRANT = "refresh_token";
    private static final String AUTHORIZATION_PENDING = "authorization_pending";

    /**
     * Shared by every Answer, which is an inner class so that it can reach this mapper.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final String tenantId;
    private final String clientId;
    private final String loginUrl;
    private final String managementUrl;
    private final CloseableHttpClient httpClient;

    public AzureDeviceAuthenticationHelper(String tenantId, String clientId, int connectTimeoutMillis,
            int requestTimeoutMillis, String proxyUrl, String proxyUsername, String proxyPassword,
            String loginUrl, String managementUrl) {
        this.tenantId = tenantId;
        this.clientId = clientId;
        // Only one trailing slash is stripped, so joins get a single slash. For example, "L/"
        // becomes "L", and form then builds "L/tenant/oauth2/token".
        this.loginUrl = loginUrl.replaceAll("/$", "");
        this.managementUrl = managementUrl.replaceAll("/$", "");
        this.httpClient = new ProxyHttpClientBuilder(connectTimeoutMillis, requestTimeoutMillis, proxyUrl,
                proxyUsername, proxyPassword).build();
    }

    public AzureDeviceCodeResponseDto obtainNewDeviceCode() throws AzureAuthException {
        HttpPost post = form(tenantId, "devicecode", new BasicNameValuePair("client_id", clientId),
                new BasicNameValuePair("resource", RESOURCE));
        // Any status but 200 becomes an AzureAuthException carrying Azure's error text. A
        // connection failure has already thrown AzureAuthUnreachableException from send.
        Answer answer = send(post);
        if (answer.status != 200) {
            throw answer.toException();
        }
        return answer.as(AzureDeviceCodeResponseDto.class);
    }

    /**
     * Returns null while the user has not entered the code yet.
     */
    public AzureTokenDto tryToGetToken(String deviceCode) throws AzureAuthException {
        HttpPost post = form(tenantId, "token", new BasicNameValuePair("grant_type", DEVICE_CODE_GRANT),
                new BasicNameValuePair("client_id", clientId), new BasicNameValuePair("resource", RESOURCE),
                new BasicNameValuePair("code", deviceCode));
        Answer answer = send(post);
        if (answer.status == 200) {
            return answer.as(AzureTokenDto.class);
        }
        // An empty body parses as {}, so the error lookup yields null and falls through to the
        // exception. Only the pending code returns null.
        if (AUTHORIZATION_PENDING.equals(answer.json().path("error").asText(null))) {
            return null;
        }
        throw answer.toException();
    }

    /**
     * The tenants the signed-in user belongs to.
     */
    public String[] getTenantIds(AzureTokenDto token) throws AzureAuthException {
        HttpGet get = new HttpGet(managementUrl + "/tenants?api-version=2016-06-01");
        get.setHeader("Authorization", "Bearer " + token.access_token);
        Answer answer = send(get);
        if (answer.status != 200) {
            throw answer.toException();
        }
        List<String> ids = new ArrayList<>();
        // A missing value array iterates as empty, giving a zero-length array rather than null. A
        // tenant without tenantId adds an empty string.
        for (JsonNode tenant : answer.json().path("value")) {
            ids.add(tenant.path("tenantId").asText());
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Uses the refresh token of the given token to get a token for the given tenant.
     */
    public AzureTokenDto refreshIntoTenantToken(AzureTokenDto token, String userTenantId) throws AzureAuthException {
        // The tenant in the token URL is userTenantId rather than the helper's own tenantId, which
        // is what scopes the new token to that tenant.
        return refresh(token.refresh_token, userTenantId);
    }

    public AuthenticationResult refreshAccessToken(AuthenticationResult previous, String userTenantId)
            throws AzureAuthException {
        // Checked first, so a missing refresh token fails with a sign-in message before any
        // request is sent.
        if (previous == null || previous.getRefreshToken() == null) {
            throw new AzureAuthException("No refresh token is stored, the user must sign in again");
        }
        return toAuthResult(refresh(previous.getRefreshToken(), userTenantId));
    }

    /**
     * The token with the user it was issued to, as its id token names them.
     */
    public AuthenticationResult toAuthResult(AzureTokenDto token) {
        // Azure sends expires_in as a string: "3599" gives 3599 seconds. A missing value counts as
        // 0, and a non-numeric one throws NumberFormatException.
        long expiresIn = token.expires_in == null ? 0L : Long.parseLong(token.expires_in);
        return new AuthenticationResult(token.token_type, token.access_token, token.refresh_token, expiresIn,
                token.id_token, toUserInfo(token.id_token), true);
    }

    @Override
    public void close() {
        // A failure to close is swallowed, so close itself never throws.
        try {
            httpClient.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    private AzureTokenDto refresh(String refreshToken, String userTenantId) throws AzureAuthException {
        HttpPost post = form(userTenantId, "token", new BasicNameValuePair("grant_type", REFRESH_TOKEN_GRANT),
                new BasicNameValuePair("client_id", clientId), new BasicNameValuePair("resource", RESOURCE),
                new BasicNameValuePair("refresh_token", refreshToken));
        Answer answer = send(post);
        if (answer.status != 200) {
            throw answer.toException();
        }
        return answer.as(AzureTokenDto.class);
    }

    private static UserInfo toUserInfo(String idToken) {
        if (idToken == null) {
            return null;
        }
        try {
            JWTClaimsSet claims = JWTParser.parse(idToken).getJWTClaimsSet();
            // adal4j builds the user of a token from its id token claims only through this method
            Method create = UserInfo.class.getDeclaredMethod("createFromIdTokenClaims", JWTClaimsSet.class);
            // setAccessible lets the reflective call reach the method even if it is not public. A
            // missing method lands in the catch below.
            create.setAccessible(true);
            return (UserInfo) create.invoke(null, claims);
        } catch (ReflectiveOperationException | java.text.ParseException e) {
            // Both a malformed id token and a failed reflective call surface as an unchecked
            // IllegalArgumentException, not as AzureAuthException.
            throw new IllegalArgumentException("Unreadable id token", e);
        }
    }

    private HttpPost form(String tenant, String endpoint, NameValuePair... params) {
        HttpPost post = new HttpPost(loginUrl + "/" + tenant + "/oauth2/" + endpoint);
        List<NameValuePair> list = new ArrayList<>(List.of(params));
        post.setEntity(new UrlEncodedFormEntity(list, StandardCharsets.UTF_8));
        post.setHeader("Accept", "application/json");
        return post;
    }

    private Answer send(HttpUriRequest request) throws AzureAuthException {
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // A response with no entity reads as an empty body, which json() then treats as {}.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new Answer(response.getStatusLine().getStatusCode(), body);
        } catch (IOException e) {
            // Raised as the unreachable subclass so callers can tell network or proxy trouble from
            // an error answer. The try-with-resources closes the response in every case.
            throw new AzureAuthUnreachableException("Could not connect to Azure, check proxy settings", e);
        }
    }

    private final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }

        JsonNode json() throws AzureAuthException {
            try {
                return mapper.readTree(body.isEmpty() ? "{}" : body);
            } catch (IOException e) {
                throw new AzureAuthException("Unreadable answer from Azure (HTTP " + status + ")", e);
            }
        }

        <T> T as(Class<T> type) throws AzureAuthException {
            try {
                // Unlike json(), this does not replace an empty body, so an empty body fails to
                // parse and raises AzureAuthException.
                return mapper.readValue(body, type);
            } catch (IOException e) {
                throw new AzureAuthException("Unreadable answer from Azure (HTTP " + status + ")", e);
            }
        }

        /**
         * Builds the error but does not throw it, so call sites write throw answer.toException().
         * If the body is not JSON, json() throws the unreadable-answer exception instead. For
         * example, {"error":"invalid_grant","error_description":"D"} with status 400 gives "Azure
         * sign-in failed (HTTP 400): D". Without a description the error code is used, and without
         * either the message ends empty.
         */
        AzureAuthException toException() throws AzureAuthException {
            JsonNode json = json();
            String description = json.path("error_description").asText(json.path("error").asText(""));
            return new AzureAuthException("Azure sign-in failed (HTTP " + status + "): " + description);
        }
    }
}
