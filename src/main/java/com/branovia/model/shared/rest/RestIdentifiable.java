package com.branovia.model.shared.rest;

/**
 * Interface used by elements that can have a specific REST identifier.
 * This can be used to identify elements in URIs.
 *
 */
public interface RestIdentifiable {
	
	/**
	 * The result is used in URIs to find the element, so two elements must not share it.
	 */
	public String toRestIdentifier();
}
