/*
 * Launches a ContainerActivity screen with function code 21 and the orientation flag taken from
 * ActionScript. call stores the context and activity, reads args[0] as a boolean, and reports
 * ON_ANE_EXCEPTION if that fails. Otherwise the intent goes to Matrix.invokeActivity with
 * mBindPhoneNumCallback. That callback only logs the reply, so nothing is dispatched back to
 * ActionScript on completion.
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

public class Qh360BindPhoneNum implements FREFunction{
	
	private static final String TAG = "Qh360BindPhoneNum";
	private Activity activity = null;        //activity
	private FREContext _context = null;         //_context
	private boolean isLandScape = false;     //横竖屏
	
	@Override
	public FREObject call(FREContext _context, FREObject[] args) {
		this._context = _context;
		activity = _context.getActivity();
		
		try {
			isLandScape = args[0].getAsBool();
			
		} catch (Exception e) {
			_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "Parameter error...");
			return null;
		}
		
		doSdkBindPhoneNum( isLandScape );
		return null;
	}
	
    protected void doSdkBindPhoneNum( boolean isLandScape ) {
        Intent mIntentBindPhoneNum = getBindPhoneNumIntent( isLandScape );
        Matrix.invokeActivity( activity, mIntentBindPhoneNum, mBindPhoneNumCallback );
    }

    /**
     * The intent is built from the activity stored by call, so call must run first.
     */
    private Intent getBindPhoneNumIntent( boolean isLandScape ) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 21);
        Intent mIntent = new Intent(activity, ContainerActivity.class);
        mIntent.putExtras(bundle);
        return mIntent;
    }
    
	/**
	 * Logs the raw reply under TAG and raises no status event, so ActionScript cannot learn the
	 * outcome from this function.
	 */
	private IDispatcherCallback mBindPhoneNumCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			Log.d(TAG,"mBindPhoneNumCallback, data is:" + data);
		}
	};	

}
