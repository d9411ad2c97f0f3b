package com.branovia.os;

/**
 * The family can also be derived from the name with OsFamily.inferOsFamilyFromOsName.
 */
public interface OsProperties {

    /**
     * @return Операционная система.
     */
    OsName getOsName();

    /**
     * @return Семейство {@link OsName операционной системы}.
     */
    OsFamily getOsFamily();

    /**
     * @return Битность {@link OsName операционной системы}.
     */
    OsArchitecture getOsArchitecture();
}
