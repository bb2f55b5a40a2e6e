/*
 * Acts both as Unity's WeChat callbacks and as WeChat itself. It builds the intents the WeChat SDK
 * would send to WXPayEntryActivity and checks that their types and error codes reach the callbacks
 * and that the activity finishes.
 */
package com.landevan.mofabaike.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.drabeto.mob.weixin.ApiWrapper;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest implements ApiWrapper.UnityCallbacks {

    /**
     * Each callback appends one entry, so the string keeps the order of calls.
     */
    public String unity = "";

    public void onWeixinReq(int type) { unity += "req " + type + ";"; }

    public void onWeixinResp(int type, int errCode) { unity += "resp " + type + " " + errCode + ";"; }

    /** Sends the bundle to WXPayEntryActivity as WeChat does; returns the intent that it starts. */
    static Intent fromWeChat(Bundle bundle) {
        Application application = RuntimeEnvironment.getApplication();
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = application.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        // Robolectric records the started activity instead of launching it, and the recorded
        // intent is used to build the activity.
        MMessageActV2.send(application, args);
        return shadowOf(application).getNextStartedActivity();
    }

    public static Intent payResponse(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        // toBundle writes the response, including errCode, into the bundle sent to the activity.
        resp.toBundle(bundle);
        return fromWeChat(bundle);
    }

    @Test
    public void payResponseThenRequestReachUnityAndTheActivityFinishes() {
        ApiWrapper.unityCallbacks = null;
        // With no callbacks set, the activity must still finish.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, payResponse(0)).create().get().isFinishing());
        ApiWrapper.unityCallbacks = this;
        Bundle request = new Bundle();
        new GetMessageFromWX.Req().toBundle(request);
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, payResponse(-2)).create().newIntent(fromWeChat(request)).get();
        // The pay response from create comes before the request from newIntent; 5 and 3 are the
        // type numbers of PayResp and GetMessageFromWX.Req.
        assertEquals("resp 5 -2;req 3;", unity);
        assertTrue(activity.isFinishing());
    }
}
