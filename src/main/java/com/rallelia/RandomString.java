package com.rallelia;

import java.security.SecureRandom;

public class RandomString {

	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * A string of the given length of random letters and digits.
	 */
	public static String getRandomString(int length) {
		// Zero gives an empty string; a negative length throws NegativeArraySizeException here.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
