/*
 * Collects twelve payment arguments from ActionScript, starts a payment in ContainerActivity, and
 * reports the reply as an ON_PAY status event. call fills the order and product fields from
 * args[0] through args[9] as strings and the two display flags from args[10] and args[11].
 * getPayIntent copies these into a bundle with the token and user id held in BridgeCode and the
 * notify URI from Constants. doSdkPay adds function code 2 and the transparency flag, then
 * launches with mPayCallback, which maps the JSON reply into XmlBean fields.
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
import com.qh360.payUtil.Constants;
import com.qh360.payUtil.XmlBean;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.garvotor.insdk.activity.ContainerActivity;
import com.garvotor.insdk.matrix.Matrix;

import org.json.JSONException;
import org.json.JSONObject;

/**支付接口（ANE调用）
 * 
 */
public class Qh360Pay implements FREFunction{
		
	private static final String TAG = "Qh360Pay";
	private FREContext _context = null;	
	private Activity activity = null;        //activity	
	private boolean isLandScape = false;     //横竖屏
	private boolean isBgTransparent =  true; //背景是否为透明
	
    /**
     * These fields are written by call and read later by getPayIntent, so getPayIntent gives
     * meaningful values only after a successful call.
     */
    private String mAppOrderId = null;       // app支付订单号
    private String mMoneyAmount = null;      // 支付金额        
    private String mExchangeRate = null;
    private String mProductName = null;      // 产品名称
    private String mProductId = null;        // 产品ID
    private String mAppName = null;          // app名称
    private String mAppUserName = null;      // app用户名 
    private String mAppUserId = null;        // app用户id 
    private String mAppExt1 = null;          // app自定义域1,透传字段 
    private String mAppExt2 = null;          // app自定义域2,透传字段 
    
	@Override
	public FREObject call( FREContext context, FREObject[] args) {
		_context = context;
		activity = _context.getActivity();
		//参数取得
		try {	

			// Arguments are read in fixed order. Any failure, such as fewer than twelve arguments
			// or a wrong type, sends ON_ANE_EXCEPTION and stops, but fields read before the
			// failure keep their new values.
			mAppOrderId = args[0].getAsString();
			mMoneyAmount = args[1].getAsString();
			mExchangeRate = args[2].getAsString();
			mProductName = args[3].getAsString();
			mProductId = args[4].getAsString();
			mAppName = args[5].getAsString();
			mAppUserName = args[6].getAsString();
			mAppUserId = args[7].getAsString();
			mAppExt1 = args[8].getAsString();
			mAppExt2 = args[9].getAsString();
			isLandScape = args[10].getAsBool();
			isBgTransparent = args[11].getAsBool();

		} catch (Exception e) {
			_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "Parameter error...");
			return null;
		}
		
		doSdkPay( isLandScape , isBgTransparent);
		return null;
	}
	
    protected void doSdkPay(boolean isLandScape , boolean isBgTransparent ) {
    	Intent mIntentPay = getPayIntent(isLandScape);
        // These extras join the bundle already attached by putExtras, so function_code and
        // login_bg_transparent travel alongside the payment fields.
        mIntentPay.putExtra("function_code", 2);//表示是支付 
        mIntentPay.putExtra("login_bg_transparent", isBgTransparent);    //登录界面是否透明
        Matrix.invokeActivity(activity, mIntentPay, mPayCallback);               //调用SDK，等待回调

    }
    
    protected Intent getPayIntent( boolean isLandScape ) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        // The token and user id are read from BridgeCode at this moment, so a payment started
        // after the login callback has cleared them carries null values.
        bundle.putString("access_token", BridgeCode.accessToken);
        bundle.putString("qihoo_user_id", BridgeCode.qihooUserId);
        bundle.putString("amount", mMoneyAmount);
        bundle.putString("rate", mExchangeRate);
        bundle.putString("product_name", mProductName);
        bundle.putString("product_id", mProductId);
        bundle.putString("notify_uri", Constants.APP_SERVER_NOTIFY_URI);
        bundle.putString("app_name", mAppName);
        bundle.putString("app_user_name", mAppUserName);
        bundle.putString("app_user_id", mAppUserId);
        bundle.putString("app_ext_1", mAppExt1);
        bundle.putString("app_ext_2", mAppExt2);
        bundle.putString("app_order_id", mAppOrderId);
        Intent mIntent = new Intent(activity, ContainerActivity.class);
        mIntent.putExtras(bundle);
        return mIntent;
    }
    
    
    
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
	        @Override
	        public void onFinished( String data ) {
	            Log.d(TAG, "mPayCallback, data is " + data);
	            try {
                    // getInt and getString throw JSONException on a missing key, so a reply
                    // lacking error_code, error_msg or content becomes ON_ANE_EXCEPTION rather
                    // than ON_PAY.
                    JSONObject jsonRes = new JSONObject(data);
                    
                    XmlBean xml = new XmlBean();
                    xml.put("error_code",String.valueOf(jsonRes.getInt("error_code")));
                    
                    xml.put("error_msg",jsonRes.getString("error_msg"));
                    
                    xml.put("content",jsonRes.getString("content"));
                    // A non-zero error_code is still sent as ON_PAY, so the ActionScript side must
                    // inspect error_code itself to tell success from failure.
                    _context.dispatchStatusEventAsync("ON_PAY", xml.getXml());
	            }catch( JSONException e ){
	            	_context.dispatchStatusEventAsync("ON_ANE_EXCEPTION", "mPayCallback json exception...");
	            }
	            
	        }
	    };
	
}
