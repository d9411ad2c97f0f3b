/*
 * Rejects blank, short or weak passwords with WeakPasswordException, testing in that order so only
 * the first failure's message is reported.
 */
package com.branovia.vmanage.server.service;

import com.branovia.model.shared.exceptions.WeakPasswordException;

import java.util.regex.Pattern;

import liquibase.repackaged.org.apache.commons.lang3.StringUtils;

import org.springframework.stereotype.Component;

@Component
public class PasswordValidator {

    /**
     * Lookaheads require at least one lowercase letter, uppercase letter, digit, and underscore or
     * non-word symbol, and forbid any whitespace. Example: "Abcdef1!" passes, while "Abcdef12"
     * fails for lacking a symbol.
     */
    private static final Pattern PASSWORD_STRENGTH = Pattern.compile("(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[_\\W])(?!.*\\s).+");

    private static final Integer PASSWORD_MIN_LENGTH = 8;

    public void validateStrength(String password) throws WeakPasswordException {
        if (StringUtils.isBlank(password)) {
            throw new WeakPasswordException("Password is required.");
        } else if (password.length() < PASSWORD_MIN_LENGTH) {
            throw new WeakPasswordException("Password must be at least 8 characters.");
        } else if (!PASSWORD_STRENGTH.matcher(password).matches()) {
            throw new WeakPasswordException("Password must include lowercase, uppercase, number and symbol characters.");
        }
    }
}
