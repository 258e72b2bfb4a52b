/*
 * Runs a request through Matrix.execute with function code 20 and the orientation flag from
 * args[0]. The context and activity are stored on each call. A bad or missing argument produces
 * ON_ANE_EXCEPTION and skips the request. The reply is only logged.
 */
package com.qh360.ane.func;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.garvotor.insdk.activity.ContainerActivity;
import com.garvotor.insdk.matrix.Matrix;

/**
 * 浮标菜单
 */
public class Qh360FloatView implements FREFunction{
	private static final String TAG = "Qh360FloatView";

	private Activity activity = null;  		 //Activity
	private FREContext _context = null;
	private boolean isLandScape = false;     //横竖屏	
	
	/**
	 * Logs the reply at error level and raises no status event, so the ActionScript side receives
	 * no result.
	 */
	private IDispatcherCallback mFloatViewCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			Log.e(TAG, "data is:" + data);
		}
	};	
		
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		_context = context;
		activity = _context.getActivity();
		
		try {
			isLandScape = args[0].getAsBool();	
			
		} catch (Exception e) {
			_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "Parameter error...");
			return null;
		}
		
		doSdkSettings( isLandScape );
		return null;
	}
	
	/**
	 * Goes through Matrix.execute rather than invokeActivity, and passes mFloatViewCallback to
	 * receive the reply.
	 */
	protected void doSdkSettings( boolean isLandScape ) {
        Intent mIntentSetting = getSettingIntent( isLandScape );
        Matrix.execute( activity, mIntentSetting, mFloatViewCallback );	
	}
	
    private Intent getSettingIntent( boolean isLandScape ) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 20);
        Intent mIntent = new Intent(activity, ContainerActivity.class);
        mIntent.putExtras(bundle);
        return mIntent;
    }
	
	
}
