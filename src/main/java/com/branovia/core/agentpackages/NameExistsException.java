/*
 * Subtype of IllegalArgumentException that only carries a message, so any handler that catches
 * IllegalArgumentException also catches it.
 */
package com.branovia.core.agentpackages;

public class NameExistsException extends IllegalArgumentException
{
	public NameExistsException(final String message)
	{
		super(message);
	}
}
