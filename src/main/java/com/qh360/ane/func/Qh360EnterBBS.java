/*
 * Opens the forum page in ContainerActivity with function code 8 and the orientation flag read
 * from args[0]. If reading that flag fails, ON_ANE_EXCEPTION is dispatched and nothing is
 * launched. Otherwise Matrix.invokeActivity runs with a null callback, so no result event reaches
 * ActionScript.
 */
package com.qh360.ane.func;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.garvotor.insdk.activity.ContainerActivity;
import com.garvotor.insdk.matrix.Matrix;

/**
 * 转到论坛页面
 * 
 */

public class Qh360EnterBBS implements FREFunction{

	private Activity activity = null;        	 //activity
	private boolean isLandScape = false;         //横竖屏
	
	@Override
	public FREObject call(FREContext _context, FREObject[] args) {
		
		activity = _context.getActivity();

		try {
			isLandScape = args[0].getAsBool();
			
		} catch (Exception e) {
			_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "Parameter error...");
			return null;
		}
		
		doSdkBBS( isLandScape );
		return null;
	}
		

    /** 进入论坛 */
    protected void doSdkBBS( boolean isLandScape ) {
        Intent mIntent = getBBSIntent( isLandScape );
        Matrix.invokeActivity(activity, mIntent, null);
    }

    /**
     * Each call builds a fresh bundle, so only the latest orientation flag is sent.
     */
    private Intent getBBSIntent( boolean isLandScape ) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 8);
        Intent mIntent = new Intent(activity, ContainerActivity.class);
        mIntent.putExtras(bundle);
        return mIntent;
    } 
    
}
