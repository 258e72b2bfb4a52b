/*
 * Starts the SDK's real-name registration page for the AIR game. call reads a single boolean, the
 * screen orientation, from the arguments. If that argument is missing or is not a boolean, it
 * sends ON_ANE_EXCEPTION and starts no page. Otherwise it builds an intent for ContainerActivity
 * and hands it to Matrix.invokeActivity, along with a callback that only logs the page's answer.
 * The game gets null back in every case and receives no status event for the page's outcome.
 */
package com.qh360.ane.func;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qh360.payUtil.BridgeCode;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.garvotor.insdk.activity.ContainerActivity;
import com.garvotor.insdk.matrix.Matrix;

/**
 * 实名注册
 *
 */
public class Qh360RealNameReg implements FREFunction{

	private static final String TAG = "Qh360RealNameReg";
	/**
	 * Overwritten on every call. getRealNameRegIntent uses it as the intent's context, so call
	 * must set it before doSdkRealNameRegister runs.
	 */
	private Activity activity = null;        //activity
	private boolean isLandScape = false;     //横竖屏

	@Override
	public FREObject call(FREContext _context, FREObject[] args) {
		activity = _context.getActivity();

		try {
			// Both a missing argument (array index out of range) and a non-boolean value such as
			// the string "true" throw here and end up in the catch.
			isLandScape = args[0].getAsBool();

		} catch (Exception e) {
			_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "Parameter error...");
			// Returns before any intent is built, so a bad argument never starts a page.
			return null;
		}

		doSdkRealNameRegister( isLandScape );
		return null;
	}

    protected void doSdkRealNameRegister( boolean isLandScape ) {
        Intent mIntentRealNameReg = getRealNameRegIntent( isLandScape );
        Matrix.invokeActivity( activity, mIntentRealNameReg, mRealNameRegCallback );
    }

    private Intent getRealNameRegIntent( boolean isLandScape ) {
        Bundle bundle = new Bundle();
        // The orientation flag is passed through unchanged. true asks for landscape, as the
        // field's comment says.
        bundle.putBoolean("screen_orientation", isLandScape);
        // The user is the one the last login left in BridgeCode.
        bundle.putString("qihoo_user_id", BridgeCode.qihooUserId);
        // Function code 10 selects the real-name registration page.
        bundle.putInt("function_code", 10);
        // ContainerActivity hosts every SDK page. function_code decides which page it shows.
        Intent mIntent = new Intent(activity, ContainerActivity.class);
        mIntent.putExtras(bundle);
        return mIntent;
    }

	/**
	 * Logs the SDK's answer under TAG and sends nothing back to the game.
	 */
	private IDispatcherCallback mRealNameRegCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			Log.d(TAG,"mRealNameRegCallback, data is:" + data);
		}
	};

}
