package com.sellatia.hybrid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.plugin.R;
import com.sellatia.plugin.activity.WebviewActivity;
import com.sellatia.plugin.appProxy.WebviewAppProxy;
import com.sellatia.plugin.wxModule.WebviewWXModule;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example start: plays the host runtime's part. It runs the app hook, gives the module an
 * instance on a page Activity, and calls getChannel and show with the JSON of the system property
 * "options" ({"url", "uid", "user_token", "base_url"}), as JavaScript would.
 */
@RunWith(RobolectricTestRunner.class)
public class WeexHostExample {

    @Test
    public void run() {
        new WebviewAppProxy().onCreate(RuntimeEnvironment.getApplication());
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        WebviewWXModule module = new WebviewWXModule();
        module.mWXSDKInstance = new WXSDKInstance(page);
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("callback: " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("callback (kept alive): " + data);
            }
        };

        module.getChannel(new JSONObject(), callback);
        module.show(JSONObject.parseObject(System.getProperty("options", "{\"url\":\"https://m.tmall.com/\"}")), callback);
        Intent intent = shadowOf(page).getNextStartedActivity();
        System.out.println("show opens " + intent.getComponent().getClassName() + " on " + intent.getStringExtra("url"));

        WebviewActivity screen = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView webView = screen.findViewById(R.id.webview);
        System.out.println("WebviewActivity loads " + shadowOf(webView).getLastLoadedUrl());
    }
}
