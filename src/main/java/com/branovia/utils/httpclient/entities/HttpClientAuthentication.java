package com.branovia.utils.httpclient.entities;

/**
 * Consists of the authentication entity for the {@link com.branovia.utils.httpclient.AbstractHttpClient},
 * specifies the {@link AuthenticationScheme} and the credentials almost as a DTO.
 * Used also for proxy authentication configuration as well.
 */
public final class HttpClientAuthentication {

    private String userName;
    private String password;
    private boolean securedConnection;
    private boolean trustAllCertificates;

    private AuthenticationScheme scheme = AuthenticationScheme.NONE;

    /**
     * Empty constructor. use accessors to load the object.
     */
    public HttpClientAuthentication() {
    }

    /**
     * Constructor with credentials. the scheme stays {@link AuthenticationScheme#NONE} until set explicitly
     * @param userName user name for authentication
     * @param password password for authentication
     */
    public HttpClientAuthentication(String userName, String password) {
        setUserName(userName);
        setPassword(password);
    }

    /**
     * Getter of the user name
     * @return user name that will be used with a user/password authentication methods
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Setter of the user name
     * @param userName user name that will be used with a user/password authentication methods
     * @return this builder (for calls chaining)
     */
    public HttpClientAuthentication setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    /**
     * Getter of the password
     * @return password that will be used with a user/password authentication methods
     */
    public String getPassword() {
        return password;
    }

    /**
     * Setter of the password
     * @param password password that will be used with a user/password authentication methods
     * @return return this builder (for calls chaining)
     */
    public HttpClientAuthentication setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Getter of the authentication scheme
     * @return Authentication scheme as defined in {@link AuthenticationScheme}
     */
    public AuthenticationScheme getScheme() {
        return scheme;
    }

    /**
     * Setter of the authentication scheme
     * @param scheme Authentication scheme as defined in {@link AuthenticationScheme}
     * @return this builder (for calls chaining)
     */
    public HttpClientAuthentication setScheme(AuthenticationScheme scheme) {
        this.scheme = scheme;
        return this;
    }

    /**
     * Getter of secured connection mark
     * @return true iff the connection is going to be secured (using https), <b>false</b> for no SSL/TLS (plain http connection)
     */
    public boolean isSecuredConnection() {
        return securedConnection;
    }

    /**
     * Setter of secured connection mark
     * @param securedConnection true iff the connection is going to be secured (using https), <b>false</b> for no SSL/TLS (plain http connection)
     * @return this builder (for calls chaining)
     */
    public HttpClientAuthentication setSecuredConnection(boolean securedConnection) {
        this.securedConnection = securedConnection;
        return this;
    }

    /**
     * Getter of the trust mark, to be put in case the server is self-signed and trust all certificates is desired
     * @return true iff the http client should be configured to trust all certificates, false otherwise
     */
    public boolean isTrustAllCertificates() {
        return trustAllCertificates;
    }

    /**
     * Setter of the trust mark, to be put in case the server is self-signed and trust all certificates is desired
     * @param trustAllCertificates set to true if the http client should be configured to trust all certificates (considering self signed servers)
     * @return this builder (for calls chaining)
     */
    public HttpClientAuthentication setTrustAllCertificates(boolean trustAllCertificates) {
        this.trustAllCertificates = trustAllCertificates;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("HttpClientAuthentication{");
        sb.append("scheme=").append(scheme);
        sb.append(", securedConnection=").append(securedConnection);
        sb.append(", trustAllCertificates=").append(trustAllCertificates);
        sb.append(", password='").append(password == null ? "" : "********").append('\'');
        sb.append(", userName='").append(userName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
