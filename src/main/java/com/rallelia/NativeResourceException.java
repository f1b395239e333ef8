/*
 * Unchecked exception carrying a message; toString returns only that message, without the class
 * name.
 */
package com.rallelia;

public class NativeResourceException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String message;

	public NativeResourceException(String message) {
		super(message);
		this.message = message;
	}
	
	public String toString() {
		return message;
	}

}
