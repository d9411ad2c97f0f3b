/*
 * Contract for objects that record property changes in a name-to-value map, with a hook for
 * changes in dependent collections.
 */
package com.branovia.utils.changeaware;

import java.util.Map;

public interface ChangeAware {

	ChangeAware setChange(String name, Object value);

	Map<String, Object> getChanges();

	ChangeAware setChanges(Map<String, Object> changes);

	boolean hasChanges();

	boolean propertyChanged(String propertyName);

	ChangeAware clearChanges();

	ChangeAware clearChange(String name);
	
	void incrementDependencyChangeCounter();
}
