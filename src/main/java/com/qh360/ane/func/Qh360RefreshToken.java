/*
 * Checks whether a 360 access token is still valid and, if it is not, gets new tokens from the app
 * server, reporting the outcome to the ActionScript side as status events. call stores the attach
 * argument in a field and passes the token to doRefreshToken, which queries the open API token
 * info endpoint. A response containing "error_code" leads to refreshToken, which on success
 * overwrites the id and both tokens in BridgeCode. The attach value is read from the field when a
 * response arrives and echoed in every success and failure event.
 */
package com.qh360.ane.func;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qh360.payUtil.BridgeCode;
import com.qh360.payUtil.Constants;
import com.qh360.payUtil.XmlBean;
import com.qh360.sdk.common.SdkHttpListener;
import com.qh360.sdk.common.SdkHttpTask;

import org.json.JSONObject;

public class Qh360RefreshToken implements FREFunction {

	private String token = null;
	private String attach = null;

	private FREContext _context = null;

	@Override
	public FREObject call(FREContext _context, FREObject[] args) {
		this._context = _context;
		try {
			// A missing or unreadable argument throws here, so no request is sent and only
			// ON_ANE_EXCEPTION is dispatched.
			token = args[0].getAsString();
			attach = args[1].getAsString();
		} catch (Exception e) {
			this._context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "parameter error...");
			return null;
		}
		doRefreshToken(token,_context);
		return null;
	}

	public void doRefreshToken(String token,final FREContext context) {
		String tokenQueryurl = "https://openapi.360.cn/oauth2/get_token_info.json?access_token="
				+ token;
		SdkHttpTask mTokenQueryTask = new SdkHttpTask(context.getActivity().getApplicationContext());
		mTokenQueryTask.doGet(new SdkHttpListener() {
			@Override
			public void onResponse(String response) {
				// An error in the token info means the access token has expired
				if (response.contains("error_code")) {
					// Uses the refresh token already held in BridgeCode, not anything passed to
					// call.
					refreshToken(BridgeCode.refreshToken,context);
				} else {
					XmlBean xml = new XmlBean();
					// isRefresh false tells the listener the token was still valid; the token
					// reported is the one stored in BridgeCode.
					xml.put("isRefresh", "false");
					xml.put("token", BridgeCode.accessToken);
					xml.put("attach", attach);
					context.dispatchStatusEventAsync("ON_REFRESHTOKEN_SUCCESS",xml.getXml());
				}
			}
			@Override
			public void onCancelled() {
			}
		}, tokenQueryurl);
	}

	public void refreshToken(String refresh_token, final FREContext context) {
		// The configured prefix is expected to end in "&", as the default does, so id and
		// refreshtoken append straight onto it.
		String refreshUrl = Constants.APP_SERVER_REFRESH_TOKEN_URL + "id="
				+ BridgeCode.qihooUserId + "&refreshtoken="
				+ refresh_token;
		SdkHttpTask mAuthorizationTask = new SdkHttpTask(context.getActivity().getApplicationContext());
		mAuthorizationTask.doGet(new SdkHttpListener() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					// optInt gives 0 when "result" is absent, so such a response takes the success
					// branch, and a missing "id" then throws into the exception event.
					int result = json.optInt("result");

					if (result == 0) {
						// BridgeCode is updated before dispatching, so a listener reading the
						// shared tokens already sees the new values.
						BridgeCode.qihooUserId = json.getString("id");
						BridgeCode.accessToken = json.getString("token");
						BridgeCode.refreshToken = json.getString("refreshtoken");
						XmlBean xml = new XmlBean();
						xml.put("isRefresh", "true");
						xml.put("token", BridgeCode.accessToken);
						xml.put("attach", attach);
						context.dispatchStatusEventAsync("ON_REFRESHTOKEN_SUCCESS",xml.getXml());
					} else {
						context.dispatchStatusEventAsync("ON_REFRESHTOKEN_FAILED",attach);
					}
				} catch (Exception e) {
					context.dispatchStatusEventAsync("ON_ANE_EXCEPTION","refresh token json exception...");
				}
			}

			@Override
			public void onCancelled() {
			}
		}, refreshUrl);
	}
}
