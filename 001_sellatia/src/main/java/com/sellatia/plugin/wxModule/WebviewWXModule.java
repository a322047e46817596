/*
 * Exposes two methods to Weex JavaScript. One saves session values to shared preferences, opens a
 * web view screen and registers a listener that can report back through a kept-alive callback. The
 * other reads a channel string from the app's manifest meta-data and returns it once. Both store
 * the latest callback in a shared field, so each call replaces the one held before.
 */
package com.sellatia.plugin.wxModule;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.sellatia.plugin.activity.WebviewActivity;
import com.sellatia.plugin.handel.RequireHandle;
import com.sellatia.plugin.listener.OnRequireRefreshListener;
import com.sellatia.plugin.util.SPUtil;

/**
 * @Title: WebviewWXModule.java
 * @Description: webview跳转
 */
public class WebviewWXModule extends WXSDKEngine.DestroyableModule {
    /**
     * Keys looked up in the JS params object; JSONObject.getString yields null for an absent key,
     * and that null is what gets stored.
     */
    public String URL = "url";
    public String UID = "uid";
    public String USER_TOKEN = "user_token";
    public String BASE_URL = "base_url";
    /**
     * Overwritten by every call to show or getChannel.
     */
    private JSCallback jsCallback;

    @JSMethod(uiThread = true)
    public void show(JSONObject params, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        // Only an Activity context goes on; otherwise nothing is stored, launched or called back.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            String url = params.getString(URL);
            String uid = params.getString(UID);
            String user_token = params.getString(USER_TOKEN);
            String base_url = params.getString(BASE_URL);
            // Persisted before startActivity, so these keys already hold the new values when the
            // screen opens.
            SPUtil.getInstance().putString(mWXSDKInstance.getContext(), "uid", uid);
            SPUtil.getInstance().putString(mWXSDKInstance.getContext(), "user_token", user_token);
            SPUtil.getInstance().putString(mWXSDKInstance.getContext(), "base_url", base_url);
            Intent intent = new Intent(mWXSDKInstance.getContext(), WebviewActivity.class);
            intent.putExtra("url", url);
            mWXSDKInstance.getContext().startActivity(intent);
            // Only a status of "1" sends a result to JavaScript.
            new RequireHandle(new OnRequireRefreshListener() {
                @Override
                public void OnRequire(String status) {
                    Toast.makeText(mWXSDKInstance.getContext(), "222", Toast.LENGTH_LONG).show();
                    if (status.equals("1")) {
                        JSONObject result = new JSONObject();
                        result.put("type", "share");
                        result.put("itemid", "522855154430");
                        // This refers to the method parameter, not the field, and keep-alive lets
                        // it fire more than once.
                        jsCallback.invokeAndKeepAlive(result);
                    }

                }
            });

        }
    }

    @JSMethod(uiThread = true)
    public void getChannel(JSONObject params, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        ApplicationInfo appInfo = null;
        // If the package lookup fails or the app has no meta-data, the channel is reported as an
        // empty string.
        String channel = "";
        try {
            appInfo = mWXSDKInstance.getContext().getPackageManager()
                    .getApplicationInfo(mWXSDKInstance.getContext().getPackageName(),
                            PackageManager.GET_META_DATA);
            // Bundle.getString returns null for a missing key, so channel can end up null rather
            // than empty.
            if (appInfo.metaData != null)
                channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject result = new JSONObject();
        result.put("UMENG_CHANNEL", channel);
        // Plain invoke, so this callback fires once.
        jsCallback.invoke(result);
    }

    @Override
    public void onActivityStart() {
        super.onActivityStart();
    }

    @Override
    public void destroy() {

    }
}
