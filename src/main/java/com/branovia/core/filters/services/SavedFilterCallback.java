package com.branovia.core.filters.services;

import com.branovia.model.SavedFilter;

/**
 * Hooks invoked when a saved filter is deleted, either normally or forcibly.
 */
public interface SavedFilterCallback {
	
	// Callback invoked on a regular delete
	void onDelete(SavedFilter savedFilter);
	
	// Callback invoked on a forced delete
	void onForceDelete(SavedFilter savedFilter);
	
}
