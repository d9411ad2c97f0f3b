package com.branovia.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the limit can be read from an entity class through reflection.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultUpperRecordsLimit {

	/**
	 * Returns the default upper limit of records for the given entity.
	 */
	int value();

}
