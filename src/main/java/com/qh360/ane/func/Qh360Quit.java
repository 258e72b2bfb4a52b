/*
 * Shows a quit dialog in ContainerActivity and forwards the user's choice to ActionScript as an
 * ON_QUIT event. call reads the orientation flag from args[0] and dispatches ON_ANE_EXCEPTION if
 * it cannot. doSdkQuit then builds an intent with function code 9 and launches it through
 * Matrix.invokeActivity with mQuitCallback. No activity field is kept; the activity is fetched
 * from the stored context each time it is needed.
 */
package com.qh360.ane.func;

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
 * 调用360退出框，并监听用户选择结果（ANE使用）
 *
 */
public class Qh360Quit implements FREFunction{
	
	private static final String TAG = "Qh360Quit";
	
	private FREContext _context = null;	
	private boolean isLandScape = false;     //横竖屏

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		_context = context;
		
		try {
			isLandScape = args[0].getAsBool();
		} catch (Exception e) {
			_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "Parameter error...");
			return null;
		}
		
		doSdkQuit( isLandScape );
		return null;
	}
	
    /** 调用360退出框，并监听用户选择结果,页面传值为是否横屏 */
    protected void doSdkQuit( boolean isLandScape  ) {
        Intent mIntentQuit = getQuitIntent( isLandScape );
        // Both this method and getQuitIntent read the activity from _context, so call must have
        // stored the context first.
        Matrix.invokeActivity(_context.getActivity(), mIntentQuit, mQuitCallback);
    }
    
    private Intent getQuitIntent( boolean isLandScape  ) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 9);
        Intent mIntent = new Intent( _context.getActivity(), ContainerActivity.class);
        mIntent.putExtras(bundle);
        return mIntent;
    }
    
	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
        @Override
        public void onFinished( String data ) {
            Log.d(TAG, "mQuitCallback, data is " + data);
            try {
                JSONObject json = new JSONObject(data);
                // which defaults to -1 and label to an empty string when absent. A reply of {}
                // therefore still yields ON_QUIT with which -1 and an empty label; only text that
                // is not a JSON object reaches the catch.
                int which = json.optInt("which", -1);
                String label = json.optString("label");
                
                XmlBean xml = new XmlBean();
                xml.put("which",String.valueOf(which));
                xml.put("label",label);
                _context.dispatchStatusEventAsync("ON_QUIT", xml.getXml());
                
            } catch (JSONException e) {
            	_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "mQuitCallback json exception...");
            }
            
        }
    };
    
}
