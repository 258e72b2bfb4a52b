/*
 * Drives the ANE through AneRuntime, which plays the AIR runtime, against the stub GameServer and
 * OpenApiServer, with Robolectric providing Android. Each test starts fresh servers, clears the
 * shared user id, calls init, and consumes its event, so runtime.next() then returns only the
 * test's own events. SDK pages answer when startPages() launches them. Where a test calls
 * Matrix.answerNext, its assertions show that the following page gives that text as its answer
 * instead of the default. The tests cover login and account switching, payment, quitting, destroy,
 * the page function codes, the immediate queries, argument checks, token refresh, the SdkLogin
 * helpers, and HttpUtils.
 */
package com.qh360.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garvotor.insdk.matrix.Matrix;
import com.garvotor.insdk.utils.HttpUtils;
import com.qh360.payUtil.BridgeCode;
import com.qh360.payUtil.Constants;
import com.qh360.sdk.common.SdkLogin;
import com.qh360.stubs.GameServer;
import com.qh360.stubs.OpenApiServer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Qh360ExtensionTest {

    /**
     * A new GameServer is started for each test in setUp.
     */
    private GameServer gameServer;
    private AneRuntime runtime;

    @Before
    public void setUp() throws Exception {
        gameServer = GameServer.start();
        OpenApiServer.start(gameServer);
        // BridgeCode.qihooUserId is static and outlives a test, so it is cleared here. Without
        // this, the "Please login!" case and the page tests would see an earlier login.
        BridgeCode.qihooUserId = null;
        runtime = new AneRuntime();
        // The cast spreads the String[] across the varargs parameter. Without it, the array would
        // arrive as a single argument.
        runtime.call(Qh360Context.QH360_FUNCTION_INIT, (Object[]) gameServer.initArguments());
        // Consumes the init event, so the events each test reads start after it.
        assertEquals(EventCode.ON_INIT_SUCCESS, runtime.next()[0]);
    }

    /**
     * Orientation false and second argument true. Exactly one SDK page must be requested, and the
     * event returned is the one that page's answer produces.
     */
    private String[] login(String function) throws Exception {
        runtime.call(function, false, true);
        assertEquals(1, runtime.startPages().size());
        return runtime.next();
    }

    /**
     * Takes name, value pairs: bean("id", "7", "token", "t") gives
     * "<bean><id>7</id><token>t</token></bean>", the shape the extension sends its results in.
     */
    private String bean(String... fields) {
        StringBuilder xml = new StringBuilder("<bean>");
        for (int i = 0; i < fields.length; i += 2) {
            xml.append('<').append(fields[i]).append('>').append(fields[i + 1]).append("</").append(fields[i]).append('>');
        }
        return xml.append("</bean>").toString();
    }

    /**
     * Reads the next start request without launching it, and returns null when none is left.
     */
    private Intent nextPage() {
        return shadowOf(runtime.activity).getNextStartedActivity();
    }

    /**
     * The most recent message logged under tag. Throws when nothing was logged under it.
     */
    private String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void initSetsTheServerAddresses() {
        // After init, the three server addresses in Constants equal the arguments init was given.
        assertArrayEquals(gameServer.initArguments(), new String[] {Constants.APP_SERVER_AUTHORIZATION_URL,
                Constants.APP_SERVER_REFRESH_TOKEN_URL, Constants.APP_SERVER_NOTIFY_URI});
    }

    @Test
    public void loginAndSwitchAccountGetIdAndTokenFromTheGameServer() throws Exception {
        String[] event = login(Qh360Context.QH360_FUNCTION_LOGIN);
        assertEquals(EventCode.ON_LOGIN_SUCCESS, event[0]);
        // The event carries the same user id and access token that login leaves in BridgeCode.
        assertEquals(bean("id", BridgeCode.qihooUserId, "token", BridgeCode.accessToken), event[1]);
        String firstUser = BridgeCode.qihooUserId;

        event = login(Qh360Context.QH360_FUNCTION_SWITCH_ACCOUNT);
        assertEquals(EventCode.ON_SWITCHACCOUNT_SUCCESS, event[0]);
        assertEquals(bean("id", BridgeCode.qihooUserId, "token", BridgeCode.accessToken), event[1]);
        // The switch must end on another user than the first login, which shows the switch really
        // asked the servers again.
        assertNotEquals(firstUser, BridgeCode.qihooUserId);
    }

    @Test
    public void loginThatTheSdkRefusesFails() throws Exception {
        login(Qh360Context.QH360_FUNCTION_LOGIN);
        // The next page answers with an error instead of the default success.
        Matrix.answerNext("{\"errno\":4010201,\"errmsg\":\"cancelled\"}");
        assertEquals(EventCode.ON_LOGIN_FAILED, login(Qh360Context.QH360_FUNCTION_LOGIN)[0]);
        // A failed login clears both the user id and the token left by the earlier successful
        // login.
        assertNull(BridgeCode.qihooUserId);
        assertNull(BridgeCode.accessToken);
    }

    @Test
    public void payAnswersUnpaidUnlessTheSdkSaysPaid() throws Exception {
        login(Qh360Context.QH360_FUNCTION_LOGIN);
        Object[] order = {"order-1", "600", "10", "gold", "p1", "game", "player", "u1", "e1", "e2", false, true};
        runtime.call(Qh360Context.QH360_FUNCTION_PAY, order);
        assertEquals(1, runtime.startPages().size());
        String[] event = runtime.next();
        assertEquals(EventCode.ON_PAY, event[0]);
        // Without a seeded answer, the pay page answers error_code 1 "unpaid". The rest of the
        // event carries the order, including its amount and the logged-in user id.
        assertTrue(event[1], event[1].startsWith("<bean><error_code>1</error_code><error_msg>unpaid</error_msg>"));
        assertTrue(event[1], event[1].contains("\"amount\":\"600\"") && event[1].contains(BridgeCode.qihooUserId));

        // Seeds a paid answer for the repeated order. The event then renders that JSON as a bean
        // in the same field order.
        Matrix.answerNext("{\"error_code\":0,\"error_msg\":\"paid\",\"content\":\"order-1\"}");
        runtime.call(Qh360Context.QH360_FUNCTION_PAY, order);
        runtime.startPages();
        assertEquals(bean("error_code", "0", "error_msg", "paid", "content", "order-1"), runtime.next()[1]);
    }

    @Test
    public void quitReportsTheChoiceAndANonJsonAnswerIsAnException() throws Exception {
        runtime.call(Qh360Context.QH360_FUNCTION_QUIT, true);
        runtime.startPages();
        // By default the quit page answers which 0 with label quit.
        assertArrayEquals(new String[] {EventCode.ON_QUIT, bean("which", "0", "label", "quit")}, runtime.next());

        // A page answer that is not JSON turns into ON_ANE_EXCEPTION instead of ON_QUIT.
        Matrix.answerNext("closed");
        runtime.call(Qh360Context.QH360_FUNCTION_QUIT, true);
        runtime.startPages();
        assertEquals(EventCode.ON_ANE_EXCEPTION, runtime.next()[0]);
    }

    @Test
    public void destroyDropsTheWaitingCallbacks() throws Exception {
        // The quit page is requested, but destroy runs before startPages launches it.
        runtime.call(Qh360Context.QH360_FUNCTION_QUIT, true);
        runtime.call(Qh360Context.QH360_FUNCTION_DESTROY);
        runtime.startPages();
        runtime.call(Qh360Context.QH360_FUNCTION_SELFCHECK);
        assertEquals(EventCode.ON_SELFCHECK, runtime.next()[0]);
        // Only init and self-check produced events, 2 in all, so the page's answer after destroy
        // sent nothing.
        assertEquals(2, runtime.events.size());
    }

    @Test
    public void pagesStartWithTheirFunctionCodes() throws Exception {
        login(Qh360Context.QH360_FUNCTION_LOGIN);
        String[] pages = {Qh360Context.QH360_FUNCTION_BBS, Qh360Context.QH360_FUNCTION_BBSPost,
                Qh360Context.QH360_FUNCTION_CUSTOMERSERVICE, Qh360Context.QH360_FUNCTION_BINDPHONENUM,
                Qh360Context.QH360_FUNCTION_REAL_NAME_REG};
        // Each code belongs to the page at the same index in pages. For example, BBS must start
        // with function code 8.
        int[] codes = {8, 23, 24, 21, 10};
        List<Intent> started = null;
        for (int i = 0; i < pages.length; i++) {
            runtime.call(pages[i], true);
            started = runtime.startPages();
            assertEquals(1, started.size());
            assertEquals(codes[i], started.get(0).getIntExtra("function_code", 0));
            // Every page here was called with true, and that value has to arrive as
            // screen_orientation.
            assertTrue(started.get(0).getBooleanExtra("screen_orientation", false));
        }
        // These log lines are the pages' answers as their callbacks logged them, and each answer
        // carries the page's function code.
        assertTrue(lastLog("Qh360BindPhoneNum").contains("\"function_code\":21"));
        assertTrue(lastLog("Qh360RealNameReg").contains("\"function_code\":10"));
        // After the loop, started holds the last page, real-name registration, whose intent
        // carries the logged-in user id.
        assertEquals(BridgeCode.qihooUserId, started.get(0).getStringExtra("qihoo_user_id"));

        runtime.call(Qh360Context.QH360_FUNCTION_FLOATVIEW, true);
        // The float view starts no page but still logs code 20. Only init and login events exist,
        // 2 in all.
        assertNull(nextPage());
        assertTrue(lastLog("Qh360FloatView").contains("\"function_code\":20"));
        assertEquals(2, runtime.events.size());
    }

    @Test
    public void queriesAnswerAtOnce() throws Exception {
        runtime.call(Qh360Context.QH360_FUNCTION_ANTI_ADDICTION);
        // Before any login, anti-addiction answers at once with an exception event instead of a
        // status.
        assertArrayEquals(new String[] {EventCode.ON_ANE_EXCEPTION, "Please login!"}, runtime.next());

        login(Qh360Context.QH360_FUNCTION_LOGIN);
        runtime.call(Qh360Context.QH360_FUNCTION_ANTI_ADDICTION);
        assertArrayEquals(new String[] {EventCode.ON_ANTIADDICTION_SUCCESS,
                bean("status", "0", "qid", BridgeCode.qihooUserId)}, runtime.next());

        runtime.call(Qh360Context.QH360_FUNCTION_PROINFOQUERY);
        // Product info answers without a page, using the same version name that GetVersionCodeTest
        // expects.
        assertArrayEquals(new String[] {EventCode.ON_PROINFOQUERY_SUCCESS,
                bean("ver_name", "1.0.60", "ver_code", "60")}, runtime.next());

        runtime.call(Qh360Context.QH360_FUNCTION_SELFCHECK);
        assertArrayEquals(new String[] {EventCode.ON_SELFCHECK, bean("error_code", "0", "error_msg", "ok")},
                runtime.next());
    }

    @Test
    public void wrongOrMissingArgumentsAreExceptions() throws Exception {
        // Each row holds a function name followed by arguments that are too few or of the wrong
        // type, such as the string "false" where a Boolean belongs. Every row must produce
        // ON_ANE_EXCEPTION.
        Object[][] calls = {
                {Qh360Context.QH360_FUNCTION_INIT, "only one"},
                {Qh360Context.QH360_FUNCTION_LOGIN, "false", true},
                {Qh360Context.QH360_FUNCTION_SWITCH_ACCOUNT},
                {Qh360Context.QH360_FUNCTION_PAY, "order-1", "600", false, true},
                {Qh360Context.QH360_FUNCTION_QUIT},
                {Qh360Context.QH360_FUNCTION_FLOATVIEW, "true"},
                {Qh360Context.QH360_FUNCTION_BINDPHONENUM},
                {Qh360Context.QH360_FUNCTION_REAL_NAME_REG, "true"},
                {Qh360Context.QH360_FUNCTION_BBS},
                {Qh360Context.QH360_FUNCTION_BBSPost, "true"},
                {Qh360Context.QH360_FUNCTION_CUSTOMERSERVICE},
                {Qh360Context.QH360_FUNCTION_REFRESHTOKEN, "token"}};
        for (Object[] call : calls) {
            // Drops the function name, so only the arguments are passed to call.
            Object[] args = new Object[call.length - 1];
            System.arraycopy(call, 1, args, 0, args.length);
            runtime.call((String) call[0], args);
            assertEquals((String) call[0], EventCode.ON_ANE_EXCEPTION, runtime.next()[0]);
        }
        // None of the rejected calls asked for a page.
        assertNull(nextPage());
    }

    @Test
    public void refreshTokenKeepsALiveTokenAndRefreshesAnother() throws Exception {
        login(Qh360Context.QH360_FUNCTION_LOGIN);
        String token = BridgeCode.accessToken;
        // A live token is kept: isRefresh is false, and the same token and attach value come back.
        runtime.call(Qh360Context.QH360_FUNCTION_REFRESHTOKEN, token, "a1");
        assertArrayEquals(new String[] {EventCode.ON_REFRESHTOKEN_SUCCESS,
                bean("isRefresh", "false", "token", token, "attach", "a1")}, runtime.next());

        String refreshToken = BridgeCode.refreshToken;
        // "expired" is not a live token, so the stored refresh token is used, and both tokens
        // change.
        runtime.call(Qh360Context.QH360_FUNCTION_REFRESHTOKEN, "expired", "a2");
        String[] event = runtime.next();
        assertNotEquals(token, BridgeCode.accessToken);
        assertNotEquals(refreshToken, BridgeCode.refreshToken);
        assertArrayEquals(new String[] {EventCode.ON_REFRESHTOKEN_SUCCESS,
                bean("isRefresh", "true", "token", BridgeCode.accessToken, "attach", "a2")}, event);

        // Puts back the refresh token used on the earlier call. Refreshing with it fails, and the
        // event's second field is the attach value, "a3".
        BridgeCode.refreshToken = refreshToken;  // already used
        runtime.call(Qh360Context.QH360_FUNCTION_REFRESHTOKEN, "expired", "a3");
        assertArrayEquals(new String[] {EventCode.ON_REFRESHTOKEN_FAILED, "a3"}, runtime.next());
    }

    @Test
    public void sdkLoginHelpersCheckAndRefreshTheToken() throws Exception {
        login(Qh360Context.QH360_FUNCTION_LOGIN);
        // The freshly logged-in token is valid, and an arbitrary string is not.
        assertTrue(SdkLogin.tokenIsValid(BridgeCode.accessToken, runtime.context));
        assertFalse(SdkLogin.tokenIsValid("expired", runtime.context));

        String token = BridgeCode.accessToken;
        // The refresh completes later, so the test waits on the main looper until the stored
        // access token changes.
        SdkLogin.refreshToken(BridgeCode.refreshToken, runtime.context);
        runtime.await(() -> !token.equals(BridgeCode.accessToken));
        assertTrue(SdkLogin.tokenIsValid(BridgeCode.accessToken, runtime.context));

        // An unknown refresh token is reported as an ON_ANE_EXCEPTION event.
        SdkLogin.refreshToken("unknown", runtime.context);
        assertEquals(EventCode.ON_ANE_EXCEPTION, runtime.next()[0]);
    }

    @Test
    public void httpUtilsPostsAForm() throws Exception {
        String[] code = new String[1];
        // The next line reads code[0] right away, so the callback has run by the time execute
        // returns. The regex pulls out the value of "code". If there is no match, replaceAll
        // leaves the whole answer unchanged.
        Matrix.execute(runtime.activity, new Intent().putExtra("function_code", 1),
                data -> code[0] = data.replaceAll(".*\"code\":\"(\\w+)\".*", "$1"));
        ArrayList<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("cmd", "1"));
        form.add(new BasicNameValuePair("session", code[0]));
        String url = Constants.APP_SERVER_AUTHORIZATION_URL.substring(0, Constants.APP_SERVER_AUTHORIZATION_URL.indexOf('?'));
        HttpResponse response = HttpUtils.post(runtime.activity, url, form);
        JSONObject answer = new JSONObject(EntityUtils.toString(response.getEntity()));
        // A result of 0 and a non-empty token show that the game server accepted the posted form.
        assertEquals(0, answer.getInt("result"));
        assertFalse(answer.getString("token").isEmpty());
    }
}
