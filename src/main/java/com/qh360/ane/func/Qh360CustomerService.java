/*
 * Opens a ContainerActivity screen selected by function code 24, using the orientation flag passed
 * from ActionScript. If args[0] cannot be read as a boolean, ON_ANE_EXCEPTION is dispatched and
 * nothing is launched. Otherwise Matrix.invokeActivity runs with a null callback, so no completion
 * event is sent.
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

public class Qh360CustomerService implements FREFunction{

	private FREContext _context = null;
	private Activity activity = null;        //activity
	private boolean isLandScape = false;     //横竖屏
	
	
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
		
		doSdkCustomerService( isLandScape );
		return null;
	}

    protected void doSdkCustomerService(boolean isLandScape) {
       // The intent is built from the activity stored in call, so call must have run first.
       Intent mIntentCustomerService = getCustomerServiceIntent( isLandScape );
       Matrix.invokeActivity(activity, mIntentCustomerService, null);
    }	
    
    private Intent getCustomerServiceIntent( boolean isLandScape ) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 24);
        Intent mIntent = new Intent(activity, ContainerActivity.class);
        mIntent.putExtras(bundle);
        return mIntent;
    }	

}
