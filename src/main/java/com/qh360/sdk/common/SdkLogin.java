/*
 * Exchanges an SDK authorization code for account tokens and reports the outcome to the
 * native-extension caller. parseAuthorizationCode pulls the code from the SDK's JSON reply.
 * onGotAuthorizationCode sends it to the app server through an SdkHttpTask, with this object as
 * the listener. onResponse stores id, token and refresh token in BridgeCode statics and dispatches
 * status events on the FREContext. The isSwitchAccount flag is fixed at construction and picks
 * switch-account or login event names, while two static helpers check or refresh tokens using the
 * same BridgeCode fields.
 */
package com.qh360.sdk.common;

import android.text.TextUtils;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.qh360.payUtil.BridgeCode;
import com.qh360.payUtil.Constants;
import com.qh360.payUtil.XmlBean;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkLogin implements SdkHttpListener {
    private static final String TAG = "SdkLogin";
    /**
     * Used for every status event and for the application context each SdkHttpTask is built with,
     * so it is dereferenced by every instance method.
     */
    private FREContext _context	= null;
    private boolean isSwitchAccount = false;
  
    public SdkLogin(FREContext context,boolean isSwitch){
    	_context = context;
    	isSwitchAccount = isSwitch;
	}
    
    /**
     * Returns the code only when errno is 0: {"errno":0,"data":{"code":"abc"}} gives "abc", while
     * empty input or errno 1 gives null. A missing errno, data or code key makes the getter throw
     * JSONException, which dispatches ON_ANE_EXCEPTION and also returns null.
     */
    public String parseAuthorizationCode(String data) {
        String authorizationCode = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonDataObject = new JSONObject(data);
                int errno = jsonDataObject.getInt("errno");
                if(errno ==0){
	                JSONObject jsonObject = jsonDataObject.getJSONObject("data");
	                if (jsonObject != null) {
	                    authorizationCode = jsonObject.getString("code");
	                }
                }
            } catch (JSONException e) {
            	_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION","parseAuthorizationCode json exception...");
            }
        }
        Log.d(TAG, "parseAuthorizationCode="+authorizationCode);
        return authorizationCode;
    }
    
    public void onGotAuthorizationCode(String authorizationCode) {
        // send to app's server
        String url = Constants.APP_SERVER_AUTHORIZATION_URL + "session=" + authorizationCode;
        SdkHttpTask task = new SdkHttpTask(_context.getActivity().getApplicationContext());
		task.doGet(this, url);
    }

	@Override
	public void onCancelled() {
		
	}

	@Override
	public void onResponse(String data) {
		// the response carries the tokens, so its body is not logged
		Log.e("FUCK","response received");

        // parse data
        try {
            JSONObject jsonObject = new JSONObject(data);
            // optInt yields 0 when result is missing or not a number, so such a body is treated as
            // success. If id, token or refreshtoken is then absent, getString throws and the catch
            // reports ON_ANE_EXCEPTION, possibly after earlier BridgeCode fields were already
            // overwritten.
            if (jsonObject.optInt("result") == 0) {
                // successfully 
            	BridgeCode.qihooUserId = jsonObject.getString("id");
            	BridgeCode.accessToken  = jsonObject.getString("token");
            	BridgeCode.refreshToken = jsonObject.getString("refreshtoken");
            	
            	// Only id and token go into the XML payload; the refresh token is kept in
            	// BridgeCode alone.
            	XmlBean pbean = new XmlBean();
				pbean.put("id", BridgeCode.qihooUserId);
				pbean.put("token", BridgeCode.accessToken);
            	if( isSwitchAccount )
            	{
            		_context.dispatchStatusEventAsync("ON_SWITCHACCOUNT_SUCCESS",pbean.getXml());
            	}
            	else
            	{
            		_context.dispatchStatusEventAsync("ON_LOGIN_SUCCESS",pbean.getXml());
            	}
            	
            } else {
            	// On a non-zero result the raw response text itself becomes the failure event's
            	// payload.
            	if( isSwitchAccount )
            	{
            		_context.dispatchStatusEventAsync("ON_SWITCHACCOUNT_FAILED", "" + data);
            	}
            	else
            	{
            		_context.dispatchStatusEventAsync("ON_LOGIN_FAILED", "" + data);
            	}
            }
            
        } catch (Exception e) {
        	_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION","onResponse json exception...");
        }
	}
	
	// 判定accesstoken、id是否有效
	public static boolean tokenIsValid(String accessToken,final FREContext context) {
		// After starting the request this method blocks on task.get(), so the calling thread waits
		// for the HTTP reply.
		String tokenQueryurl = "https://openapi.360.cn/oauth2/get_token_info.json?access_token=" + accessToken;
		SdkHttpTask task = new SdkHttpTask(context.getActivity().getApplicationContext());
		task.doGet(new SdkHttpListener() {			
			public void onCancelled() {
				
			}
			
			public void onResponse(String jsondata) {				
				// Validity is judged by a plain substring search for error_code in the raw text,
				// not by parsing the JSON.
				if (jsondata.contains("error_code")) {
					// token,or id is invalid.
					BridgeCode.tokenIsValid = false;
				}else
				{
					BridgeCode.tokenIsValid = true;
				}
			}
		}, tokenQueryurl);
		try {
			// wait for this token's answer; the listener sets the flag only later, on the main thread
			String jsondata = task.get();
			// A null reply, or any exception thrown by get(), counts as an invalid token.
			BridgeCode.tokenIsValid = jsondata != null && !jsondata.contains("error_code");
		} catch (Exception e) {
			BridgeCode.tokenIsValid = false;
		}
		return BridgeCode.tokenIsValid;
	}
	
	// refresh token
	public static void refreshToken(String refresh_token,final FREContext context) {

		// Pairs the id stored by the last successful login or refresh with the given refresh
		// token.
		String url = Constants.APP_SERVER_REFRESH_TOKEN_URL + "id="
				+ BridgeCode.qihooUserId + "&refreshtoken=" + refresh_token;
		SdkHttpTask task = new SdkHttpTask(context.getActivity().getApplicationContext());
		task.doGet(new SdkHttpListener() {
			
			public void onCancelled() {
				
			}
			
			public void onResponse(String data) {				
		        try {
		            JSONObject jsonObject = new JSONObject(data);
		            // Same success rule as onResponse: success only replaces the BridgeCode fields
		            // and dispatches no event, while failures go out as ON_ANE_EXCEPTION.
		            if (jsonObject.optInt("result") == 0) {
		            	BridgeCode.qihooUserId = jsonObject.getString("id");
		            	BridgeCode.accessToken  = jsonObject.getString("token");
		            	BridgeCode.refreshToken = jsonObject.getString("refreshtoken");
		            } 
		            else {
		            	context.dispatchStatusEventAsync("ON_ANE_EXCEPTION","refresh failed...data=:"+data);
		            }
		        } catch (Exception e) {
		        	context.dispatchStatusEventAsync("ON_ANE_EXCEPTION","refresh token json exception...");
		        }
			}
		}, url);
		
	}
}
