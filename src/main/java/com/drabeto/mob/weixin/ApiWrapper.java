/*
 * Static slots, null until set, for the WeChat app id and for the receiver of WeChat requests and
 * responses.
 */
package com.drabeto.mob.weixin;

/** What Unity's C# side hands in for WeChat: the app id and its callbacks. */
public class ApiWrapper {

    public interface UnityCallbacks {
        void onWeixinReq(int type);

        void onWeixinResp(int type, int errCode);
    }

    public static String wxAppId;
    public static UnityCallbacks unityCallbacks;
}
