/*
 * Contract for checking whether a string value is acceptable for a type.
 */
package com.branovia.vmanage.server.shared.validator;

public interface TypeValidator {

    public boolean validate(String value);

}
