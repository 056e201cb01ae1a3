package com.gardario.android.tvulite.service;

/**
 * Sign-in failure. The cause is an IOException when the service could not be reached.
 */
public class AccountLoginException extends Exception {
	private static final long serialVersionUID = 1L;

	public AccountLoginException(String message) {
		super(message);
	}

	public AccountLoginException(String message, Throwable cause) {
		super(message, cause);
	}
}
