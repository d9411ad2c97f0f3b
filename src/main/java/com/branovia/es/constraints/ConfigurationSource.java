package com.branovia.es.constraints;

/**
 * Provide configuration
 * 
 * 
 */
public interface ConfigurationSource {

	/** Answer how many handles may hold the given resource at once.
	 */
	int getMaxForResource(Resource resource);
}
