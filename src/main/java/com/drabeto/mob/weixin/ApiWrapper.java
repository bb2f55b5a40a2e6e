package com.drabeto.mob.weixin;

/**
 * Holds what Unity's C# side hands in for WeChat: the app id and the callbacks that receive
 * WeChat's requests and responses.
 */
public class ApiWrapper {

    public interface UnityCallbacks {
        void onWeixinReq(int type);

        void onWeixinResp(int type, int errCode);
    }

    public static String wxAppId;
    public static UnityCallbacks unityCallbacks;
}
