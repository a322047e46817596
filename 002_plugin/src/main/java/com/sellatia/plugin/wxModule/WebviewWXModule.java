/*
 * Weex module that lets script open WebviewActivity and read the build channel. show saves uid,
 * user_token and base_url through SPUtil, which the activity's coupon search reads later. It then
 * starts the activity with the given url and registers a RequireHandle listener that reports share
 * results through the script callback. getChannel answers once with the UMENG_CHANNEL meta-data
 * value. Both methods overwrite the jsCallback field with their latest callback.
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

public class WebviewWXModule extends WXSDKEngine.DestroyableModule {
    /**
     * Keys read from the options object. The last three are also the SPUtil keys that
     * WebviewActivity reads back.
     */
    public String URL = "url";
    public String UID = "uid";
    public String USER_TOKEN = "user_token";
    public String BASE_URL = "base_url";

    private JSCallback jsCallback;

    @JSMethod(uiThread = true)
    public void show(JSONObject options, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        // With a non-Activity context nothing is stored or started, and the callback is never
        // called.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            String url = options.getString(URL);
            String uid = options.getString(UID);
            String user_token = options.getString(USER_TOKEN);
            String base_url = options.getString(BASE_URL);
            // These are saved before the activity starts, so its first search already finds them.
            SPUtil.getInstance().putString(mWXSDKInstance.getContext(), "uid", uid);
            SPUtil.getInstance().putString(mWXSDKInstance.getContext(), "user_token", user_token);
            SPUtil.getInstance().putString(mWXSDKInstance.getContext(), "base_url", base_url);
            Intent intent = new Intent(mWXSDKInstance.getContext(), WebviewActivity.class);
            intent.putExtra("url", url);

            mWXSDKInstance.getContext().startActivity(intent);
            // invokeAndKeepAlive keeps the JavaScript callback usable, so each OnRequire with
            // status "1" can deliver another share result.
            new RequireHandle(new OnRequireRefreshListener() {
                @Override
                public void OnRequire(String status) {
                    Toast.makeText(mWXSDKInstance.getContext(), "222", Toast.LENGTH_LONG).show();
                    // Only status "1" sends a result; any other status is ignored. The type and
                    // itemid values sent are fixed.
                    if (status.equals("1")) {
                        JSONObject result = new JSONObject();
                        result.put("type", "share");
                        result.put("itemid", "522855154430");
                        // The jsCallback here is the method parameter captured by this listener,
                        // not the field, so a later getChannel call does not redirect these
                        // results.
                        jsCallback.invokeAndKeepAlive(result);
                    }

                }
            });
        }
    }

    /**
     * Returns UMENG_CHANNEL from the application meta-data, or "" when the package lookup fails or
     * the app has no meta-data.
     * invoke is one-shot, so the callback fires once.
     */
    @JSMethod(uiThread = true)
    public void getChannel(JSONObject options, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        String channel = "";
        try {
            ApplicationInfo appInfo = mWXSDKInstance.getContext().getPackageManager()
                    .getApplicationInfo(mWXSDKInstance.getContext().getPackageName(), PackageManager.GET_META_DATA);
            // getString returns null when the key is absent, so the reply can carry a null channel
            // as well as "".
            if (appInfo.metaData != null)
                channel = appInfo.metaData.getString("UMENG_CHANNEL");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject result = new JSONObject();
        result.put("UMENG_CHANNEL", channel);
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
