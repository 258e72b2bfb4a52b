/*
 * Opens the forum screenshot-post page in ContainerActivity, passing the orientation flag from
 * ActionScript and a fixed screenshot path. call reads args[0] as a boolean and dispatches
 * ON_ANE_EXCEPTION if that fails. Otherwise it launches the intent through Matrix.invokeActivity
 * with a null callback, so no result event follows.
 */
package com.qh360.ane.func;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.garvotor.insdk.activity.ContainerActivity;
import com.garvotor.insdk.matrix.Matrix;

public class Qh360BBSPost implements FREFunction{
	
	private Activity activity;
	private boolean  isLandScape  = false;

	@Override
	public FREObject call(FREContext _context, FREObject[] args) {
		activity = _context.getActivity();
		
		try {
			// The catch takes any Exception, so both a missing argument and a non-boolean value
			// end here.
			isLandScape = args[0].getAsBool();
		} catch (Exception e) {
			_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "Parameter error...");
			return null;
		}
		
		doSdkBBSPost( isLandScape );
		return null;
	}
	
    /** 转到论坛发表截屏帖页面 */
    protected void doSdkBBSPost( boolean isLandScape ) {
        Intent mIntent = getBBSPostIntent( isLandScape );
        Matrix.invokeActivity(activity, mIntent, null);
    }

    private Intent getBBSPostIntent( boolean isLandScape ) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        //用户设备上截屏文件的绝对路径
        bundle.putString("snap_path", Environment.getExternalStorageDirectory() + "/DCIM/screenshot/\u795e\u8bdd\u5927\u7206\u70b8.png");
        bundle.putInt("function_code", 23);
        Intent mIntent = new Intent(activity, ContainerActivity.class);
        mIntent.putExtras(bundle);
        return mIntent;
    }	

}
