package com.qh360.sdk.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garvotor.insdk.utils.HttpUtils;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Runs a GET through HttpUtils off the main thread and hands the body, as text, to the listener
 * on the main thread; a request that fails reaches onCancelled.
 */
public class SdkHttpTask extends AsyncTask<String, Void, String> {

	private static final String TAG = "SdkHttpTask";
	private Context mContext;
	private SdkHttpListener mListener;

	public SdkHttpTask(Context context) {
		mContext = context;
	}

	/**
	 * An AsyncTask executes once; a second doGet on the same task throws IllegalStateException, so
	 * use a new task per request.
	 */
	public void doGet(SdkHttpListener listener, String url) {
		mListener = listener;
		execute(url);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			HttpResponse response = HttpUtils.get(mContext, params[0]);
			// Any exception here, including from a response without an entity, becomes null and so
			// onCancelled.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "doGet failed", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String response) {
		// An empty body still goes to onResponse; only failures reach onCancelled.
		if (response == null) {
			mListener.onCancelled();
		} else {
			mListener.onResponse(response);
		}
	}
}
