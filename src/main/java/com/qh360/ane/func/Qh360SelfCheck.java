/*
 * Runs the 360 SDK self check and relays its result to the ActionScript side. call stores the
 * context and activity in fields, then doSdkSelfCheck builds an intent for ContainerActivity
 * carrying function code 12 and hands it to Matrix.execute with the callback field. The callback
 * parses the returned JSON and dispatches ON_SELFCHECK with error_code and error_msg as XML, or
 * ON_ANE_EXCEPTION when the data is not valid JSON. Because the callback reads the _context field,
 * it reports through the context of the most recent call.
 */
package com.qh360.ane.func;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qh360.payUtil.XmlBean;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.garvotor.insdk.activity.ContainerActivity;
import com.garvotor.insdk.matrix.Matrix;

import org.json.JSONException;
import org.json.JSONObject;

public class Qh360SelfCheck implements FREFunction {

	private static final String TAG = "Qh360SelfCheck";
	private Activity activity = null;
	private FREContext _context = null;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		_context = context;
		activity = _context.getActivity();
		doSdkSelfCheck();
		return null;
	}

	
	protected void doSdkSelfCheck() {
		Intent intent = getSelfCheckIntent();
		// Needs activity, which only call sets, so calling this first would pass a null activity.
		Matrix.execute(activity, intent, mSelfCheckCallBack);
	}
	
	private Intent getSelfCheckIntent() {
		Bundle bundle = new Bundle();
		// function code 12 selects the SDK self check
		bundle.putInt("function_code", 12);
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	private IDispatcherCallback mSelfCheckCallBack = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			Log.d(TAG, data);
			try {
				JSONObject result = new JSONObject(data);
				XmlBean xml =new XmlBean();
				// optString returns an empty string for a missing key, so both elements are always
				// present in the XML.
				xml.put("error_code", result.optString("error_code"));
				xml.put("error_msg", result.optString("error_msg"));
				_context.dispatchStatusEventAsync("ON_SELFCHECK",xml.getXml());
			} catch (JSONException e) {
				_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION","mSelfCheckCallBack json exception...");
			}
		}
	};
}
