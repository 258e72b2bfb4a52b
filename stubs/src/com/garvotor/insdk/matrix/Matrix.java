// Stand-in for the game-centre SDK's entry (sign-in, billing and its pages; no registry serves it).
// invokeActivity starts the page and keeps the callback until ContainerActivity answers it; execute
// answers at once. An answer is JSON built from the intent's extras, in the shape the caller parses:
// login gives a fresh authorization code, pay answers unpaid. Only a test's own call of answerNext
// sets another answer.
package com.garvotor.insdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Matrix {

    private static final String EXTRA_CALLBACK_ID = "matrix_callback_id";
    private static final Map<Integer, IDispatcherCallback> sWaiting = new HashMap<Integer, IDispatcherCallback>();
    private static final Set<String> sIssuedCodes = new HashSet<String>();
    private static int sLastId;
    private static String sNextAnswer;

    public static synchronized void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        intent.putExtra(EXTRA_CALLBACK_ID, ++sLastId);
        if (callback != null) {
            sWaiting.put(sLastId, callback);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        callback.onFinished(answer(context, intent));
    }

    public static synchronized void destroy(Context context) {
        sWaiting.clear();
    }

    /** Called by ContainerActivity once Android has started it. */
    public static void answerPage(Activity page) {
        IDispatcherCallback callback;
        synchronized (Matrix.class) {
            callback = sWaiting.remove(page.getIntent().getIntExtra(EXTRA_CALLBACK_ID, 0));
        }
        if (callback != null) {
            callback.onFinished(answer(page, page.getIntent()));
        }
    }

    /** A test's own answer for the next call, in place of the stand-in's. */
    public static synchronized void answerNext(String data) {
        sNextAnswer = data;
    }

    /** For the game-server stand-in: true once for each authorization code that login issued. */
    public static synchronized boolean redeemCode(String code) {
        return sIssuedCodes.remove(code);
    }

    private static synchronized String answer(Context context, Intent intent) {
        if (sNextAnswer != null) {
            String given = sNextAnswer;
            sNextAnswer = null;
            return given;
        }
        int functionCode = intent.getIntExtra("function_code", 0);
        try {
            JSONObject json = new JSONObject();
            switch (functionCode) {
                case 1: // login
                case 7: // switch account
                    String code = UUID.randomUUID().toString().replace("-", "");
                    sIssuedCodes.add(code);
                    return json.put("errno", 0).put("data", new JSONObject().put("code", code)).toString();
                case 2: // pay
                    JSONObject order = new JSONObject()
                            .put("app_order_id", intent.getStringExtra("app_order_id"))
                            .put("amount", intent.getStringExtra("amount"))
                            .put("product_id", intent.getStringExtra("product_id"))
                            .put("qihoo_user_id", intent.getStringExtra("qihoo_user_id"));
                    return json.put("error_code", 1).put("error_msg", "unpaid").put("content", order).toString();
                case 9: // quit dialog
                    return json.put("which", 0).put("label", "quit").toString();
                case 11: // anti-addiction query
                    JSONObject user = new JSONObject().put("qid", intent.getStringExtra("qihoo_user_id")).put("status", 0);
                    return json.put("error_code", 0)
                            .put("content", new JSONObject().put("ret", new JSONArray().put(user))).toString();
                case 13: // version query
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    JSONObject version = new JSONObject().put("ver_name", info.versionName).put("ver_code", info.versionCode);
                    return json.put("error_code", 0).put("content", version).toString();
                default: // self check and the pages
                    return json.put("error_code", 0).put("error_msg", "ok").put("function_code", functionCode).toString();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
