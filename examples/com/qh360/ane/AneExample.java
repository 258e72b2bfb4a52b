package com.qh360.ane;

import android.content.Intent;

import com.qh360.payUtil.BridgeCode;
import com.qh360.stubs.GameServer;
import com.qh360.stubs.OpenApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: plays the AIR runtime's part. It starts the stand-in servers, loads the extension,
 * calls every function by name as a game would, lets Android start each SDK page that is asked
 * for, and prints every status event. Run: mvn test -Dtest=AneExample
 */
@RunWith(RobolectricTestRunner.class)
public class AneExample {

    private AneRuntime runtime;
    private int printed;

    @Test
    public void run() throws Exception {
        GameServer gameServer = GameServer.start();
        OpenApiServer.start(gameServer);
        runtime = new AneRuntime();

        // The cast hands the array over as the varargs array itself, so each init argument arrives
        // as its own argument instead of as one element.
        play(false, Qh360Context.QH360_FUNCTION_INIT, (Object[]) gameServer.initArguments());
        play(true, Qh360Context.QH360_FUNCTION_LOGIN, false, true);
        play(true, Qh360Context.QH360_FUNCTION_SWITCH_ACCOUNT, false, true);
        play(false, Qh360Context.QH360_FUNCTION_PAY, "order-20261212-1", "600", "10", "60 gold", "gold60",
                "WudangFumolu", "player", "u1", "ext1", "ext2", false, true);
        play(false, Qh360Context.QH360_FUNCTION_ANTI_ADDICTION);
        play(false, Qh360Context.QH360_FUNCTION_REAL_NAME_REG, false);
        play(false, Qh360Context.QH360_FUNCTION_BINDPHONENUM, false);
        play(false, Qh360Context.QH360_FUNCTION_FLOATVIEW, false);
        play(false, Qh360Context.QH360_FUNCTION_BBS, false);
        play(false, Qh360Context.QH360_FUNCTION_BBSPost, false);
        play(false, Qh360Context.QH360_FUNCTION_CUSTOMERSERVICE, false);
        play(false, Qh360Context.QH360_FUNCTION_PROINFOQUERY);
        play(false, Qh360Context.QH360_FUNCTION_SELFCHECK);
        play(true, Qh360Context.QH360_FUNCTION_REFRESHTOKEN, BridgeCode.accessToken, "attach-1");
        play(false, Qh360Context.QH360_FUNCTION_QUIT, false);
        play(false, Qh360Context.QH360_FUNCTION_DESTROY);
    }

    /** Calls a function, starts the pages it asks for, waits for a network answer where one comes. */
    private void play(boolean network, String name, Object... args) throws Exception {
        System.out.println("> " + name);
        runtime.call(name, args);
        for (Intent page : runtime.startPages()) {
            // Prints 0 for a started page that carries no function_code.
            System.out.println("  SDK page started: function_code " + page.getIntExtra("function_code", 0));
        }
        // printed is the index of the first event not yet printed; it carries over between calls
        // so each event prints exactly once.
        int before = printed;
        if (network) {
            // Only calls whose answer comes over the network block, and only until at least one
            // event beyond those already present arrives.
            runtime.await(() -> runtime.events.size() > before);
        }
        while (printed < runtime.events.size()) {
            String[] event = runtime.events.get(printed++);
            System.out.println("  " + event[0] + " " + event[1]);
        }
    }
}
