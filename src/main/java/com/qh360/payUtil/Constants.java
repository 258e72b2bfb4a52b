/*
 * Server URLs kept as mutable statics; Qh360init overwrites all three at startup, and the refresh
 * function appends query parameters directly after the trailing "&".
 */
package com.qh360.payUtil;

public class Constants {

	/**
	 * 应用服务器获取token
	 */
	public static String APP_SERVER_AUTHORIZATION_URL = "http://192.168.22.6/cgi-bin/provide360?cmd=1&";

	/**
	 * 应用服务器刷新token
	 */
	public static String APP_SERVER_REFRESH_TOKEN_URL = "http://192.168.22.6/cgi-bin/provide360?cmd=2&";

	/**
	 * 应用服务器notify_uri
	 */
	public static String APP_SERVER_NOTIFY_URI = "http://sdbxapp.msdk.mobilem.360.cn/pay_callback.php";

}
