/*
 * Checks the module that the host runtime calls. show stores uid, user_token and base_url and
 * starts WebviewActivity only when its instance context is an Activity, and it registers the
 * listener that RequireHandle reaches. getChannel answers the UMENG_CHANNEL meta-data. The
 * callback records invoke and invokeAndKeepAlive data in separate lists, so tests can tell which
 * one the module used.
 */
package com.sellatia.plugin.wxModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.plugin.activity.WebviewActivity;
import com.sellatia.plugin.handel.RequireHandle;
import com.sellatia.plugin.util.SPUtil;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebviewWXModuleTest {
    private final List<Object> invoked = new ArrayList<>();
    private final List<Object> kept = new ArrayList<>();
    private final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            invoked.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            kept.add(data);
        }
    };

    private WebviewWXModule module(Context context) {
        WebviewWXModule module = new WebviewWXModule();
        // The instance is assigned directly, as the host runtime would, so show sees the given
        // context.
        module.mWXSDKInstance = new WXSDKInstance(context);
        return module;
    }

    private JSONObject options() {
        // No server is started for this base_url; these tests make no request.
        return JSONObject.parseObject("{\"url\":\"https://m.tmall.com/\",\"uid\":\"7\",\"user_token\":\"t7\",\"base_url\":\"http://127.0.0.1:1\"}");
    }

    @Test
    public void showStoresTheUserAndOpensThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module(activity).show(options(), callback);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://m.tmall.com/", intent.getStringExtra("url"));
        assertEquals("7", SPUtil.getInstance().getString(activity, "uid"));
        assertEquals("t7", SPUtil.getInstance().getString(activity, "user_token"));
        assertEquals("http://127.0.0.1:1", SPUtil.getInstance().getString(activity, "base_url"));
    }

    @Test
    public void onlyStatusOneSharesAndTheCallbackStaysAlive() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module(activity).show(options(), callback);

        // RequireHandle keeps its listener statically, so the listener that show registered in
        // this test receives these calls.
        RequireHandle.require("0");
        assertTrue(kept.isEmpty());
        RequireHandle.require("1");
        RequireHandle.require("1");
        // Status 0 sends nothing; each status 1 sends a share object through invokeAndKeepAlive,
        // so the callback can fire again, and invoke stays unused.
        assertEquals(2, kept.size());
        assertEquals("share", ((JSONObject) kept.get(1)).getString("type"));
        assertEquals("522855154430", ((JSONObject) kept.get(1)).getString("itemid"));
        assertTrue(invoked.isEmpty());
    }

    @Test
    public void showDoesNothingOutsideAnActivity() {
        Application application = RuntimeEnvironment.getApplication();
        // With the Application as context, show neither starts a screen nor stores uid, which then
        // reads back as an empty string.
        module(application).show(options(), callback);

        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals("", SPUtil.getInstance().getString(application, "uid"));
    }

    @Test
    public void getChannelAnswersTheManifestChannel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module(activity).getChannel(new JSONObject(), callback);

        assertEquals(1, invoked.size());
        // The channel comes from the test app's manifest meta-data.
        assertEquals("sellatia", ((JSONObject) invoked.get(0)).getString("UMENG_CHANNEL"));

        // Clearing metaData makes getChannel answer an empty string rather than fail.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        module(activity).getChannel(new JSONObject(), callback);
        assertEquals("", ((JSONObject) invoked.get(1)).getString("UMENG_CHANNEL"));
    }
}
