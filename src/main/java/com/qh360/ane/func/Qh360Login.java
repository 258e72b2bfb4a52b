/*
 * Starts a login, or an account switch when built with the protected constructor, and hands the
 * resulting authorization code to the inherited SdkLogin methods. call reads the orientation and
 * background-transparency flags from args[0] and args[1]. It builds a ContainerActivity intent
 * requesting response_type code under functionCode and launches it through Matrix.invokeActivity
 * with mLoginCallback. The callback clears the user id and access token in BridgeCode before
 * passing on the parsed code. Until those are set again, the anti-addiction query reports no login
 * and payment sends null credentials.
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
import com.qh360.sdk.common.SdkLogin;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.garvotor.insdk.activity.ContainerActivity;
import com.garvotor.insdk.matrix.Matrix;

/**登录函数
 * 
 */
public class Qh360Login extends SdkLogin implements FREFunction{

	protected static final String RESPONSE_TYPE_CODE = "code";
	private static final String TAG = "Qh360Login";
	private Activity activity = null;        //activity	

	private boolean isLandScape = false;     //横竖屏
	private boolean isBgTransparent =  true; //背景是否为透明
	private int functionCode = 1;            //1 登录, 或切换账号的功能码
	
	public Qh360Login( FREContext context ){
		// The false flag passed to SdkLogin marks a plain login; the switch-account constructor
		// passes true.
		super( context , false );
	}

	/** 切换账号: the same job under its own function code, reported as an account switch. */
	protected Qh360Login( FREContext context , int switchAccountCode ){
		super( context , true );
		functionCode = switchAccountCode;
	}

	@Override
	public FREObject call(FREContext _context, FREObject[] args) {
		activity = _context.getActivity();		
		try {
			isLandScape = args[0].getAsBool();
			// If this second read fails, including when the argument is missing, isLandScape keeps
			// its new value but the exception event is sent and nothing is launched.
			isBgTransparent = args[1].getAsBool();
			
		} catch (Exception e) {
			_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "parameter error...");
			return null;
		}
		
		doSdkLogin( isLandScape , isBgTransparent );
		return null;
	}
	
    protected void doSdkLogin(boolean isLandScape , boolean isBgTransparent ) {
        Intent intent = getLoginIntent( isLandScape , isBgTransparent);
        Matrix.invokeActivity(activity, intent, mLoginCallback);

    }

    
    private Intent getLoginIntent( boolean isLandScape , boolean isBgTransparent ) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putBoolean("login_bg_transparent", isBgTransparent);
        //授权码模式
        bundle.putString("response_type", RESPONSE_TYPE_CODE);
        // Function code 1 selects login; an account switch has a code of its own.
        bundle.putInt("function_code", functionCode);
        Intent mIntent = new Intent(activity, ContainerActivity.class);
        mIntent.putExtras(bundle);
        return mIntent;
    }
	
	
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
        @Override
        public void onFinished( String data ) {
        	// Clearing happens on every completion, whatever the reply holds, and before the reply
        	// is parsed.
        	BridgeCode.qihooUserId = null;
            BridgeCode.accessToken = null;
            
            Log.d(TAG,"mLoginCallback, data is " + data);
            String code = parseAuthorizationCode(data);
            onGotAuthorizationCode(code);
        }
    };	
}
