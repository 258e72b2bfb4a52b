// Stand-in for the game-centre SDK (sign-in and billing; no registry serves it): the callback
// through which the SDK answers a call.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {

    void onFinished(String data);
}
