/*
 * Runs a real-name registration query for the signed-in user and reports the result to
 * ActionScript as status events. call stores the context and its activity. If BridgeCode holds no
 * user id, it dispatches ON_ANE_EXCEPTION. Otherwise it builds a ContainerActivity intent carrying
 * the stored token and user id and hands it to Matrix.execute with mAntiAddictionCallBack. The
 * callback parses the JSON reply into an XmlBean payload for ON_ANTIADDICTION_SUCCESS or
 * ON_ANTIADDICTION_FAILED.
 */
package com.qh360.ane.func;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qh360.payUtil.BridgeCode;
import com.qh360.payUtil.XmlBean;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.garvotor.insdk.activity.ContainerActivity;
import com.garvotor.insdk.matrix.Matrix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *实名注册查询
 *
 */

public class Qh360AntiAddiction implements FREFunction{

	private String TAG = "Qh360AntiAddiction";
	private FREContext _context;
	private Activity activity = null;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		_context = context;
		activity = _context.getActivity();
		
		// Only the user id is tested here; the access token is passed on exactly as stored.
		if( BridgeCode.qihooUserId == null ){
		    _context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "Please login!");
		}else{
			doSdkAntiAddictionQuery(BridgeCode.qihooUserId, BridgeCode.accessToken );		    
		}
		// Nothing is returned to ActionScript; every outcome is reported only through status
		// events.
		return null;
	}
	
    /**
     * 实名注册查询
     */
    protected void doSdkAntiAddictionQuery(String qid, String token) {
        Intent mIntentAntiAddictionQuery = getAntiAddictionIntent(qid, token);
        Matrix.execute(activity, mIntentAntiAddictionQuery, mAntiAddictionCallBack);
    }	

    /**
     * Builds an explicit intent for ContainerActivity whose bundle carries the token, the user id
     * and the fixed function code 11.
     */
    private Intent getAntiAddictionIntent(String qid, String token) {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", token);
        bundle.putString("qihoo_user_id", qid);
        bundle.putInt("function_code", 11);
        Intent mIntent = new Intent(activity, ContainerActivity.class);
        mIntent.putExtras(bundle);
        return mIntent;
    }
    
	private IDispatcherCallback mAntiAddictionCallBack = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
		    Log.d(TAG, data);
			// An empty or null reply returns early, so no event at all is dispatched in that case.
			if (TextUtils.isEmpty(data)) {
			    return;
			}
			try {
			    JSONObject jsonRes = new JSONObject(data);
			    int errorCode = jsonRes.getInt("error_code");
			    if (errorCode == 0) {
			        JSONObject content = jsonRes.getJSONObject("content");
			        JSONArray retArr = content.getJSONArray("ret");
			        XmlBean xml = new XmlBean();
			        // Only the first entry of content.ret is read. An empty array makes
			        // getJSONObject(0) throw JSONException, which the catch below turns into
			        // ON_ANE_EXCEPTION.
			        xml.put("status",String.valueOf(retArr.getJSONObject(0).getInt("status")));
			        xml.put("qid",retArr.getJSONObject(0).getString("qid"));
			        _context.dispatchStatusEventAsync("ON_ANTIADDICTION_SUCCESS", xml.getXml());
			    } else {
			        XmlBean xml = new XmlBean();
			        xml.put("error_code",String.valueOf(errorCode));
			        // A missing error_msg key also throws JSONException, so such a failure reply
			        // is reported as ON_ANE_EXCEPTION instead of ON_ANTIADDICTION_FAILED.
			        xml.put("error_msg",jsonRes.getString("error_msg"));
			        _context.dispatchStatusEventAsync("ON_ANTIADDICTION_FAILED", xml.getXml());
			    }
			} catch (JSONException e) {
			    XmlBean xml = new XmlBean();
                xml.put("info", "AntiAddictionQuery json exception...");
                _context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", xml.getXml());
			}
		}
	};
	
}
