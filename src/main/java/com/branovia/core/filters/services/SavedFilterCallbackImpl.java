/*
 * Abstract no-op base for SavedFilterCallback, so a subclass overrides only the delete hook it
 * needs.
 */
package com.branovia.core.filters.services;

import com.branovia.model.SavedFilter;

public abstract class SavedFilterCallbackImpl implements SavedFilterCallback{

	@Override
	public void onDelete(SavedFilter savedFilter) {
	}

	@Override
	public void onForceDelete(SavedFilter savedFilter) {
	}
}
