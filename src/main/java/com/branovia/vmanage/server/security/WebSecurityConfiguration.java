package com.branovia.vmanage.server.security;

import com.branovia.core.authorization.services.LdapAuthenticationProvider;
import com.branovia.core.users.services.NewUserService;
import org.springframework.security.core.userdetails.UserDetailsService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;

/**
 * Web security as the old container set it up: the web client logs in with a form (local users,
 * then LDAP users) and keeps a session; REST clients under /rest-api, and the certificate tasks'
 * downloads under /install, send their user name and API access key with HTTP Basic. No other
 * request is served to an anonymous caller.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfiguration {

    /** Where users who have not accepted the licence yet are sent after the login. */
    private static final String ACCEPT_LICENSE_URL = "/index.html#!/accept-license";

    @Bean
    public LoginSuccessHandler loginSuccessHandler() {
        LoginSuccessHandler handler = new LoginSuccessHandler();
        handler.setRedirectStrategy(redirectStrategyWithLicenseAcceptanceCheck());
        return handler;
    }

    @Bean
    public RedirectStrategyWithLicenseAcceptanceCheck redirectStrategyWithLicenseAcceptanceCheck() {
        RedirectStrategyWithLicenseAcceptanceCheck strategy = new RedirectStrategyWithLicenseAcceptanceCheck();
        strategy.setFallbackStrategy(new DefaultRedirectStrategy());
        strategy.setAcceptLicenseUrl(ACCEPT_LICENSE_URL);
        return strategy;
    }

    @Bean
    public LoginFailureHandler loginFailureHandler() {
        return new LoginFailureHandler();
    }

    @Bean
    public LogoutHandler logoutHandler() {
        return new LogoutHandler();
    }

    /**
     * REST API: HTTP Basic with the user's API access key as the password, no session.
     */
    @Bean
    @Order(1)
    public SecurityFilterChain restApiSecurityFilterChain(HttpSecurity http,
            @Qualifier("restUserDetailsService") UserDetailsService restUserDetailsService) throws Exception {
        http.requestMatchers(matchers -> matchers.antMatchers("/rest-api/**"))
                .authenticationManager(apiKeyManager(restUserDetailsService))
                .csrf(csrf -> csrf.disable())
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeRequests(requests -> requests.anyRequest().authenticated())
                .httpBasic();
        return http.build();
    }

    /**
     * Certificate downloads of the built-in certificate tasks: HTTP Basic with the user's API access
     * key as under /rest-api, or the web client's session; no session is created.
     */
    @Bean
    @Order(2)
    public SecurityFilterChain certificateDownloadSecurityFilterChain(HttpSecurity http,
            @Qualifier("restUserDetailsService") UserDetailsService restUserDetailsService) throws Exception {
        http.requestMatchers(matchers -> matchers.antMatchers("/install/3p-certificate/**", "/install/wsus-certificate/**"))
                .authenticationManager(apiKeyManager(restUserDetailsService))
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.NEVER))
                .authorizeRequests(requests -> requests.anyRequest().authenticated())
                .httpBasic();
        return http.build();
    }

    private static AuthenticationManager apiKeyManager(UserDetailsService restUserDetailsService) {
        DaoAuthenticationProvider apiKeyProvider = new DaoAuthenticationProvider();
        apiKeyProvider.setUserDetailsService(restUserDetailsService);
        // the key is stored as a secure string and read back in plain text for the comparison
        apiKeyProvider.setPasswordEncoder(NoOpPasswordEncoder.getInstance());
        return new ProviderManager(apiKeyProvider);
    }

    /**
     * Web client: form login and logout through the project's handlers; everything else needs a
     * logged-in user and answers 401 otherwise.
     */
    @Bean
    @Order(3)
    public SecurityFilterChain webSecurityFilterChain(HttpSecurity http, NewUserService newUserService,
            PasswordEncoder passwordEncoder, LdapAuthenticationProvider ldapAuthenticationProvider) throws Exception {
        DaoAuthenticationProvider localUsers = new DaoAuthenticationProvider();
        localUsers.setUserDetailsService(newUserService);
        localUsers.setPasswordEncoder(passwordEncoder);

        http.authenticationManager(new ProviderManager(localUsers, ldapAuthenticationProvider))
                .csrf(csrf -> csrf.disable())
                .authorizeRequests(requests -> requests
                        .antMatchers("/login", "/logout", "/trial-state", "/trial-activate").permitAll()
                        .anyRequest().authenticated())
                .formLogin(form -> form
                        .loginProcessingUrl("/login")
                        .successHandler(loginSuccessHandler())
                        .failureHandler(loginFailureHandler())
                        .permitAll())
                .logout(logout -> logout
                        .logoutUrl("/logout")
                        .logoutSuccessHandler(logoutHandler()))
                .exceptionHandling(exceptions -> exceptions
                        .authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)));
        return http.build();
    }
}
