package com.common.tools.errors;

/**
 * Custom runtime exception carrying a message
 */
public class ToolException extends RuntimeException {
	/**
	 * Unchecked, so callers need not declare or catch it.
	 */
	public ToolException(String message) {
		super(message);
	}
}
