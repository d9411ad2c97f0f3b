/*
 * Three license types: trial, standard and enterprise.
 */
package com.branovia.model.shared;

public enum LicenseType {
    TRIAL, STANDARD, ENTERPRISE
}
