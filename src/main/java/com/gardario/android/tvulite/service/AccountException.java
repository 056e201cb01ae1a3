/*
 * Checked exception for account errors; adds nothing beyond Exception.
 */
package com.gardario.android.tvulite.service;

public class AccountException extends Exception {
	private static final long serialVersionUID = 1L;
}
