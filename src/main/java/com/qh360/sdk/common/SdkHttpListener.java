package com.qh360.sdk.common;

/**
 * Receives the body of an SdkHttpTask request on the main thread.
 */
public interface SdkHttpListener {

	public void onResponse(String response);

	/**
	 * Called by SdkHttpTask when the request threw; onResponse is then not called.
	 */
	public void onCancelled();
}
