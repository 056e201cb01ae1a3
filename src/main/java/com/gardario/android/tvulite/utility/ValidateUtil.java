package com.gardario.android.tvulite.utility;

import java.util.regex.Pattern;

/**
 * Form field rules shared by the sign-in, create account and credit card screens.
 */
public class ValidateUtil {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	private static final Pattern LETTERS_DIGITS = Pattern.compile("^[A-Za-z0-9]*$");

	public static boolean isRequiredValid(String value) {
		return !StringUtil.isNullEmpTrim(value);
	}

	public static boolean isEmailValid(String value) {
		return value != null && EMAIL.matcher(value).matches();
	}

	/**
	 * A null bound is not checked, so (value, null, 100) only limits the length to 100.
	 */
	public static boolean isLengthValid(String value, Integer min, Integer max) {
		int len = value == null ? 0 : value.length();
		return (min == null || len >= min) && (max == null || len <= max);
	}

	/**
	 * Letters 'a' to 'z', 'A' to 'Z' and digits only.
	 */
	public static boolean isPasswordValid(String value) {
		return value != null && LETTERS_DIGITS.matcher(value).matches();
	}

	public static boolean isSameValid(String value, String other) {
		return value == null ? other == null : value.equals(other);
	}
}
