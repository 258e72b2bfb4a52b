/*
 * Replaces the three server URLs in Constants with the first three string arguments, then
 * dispatches ON_INIT_SUCCESS, or ON_ANE_EXCEPTION if any argument is missing or unreadable.
 */
package com.qh360.ane.func;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qh360.payUtil.Constants;

public class Qh360init implements FREFunction {

	@Override
	public FREObject call(FREContext _context, FREObject[] args) {
		try {
			Constants.APP_SERVER_AUTHORIZATION_URL = args[0].getAsString();
			Constants.APP_SERVER_REFRESH_TOKEN_URL = args[1].getAsString();
			// Assignments run in order, so a failure on a later argument leaves the earlier URLs
			// already replaced.
			Constants.APP_SERVER_NOTIFY_URI		   = args[2].getAsString();
		} catch (Exception e) {
			_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "parameter error...");
			return null;
		}
		_context.dispatchStatusEventAsync("ON_INIT_SUCCESS","init success...");
		return null;
	}

}
