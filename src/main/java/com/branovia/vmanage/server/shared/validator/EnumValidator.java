/*
 * Accepts a string only when it exactly names a constant of the given enum type. Any exception
 * from the lookup, including one for null, counts as invalid.
 */
package com.branovia.vmanage.server.shared.validator;

import java.io.Serializable;

public class EnumValidator<T extends Enum<T>> implements TypeValidator, Serializable {

    private Class<T> enumType;

    public EnumValidator(Class<T> enumType) {
        this.enumType = enumType;
    }

    @Override
    public boolean validate(String value) {

        try {
            Enum.valueOf(enumType, value);
        } catch (Exception ex) {
            return false;
        }

        return true;
    }
}
