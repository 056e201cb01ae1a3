package com.gardario.android.tvulite.model;

/**
 * Answer of the sign-in service: the user's id and nick on success, the server's message
 * otherwise.
 */
public class RdLogin {
	private boolean success;
	private String errorMessage;
	private Long userId;
	private String alias;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
