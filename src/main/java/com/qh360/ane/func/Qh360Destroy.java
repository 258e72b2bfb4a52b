/*
 * Destroys Matrix for the current activity when invoked from ActionScript. call stores the context
 * first because destroy reads the activity from it.
 */
package com.qh360.ane.func;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.garvotor.insdk.matrix.Matrix;

/**
 * 退出游戏
 * 
 */

public class Qh360Destroy implements FREFunction{

	private String TAG = "Qh360Exit";
	private FREContext _context;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		_context = context;	
		destroy();
		
		return null;
	}
	
    //注意！在游戏退出前销毁MATRIX！
    public void destroy() { 
    	Log.d(TAG, "destroy...");
    	Matrix.destroy(_context.getActivity());
    } 
    
    
}
