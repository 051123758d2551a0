package com.mobile.bizo.common;

import java.io.IOException;

/**
 * Thrown when a resource, such as a bitmap stream, is not available (yet).
 */
public class NotAvailableException extends IOException {

	/**
	 * It is an IOException, so code that catches stream read failures catches it too.
	 */
	public NotAvailableException() {
		super();
	}

	public NotAvailableException(String message) {
		super(message);
	}
}
