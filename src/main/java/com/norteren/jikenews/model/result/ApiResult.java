/*
 * Wraps an API call's outcome, and the private constructor makes the static factories the only way
 * to build one. getErrResult gives success false with a message that is never null. getApiResult
 * gives success true with the result attached.
 */
package com.norteren.jikenews.model.result;

/**
 * 统一 API 返回的结果
 */
public class ApiResult<T> {

	private boolean success;
	// success = true 正确结果
	// success = false，显示 message 的结果
	private T result;
	private String message;
	
	private ApiResult(boolean success) {
		this.success = success;
	}
	
	public boolean isSuccess() {
		return success;
	}

	public T getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	public static <T> ApiResult<T> getErrResult(String message) {
		ApiResult<T> apiResult = new ApiResult<T>(false);
		if(message != null) {
			apiResult.message = message;
		} else {
			apiResult.message = "";
		}
		return apiResult;
	}
	
	public static <T> ApiResult<T> getApiResult(T result) {
		return getApiResult(result, "");
	}
	
	/**
	 * The message is stored as given, so unlike getErrResult a null message stays null here.
	 */
	public static <T> ApiResult<T> getApiResult(T result, String message) {
		ApiResult<T> apiResult = new ApiResult<T>(true);
		apiResult.result = result;
		apiResult.message = message;
		return apiResult;
	}
}
