/*
 * Carries one success flag; it is false until setSuccess(true) is called.
 */
package com.milevia.datatunnel.client.dto;

/**
 * 消息处理结果
 */
public class Result {

	private boolean success;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

}
