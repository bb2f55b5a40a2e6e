/*
 * Receives requests and responses from the WeChat SDK. It builds an IWXAPI for ApiWrapper.wxAppId
 * and hands the launching intent to it. The SDK then calls onReq or onResp, which pass the type,
 * plus the error code for responses, to ApiWrapper.unityCallbacks when they are set. The activity
 * then closes itself.
 */
package com.landevan.mofabaike.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drabeto.mob.weixin.ApiWrapper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {


    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, ApiWrapper.wxAppId, true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates the stored intent so getIntent returns the newest one when the activity is
        // reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        if (ApiWrapper.unityCallbacks != null) {
            ApiWrapper.unityCallbacks.onWeixinReq(req.getType());
        }
        // Finishes even when no callbacks are set, so the activity never stays open.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (ApiWrapper.unityCallbacks != null) {
            ApiWrapper.unityCallbacks.onWeixinResp(resp.getType(), resp.errCode);
        }
        finish();
    }
}
