/*
 * Queries version information and reports it to ActionScript. call takes no arguments: it stores
 * the context and activity, then Matrix.execute runs an intent with function code 13 and
 * mProInfoQueryCallBack. The callback reads the reply with the lenient opt methods. It sends
 * ver_name and ver_code as ON_PROINFOQUERY_SUCCESS when error_code is 0, and the code and message
 * as ON_PROINFOQUERY_FAILED otherwise. A reply that is not valid JSON produces ON_ANE_EXCEPTION.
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

/**
 *版本信息查询接口
 * 
 */

public class Qh360ProInfoQuery implements FREFunction{

	private static final String TAG = "Qh360ProInfoQuery";
	private FREContext _context = null;
	private Activity activity = null;        //activity
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		_context = context;
		activity = _context.getActivity();
		
		doSdkProInfoQuery();
		return null;
	}
	
    protected void doSdkProInfoQuery() {
        Intent mIntentProInfoQuery = getProInfoQueryIntent();
        Matrix.execute(activity, mIntentProInfoQuery, mProInfoQueryCallBack);
    }
    
    /**
     * The bundle holds only the function code; no user id, token or orientation is sent for this
     * query.
     */
    private Intent getProInfoQueryIntent() {
        Bundle bundle = new Bundle();
        bundle.putInt("function_code", 13);
        Intent mIntent = new Intent(activity, ContainerActivity.class);
        mIntent.putExtras(bundle);
        return mIntent;
    } 
    
	private IDispatcherCallback mProInfoQueryCallBack = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			Log.d(TAG, data);
            try {
                JSONObject result = new JSONObject(data);
                // optInt returns 0 when error_code is absent, so a reply without that key counts
                // as success. For example, {"content":{"ver_name":"a"}} yields ver_name a and
                // ver_code 0.
                int errCode = result.optInt("error_code");
                if (errCode == 0) {
                    JSONObject content = result.optJSONObject("content");
                    String ver_name = content.optString("ver_name");//版本名称.
                    // The opt methods return defaults instead of throwing, so a missing ver_code
                    // becomes 0 and a missing ver_name becomes an empty string.
                    int ver_code = content.optInt("ver_code");//版本号.
                    
                    XmlBean xml = new XmlBean();
                    xml.put("ver_name",ver_name);
                    xml.put("ver_code",String.valueOf(ver_code));

                    _context.dispatchStatusEventAsync("ON_PROINFOQUERY_SUCCESS", xml.getXml());
                } else {

                    XmlBean xml = new XmlBean();
                    xml.put("error_code",String.valueOf(errCode));
                    // optString yields an empty string when error_msg is absent, so the failure
                    // event is still sent.
                    xml.put("error_msg",result.optString("error_msg"));
                    
                    
                    _context.dispatchStatusEventAsync("ON_PROINFOQUERY_FAILED", xml.getXml());
                }
            } catch (JSONException e) {
            	_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "mProInfoQueryCallBack json exception...");
            }
		}
	};	
}
