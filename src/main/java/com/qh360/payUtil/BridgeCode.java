/*
 * Holds the logged-in user's id, tokens and two flags in static fields that the refresh function
 * both reads and overwrites.
 */
package com.qh360.payUtil;

public class BridgeCode {

	// 已登录的用户ID
	public static String qihooUserId = null;

	// 已登录的用户access_token
	public static String accessToken = null;

	// 已登录的用户refresh_token
	public static String refreshToken = null;

	// 已登录的用户access_token是否有效
	public static boolean tokenIsValid = false;

	// 标记是否获得all大服务编码的返回
	public static boolean isResponse = false;
}
