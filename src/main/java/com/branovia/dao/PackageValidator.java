/*
 * Checks that a package description carries a non-empty unique name. A missing name, and a null
 * anywhere along the metadata, id, name chain, both become an IllegalArgumentException with its
 * own message.
 */
package com.branovia.dao;

import com.google.common.base.Strings;
import com.branovia.packaging.Packaging;

import org.springframework.stereotype.Component;

@Component
public final class PackageValidator {

    public void validate(Packaging.PackageInfo packageInfo) {
        try {
            if (Strings.isNullOrEmpty(packageInfo.getMetaData().getId().getUniqueName())) {
                throw new IllegalArgumentException("No unique name was defined for the provided package");
            }
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("Package is missing meta data or id.");
        }
    }

}
