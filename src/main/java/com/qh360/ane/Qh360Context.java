/*
 * Exposes this AIR extension context's native functions to ActionScript by name. getFunctions maps
 * each QH360_FUNCTION_* string to a new handler object, and the AIR runtime resolves ActionScript
 * calls through this map, so each key must match the name string used on the ActionScript side.
 * Only the login and switch-account handlers receive this context; the rest are built without it.
 */
package com.qh360.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.qh360.ane.func.Qh360AntiAddiction;
import com.qh360.ane.func.Qh360BBSPost;
import com.qh360.ane.func.Qh360BindPhoneNum;
import com.qh360.ane.func.Qh360CustomerService;
import com.qh360.ane.func.Qh360Destroy;
import com.qh360.ane.func.Qh360EnterBBS;
import com.qh360.ane.func.Qh360FloatView;
import com.qh360.ane.func.Qh360Login;
import com.qh360.ane.func.Qh360Pay;
import com.qh360.ane.func.Qh360ProInfoQuery;
import com.qh360.ane.func.Qh360Quit;
import com.qh360.ane.func.Qh360RealNameReg;
import com.qh360.ane.func.Qh360RefreshToken;
import com.qh360.ane.func.Qh360SelfCheck;
import com.qh360.ane.func.Qh360SwitchAccount;
import com.qh360.ane.func.Qh360init;

import java.util.HashMap;
import java.util.Map;

public class Qh360Context extends FREContext {

    /**
     * These values are the lookup keys ActionScript passes when calling into the extension, so
     * renaming one breaks any caller still using the old string.
     */
    public static final String QH360_FUNCTION_INIT = "qh360_function_init";
    public static final String QH360_FUNCTION_LOGIN = "qh360_function_login";
    public static final String QH360_FUNCTION_SWITCH_ACCOUNT = "qh360_function_switch_account";
    public static final String QH360_FUNCTION_PAY = "qh360_function_pay";
    public static final String QH360_FUNCTION_QUIT = "qh360_function_quit";
    public static final String QH360_FUNCTION_DESTROY = "qh360_function_destroy";
    public static final String QH360_FUNCTION_FLOATVIEW = "qh360_function_floatview";
    public static final String QH360_FUNCTION_BINDPHONENUM = "qh360_function_bindphonenum";
    public static final String QH360_FUNCTION_REAL_NAME_REG = "qh360_function_real_name_reg";
    public static final String QH360_FUNCTION_ANTI_ADDICTION = "qh360_function_anti_addiction";
    public static final String QH360_FUNCTION_BBS = "qh360_function_bbs";
    /**
     * This constant's name uses mixed case, but its value still follows the lowercase
     * qh360_function_ pattern.
     */
    public static final String QH360_FUNCTION_BBSPost = "qh360_function_bbspost";
    public static final String QH360_FUNCTION_CUSTOMERSERVICE = "qh360_function_customerservice";
    public static final String QH360_FUNCTION_PROINFOQUERY = "qh360_function_proinfoquery";
    public static final String QH360_FUNCTION_SELFCHECK = "qh360_function_selfcheck";
    public static final String QH360_FUNCTION_REFRESHTOKEN = "qh360_function_refreshtoken";

    /**
     * The context has no instance fields, so disposing it has nothing to release.
     */
    @Override
    public void dispose() {
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // A fresh map and fresh handler instances are built on every call, and no handler is
        // cached on the context.
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

        // Insertion order carries no meaning, because HashMap lookups go by key only; every key
        // here is distinct, so no entry overwrites another.
        functions.put(QH360_FUNCTION_INIT, new Qh360init());  // 初始化
        functions.put(QH360_FUNCTION_LOGIN, new Qh360Login(this));  // 登录
        functions.put(QH360_FUNCTION_SWITCH_ACCOUNT, new Qh360SwitchAccount(this));  // 切换账号
        functions.put(QH360_FUNCTION_PAY, new Qh360Pay());  // 支付
        functions.put(QH360_FUNCTION_QUIT, new Qh360Quit());  // 退出
        functions.put(QH360_FUNCTION_DESTROY, new Qh360Destroy());  // 销毁
        functions.put(QH360_FUNCTION_FLOATVIEW, new Qh360FloatView());  // 控制浮标
        functions.put(QH360_FUNCTION_BINDPHONENUM, new Qh360BindPhoneNum());  // 绑定手机号
        functions.put(QH360_FUNCTION_REAL_NAME_REG, new Qh360RealNameReg());  // 实名注册
        functions.put(QH360_FUNCTION_ANTI_ADDICTION, new Qh360AntiAddiction());  // 防沉迷查询
        functions.put(QH360_FUNCTION_BBS, new Qh360EnterBBS());  // 进入论坛
        functions.put(QH360_FUNCTION_BBSPost, new Qh360BBSPost());  // 论坛发帖
        functions.put(QH360_FUNCTION_CUSTOMERSERVICE, new Qh360CustomerService());  // 客服中心
        functions.put(QH360_FUNCTION_PROINFOQUERY, new Qh360ProInfoQuery());
        functions.put(QH360_FUNCTION_SELFCHECK, new Qh360SelfCheck());
        functions.put(QH360_FUNCTION_REFRESHTOKEN, new Qh360RefreshToken());  // 刷新access token

        // The map is not kept in a field, so the caller holds the only reference to it.
        return functions;
    }
}
