package com.qh360.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qh360.payUtil.BridgeCode;
import com.qh360.payUtil.Constants;
import com.qh360.stubs.GameServer;
import com.qh360.stubs.OpenApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Qh360ExtensionTest {

    private GameServer gameServer;
    private AneRuntime runtime;

    @Before
    public void setUp() throws Exception {
        gameServer = GameServer.start();
        OpenApiServer.start(gameServer);
        runtime = new AneRuntime();
        runtime.call(Qh360Context.QH360_FUNCTION_INIT, (Object[]) gameServer.initArguments());
        assertEquals(EventCode.ON_INIT_SUCCESS, runtime.next()[0]);
    }

    @Test
    public void initSetsTheServerAddresses() {
        String[] addresses = gameServer.initArguments();
        assertArrayEquals(addresses, new String[] {Constants.APP_SERVER_AUTHORIZATION_URL,
                Constants.APP_SERVER_REFRESH_TOKEN_URL, Constants.APP_SERVER_NOTIFY_URI});
    }

    @Test
    public void loginGetsIdAndTokenFromTheGameServer() throws Exception {
        runtime.call(Qh360Context.QH360_FUNCTION_LOGIN, false, true);
        assertEquals(1, runtime.startPages());
        String[] event = runtime.next();
        assertEquals(EventCode.ON_LOGIN_SUCCESS, event[0]);
        assertEquals("<bean><id>" + BridgeCode.qihooUserId + "</id><token>" + BridgeCode.accessToken
                + "</token></bean>", event[1]);
        assertTrue(BridgeCode.refreshToken != null);
    }

    @Test
    public void refreshWithTheLiveTokenKeepsIt() throws Exception {
        runtime.call(Qh360Context.QH360_FUNCTION_LOGIN, false, true);
        runtime.startPages();
        runtime.next();
        String token = BridgeCode.accessToken;
        runtime.call(Qh360Context.QH360_FUNCTION_REFRESHTOKEN, token, "a1");
        String[] event = runtime.next();
        assertEquals(EventCode.ON_REFRESHTOKEN_SUCCESS, event[0]);
        assertEquals("<bean><isRefresh>false</isRefresh><token>" + token + "</token><attach>a1</attach></bean>", event[1]);
    }
}
