/*
 * Drives WebviewActivity as show starts it, with base_url pointing at a TestServer. Page loads are
 * simulated by pushing history entries and calling the WebViewClient's onPageFinished directly.
 * The tests cover which bars an item page shows, how app-link and login URLs are handled, and back
 * stepping through history before it finishes the screen. They also cover the coupon search post
 * and how its reply or a failure fills the buttons, the buy Intent with and without the coupon
 * app, and the profit button opening ShareActivity. A shadow supplies WebView's title so that each
 * load can set its own.
 */
package com.sellatia.plugin.activity;

import static com.sellatia.plugin.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.plugin.Config;
import com.sellatia.plugin.R;
import com.sellatia.plugin.TestServer;
import com.sellatia.plugin.wxModule.WebviewWXModule;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = WebviewActivityTest.TitledWebView.class)
public class WebviewActivityTest {
    /**
     * ITEM carries the id query parameter; search posts it as goods_id, and the profit button
     * passes it on as id.
     */
    private static final String ITEM = "https://detail.m.tmall.com/item.htm?ali_trackid=2:mm_1&id=522855154430";
    /**
     * An errno 0 reply: forecast_earnings and couponmoney appear on the profit and buy buttons,
     * and couponurl is what buy opens.
     */
    private static final String COUPONS = "{\"errno\":0,\"data\":{\"forecast_earnings\":\"3.5\",\"couponurl\":\"https://uland.taobao.com/coupon?e=1\",\"couponmoney\":\"10\"}}";

    /**
     * Robolectric's WebView has no page title: this one answers the title that the test sets.
     */
    @Implements(WebView.class)
    public static class TitledWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow itself; finishPage sets it before each
         * simulated load.
         */
        static String title = "";

        @Implementation
        protected String getTitle() {
            return title;
        }
    }

    private TestServer server;
    private WebviewActivity activity;
    private WebView webView;

    /**
     * Opens the screen as show opens it, with the server's address as base_url.
     */
    private void open(String reply) throws Exception {
        // An empty picture is enough, because these tests only use the POST reply.
        server = new TestServer(new byte[0]);
        server.reply = reply;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebviewWXModule module = new WebviewWXModule();
        module.mWXSDKInstance = new WXSDKInstance(host);
        module.show(JSONObject.parseObject("{\"url\":\"" + ITEM + "\",\"uid\":\"7\",\"user_token\":\"t7\",\"base_url\":\"" + server.baseUrl() + "\"}"), null);
        // The screen is built from the Intent that show started on the host Activity.
        activity = Robolectric.buildActivity(WebviewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    /**
     * Goes to url, as the WebView does when a page finishes loading.
     */
    private void finishPage(String url, String title) {
        // History is pushed first so that the screen's back handling sees the new page, and the
        // title is set before onPageFinished runs, because the screen shows the title in tv_title.
        shadowOf(webView).pushEntryToHistory(url);
        TitledWebView.title = title;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Searches on the item page and waits for the reply to reach the screen.
     */
    private Map<String, String> search() throws Exception {
        // The item page must finish first, because the search bar shows only on item pages and the
        // page title is what search posts.
        finishPage(ITEM, "好物 - 天猫Tmall.com");
        activity.findViewById(R.id.ll_search).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows while the request runs, and its closing marks that the reply or failure
        // was handled.
        assertTrue(dialog.isShowing());
        idleUntil(() -> !dialog.isShowing());
        return server.posts.poll();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void browsingShowsTheItemBarsOnlyOnItemPages() throws Exception {
        open(COUPONS);
        assertEquals(ITEM, shadowOf(webView).getLastLoadedUrl());
        // The first load is ITEM from the Intent, with JavaScript enabled in the settings.
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        finishPage(ITEM, "好物 - 天猫Tmall.com");
        assertEquals("好物 - 天猫Tmall.com", text(R.id.tv_title));
        // On an item URL the tool, top and search bars show, while the coupon buttons and the
        // close button stay hidden.
        assertEquals(View.VISIBLE, visibility(R.id.ll_tool));
        assertEquals(View.VISIBLE, visibility(R.id.ll_top));
        assertEquals(View.VISIBLE, visibility(R.id.ll_search));
        assertEquals(View.GONE, visibility(R.id.ll_btns));
        assertEquals(View.GONE, visibility(R.id.tv_close));

        finishPage("https://m.tmall.com/", "天猫");
        // A URL that is not an item page hides the tool and search bars and shows close.
        assertEquals(View.GONE, visibility(R.id.ll_tool));
        assertEquals(View.GONE, visibility(R.id.ll_search));
        assertEquals(View.VISIBLE, visibility(R.id.tv_close));
    }

    @Test
    public void appLinksLoadTheirPageAndLoginStaysInView() throws Exception {
        open(COUPONS);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // An app-link URL is intercepted, and its URL-decoded h5Url parameter is loaded instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tmall://page.tm/appLink?h5Url=https%3A%2F%2Fdetail.m.tmall.com%2Fitem.htm%3Fid%3D1"));
        assertEquals("https://detail.m.tmall.com/item.htm?id=1", shadowOf(webView).getLastLoadedUrl());
        // A login URL returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://login.m.taobao.com/login.htm?redirectURL=x"));
    }

    @Test
    public void backWalksTheHistoryThenCloses() throws Exception {
        open(COUPONS);
        finishPage(ITEM, "好物");
        finishPage("https://m.tmall.com/", "天猫");

        activity.findViewById(R.id.iv_back).performClick();
        // With history behind it, the back view calls goBack and hides ll_top.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(View.GONE, visibility(R.id.ll_top));
        finishPage("https://m.tmall.com/", "天猫");
        // The hardware back key is consumed and also goes back while history remains.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, shadowOf(webView).getGoBackInvocations());

        activity.findViewById(R.id.iv_refresh).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        activity.findViewById(R.id.iv_back).performClick();
        // This back finishes the screen instead of going back.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeFinishes() throws Exception {
        open(COUPONS);
        activity.findViewById(R.id.tv_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchPostsTheItemAndFillsTheButtons() throws Exception {
        open(COUPONS);
        Map<String, String> form = search();

        assertEquals(Config.COUPONS, form.get("path"));
        // goods_title is the page title without its " - " suffix, so the title of ITEM posts only
        // the text before it.
        assertEquals("好物", form.get("goods_title"));
        assertEquals("522855154430", form.get("goods_id"));
        assertEquals("7", form.get("uid"));
        assertEquals("t7", form.get("user_token"));
        assertEquals(View.GONE, visibility(R.id.ll_search));
        assertEquals(View.VISIBLE, visibility(R.id.ll_btns));
        // The profit shows forecast_earnings behind a yen sign, and the buy label includes
        // couponmoney.
        assertEquals("￥3.5", text(R.id.tv_profit));
        assertEquals("领券 ￥10", text(R.id.tv_buy));
    }

    @Test
    public void searchErrorsLeaveTheSearchBar() throws Exception {
        open("{\"errno\":1,\"data\":{}}");
        search();
        assertEquals(View.VISIBLE, visibility(R.id.ll_search));
        assertEquals(View.GONE, visibility(R.id.ll_btns));

        // After errno 1, an HTTP 500 with an empty body and then no server at all each keep the
        // search bar showing.
        server.status = 500;
        server.reply = "";
        search();
        assertEquals(View.VISIBLE, visibility(R.id.ll_search));

        server.stop();
        search();
        assertEquals(View.VISIBLE, visibility(R.id.ll_search));
    }

    @Test
    public void buyOpensTheCouponInTaobaoOnlyWhenInstalled() throws Exception {
        open(COUPONS);
        search();
        activity.findViewById(R.id.ll_buy).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Without the coupon app installed, buy opens couponurl as a VIEW Intent.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://uland.taobao.com/coupon?e=1", intent.getDataString());

        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(taobao);
        activity.findViewById(R.id.ll_buy).performClick();
        // Once the package that buy checks is installed, the same coupon opens with the scheme
        // asserted here instead of https.
        assertEquals("taobao://uland.taobao.com/coupon?e=1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void buyWithoutACouponUrlDoesNothing() throws Exception {
        // An empty couponurl and couponmoney keep the default buy label, and buy then starts
        // nothing.
        open("{\"errno\":0,\"data\":{\"forecast_earnings\":\"3.5\",\"couponurl\":\"\",\"couponmoney\":\"\"}}");
        search();
        assertEquals("领券购买", text(R.id.tv_buy));
        activity.findViewById(R.id.ll_buy).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void profitOpensTheShareScreen() throws Exception {
        open(COUPONS);
        search();
        activity.findViewById(R.id.ll_profit).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        // The screen gets the item id from ITEM and forecast_earnings as profit.
        assertEquals("522855154430", intent.getStringExtra("id"));
        assertEquals("3.5", intent.getStringExtra("profit"));
    }
}
