/*
 * Shows a shop page in a WebView and, on Tmall item pages, lets the user look up coupon data for
 * the product on screen. The "url" intent extra is loaded first. The WebViewClient keeps mUrl,
 * productName and itemId current as pages finish, and handelToolView reads mUrl to show or hide
 * the item toolbars. The search button calls getProduct, which posts the product name, the item id
 * and the uid, user_token and base_url held in SPUtil. The reply reaches handler on the main
 * thread, which fills coupons and shows the profit and buy buttons. The click listeners for those
 * buttons read coupons.
 */
package com.sellatia.plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.sellatia.plugin.Config;
import com.sellatia.plugin.R;
import com.sellatia.plugin.bean.Coupons;
import com.sellatia.plugin.util.MTools;
import com.sellatia.plugin.util.SPUtil;
import com.sellatia.plugin.widget.LoadDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebviewActivity extends Activity {
    private WebView webview;
    private ImageView ivBack;
    private ImageView ivRefresh;
    private TextView tvClose;
    private TextView tvTitle;
    private TextView tvProfit;
    private TextView tvBuy;
    private LinearLayout llTop;
    private LinearLayout llTool;
    private LinearLayout llSearch;
    private LinearLayout llBtns;
    private LinearLayout llBuy;
    public LinearLayout llProfit;

    /**
     * baseUrl is the page from the intent. mUrl follows the latest URL the client callbacks see,
     * and handelToolView uses it to choose which toolbars to show.
     */
    private String baseUrl;
    private String mUrl;
    /**
     * Both fields are rewritten in each onPageFinished and sent as goods_title and goods_id by
     * getProduct, so a search uses the last page that finished loading.
     */
    private String productName = "";
    private String itemId = "";
    /**
     * Stays null until a search reply with errno 0 is parsed in handler; the llProfit and llBuy
     * listeners read it.
     */
    private Coupons coupons;
    private LoadDialog loadDialog;
    private String responseStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // One dialog serves page loads and the coupon search; onPageFinished and handler dismiss
        // it.
        loadDialog = new LoadDialog(this, true, "加载中...");
        baseUrl = getIntent().getStringExtra("url");
        mUrl = baseUrl;


        initView();
        // The shop pages and the script injected in onPageFinished need JavaScript.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(baseUrl);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("TAG", url);
                // Records every requested URL before the checks below, so mUrl holds the raw URL
                // even when the request is not overridden.
                mUrl = url;
                // App-link URLs carry the web page in an encoded h5Url parameter. The WebView can't
                // open the app-link itself, so the decoded page is loaded in its place.
                if (url.contains("tmall://page.tm/appLink") || url.contains("tbopen://m.taobao.com/tbopen/index.html")) {
                    String str = "";
                    try {
                        str = getValueByName(url, "h5Url");
                        mUrl = URLDecoder.decode(str, "UTF-8");
                        Log.e("TAG", "mUrl：" + mUrl);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    view.loadUrl(mUrl);
                    return true;
                }

                if (url.contains("login.m.taobao.com/login.htm")) {
                    // Returning false lets this WebView load the login page itself, with no check
                    // of the URLs below.
                    return false;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadDialog.dismiss();
                Log.e("TAG", "onPageFinished：" + url);
                Log.e("TAG", webview.getTitle());
                mUrl = url;
                // Only the " - 天猫Tmall.com" suffix is removed. The rest of the title becomes the
                // goods_title of the next search.
                productName = webview.getTitle().replace(" - 天猫Tmall.com", "");
                // For "...item.htm?id=123&x=1" this gives "123". It gives "" when no pair is named
                // "id".
                itemId = getValueByName(url, "id");
                tvTitle.setText(webview.getTitle());
                webview.loadUrl("javascript: var allLinks = document.getElementsByTagName('a'); if (allLinks) {var i;for (i=0; i<allLinks.length; i++) {var link = allLinks[i];var target = link.getAttribute('target'); if (target && target == '_blank'&& link.toString().subString(0,7) != 'newtab:') {link.setAttribute('target','_self');link.href = 'newtab:'+link.href;}}}");
                // Runs after mUrl is set above, so the toolbar matches the page that just
                // finished.
                handelToolView();
            }
        });

    }

    private void handelToolView() {
        if (webview.canGoBack())
            tvClose.setVisibility(View.VISIBLE);
        if (mUrl.contains("https://detail.m.tmall.com/item.htm") || mUrl.contains("https://detail.m.tmall.hk/item.htm")) {
            llTool.setVisibility(View.VISIBLE);
            llTop.setVisibility(View.VISIBLE);
            llSearch.setVisibility(View.VISIBLE);
            llBtns.setVisibility(View.GONE);
        } else {
            llTool.setVisibility(View.GONE);
            llTop.setVisibility(View.GONE);
            llSearch.setVisibility(View.GONE);
            llBtns.setVisibility(View.GONE);
        }

    }

    private void initView() {
        webview = findViewById(R.id.webview);
        ivBack = findViewById(R.id.iv_back);
        ivRefresh = findViewById(R.id.iv_refresh);
        tvClose = findViewById(R.id.tv_close);
        tvTitle = findViewById(R.id.tv_title);
        llTop = findViewById(R.id.ll_top);
        llTool = findViewById(R.id.ll_tool);
        llSearch = findViewById(R.id.ll_search);
        llBtns = findViewById(R.id.ll_btns);
        llProfit = findViewById(R.id.ll_profit);
        llBuy = findViewById(R.id.ll_buy);
        tvProfit = findViewById(R.id.tv_profit);
        tvBuy = findViewById(R.id.tv_buy);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webview.canGoBack()) {
                    // Going back also hides the item bars; handelToolView sets them again when a
                    // page finishes.
                    webview.goBack();
                    llTop.setVisibility(View.GONE);
                    llTool.setVisibility(View.GONE);
                } else {
                    finish();
                }
            }
        });
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.reload();
            }
        });
        llSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getProduct();
            }
        });
        llProfit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WebviewActivity.this, ShareActivity.class);
                intent.putExtra("id", itemId);
                // Reaches coupons only after a successful search, because handler fills coupons
                // before it shows llBtns.
                intent.putExtra("profit", coupons.getForecast_earnings());
                startActivity(intent);
            }
        });

        llBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = coupons.getCouponurl();
                // An empty coupon URL does nothing.
                if (url.equals(""))
                    return;
                if (MTools.isInstalled(WebviewActivity.this, "com.taobao.taobao")) {
                    url = coupons.getCouponurl().replace("https://", "taobao://");
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView history first, hiding the item bars as the back icon
        // does. Only with no history does the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
            webview.goBack();
            llTop.setVisibility(View.GONE);
            llTool.setVisibility(View.GONE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 根据字符串中参数名获取参数值
     *
     * @param url  字符串
     * @param name 参数名
     */
    private String getValueByName(String url, String name) {
        // Returns the value of the first pair whose name matches up to the "=". For "x?sid=5&id=7"
        // with name "id" this gives "7", because "sid=5" does not start with "id=". With no "?",
        // indexOf gives -1 and substring(0) scans the whole string. With no match the result is
        // "".
        String result = "";
        int index = url.indexOf("?");
        String temp = url.substring(index + 1);
        String[] keyValue = temp.split("&");
        for (String str : keyValue) {
            if (str.startsWith(name + "=")) {
                result = str.replace(name + "=", "");
                break;
            }
        }
        return result;
    }

    /**
     * 搜索产品信息
     */
    private void getProduct() {
        // handler dismisses the dialog on both success and failure.
        loadDialog.show();
        // base_url, uid and user_token are the values WebviewWXModule.show stored before it
        // started this activity.
        final String url = SPUtil.getInstance().getString(this, "base_url") + Config.COUPONS;
        // One Message per request. The background callback fills it and passes it to handler,
        // which runs on the main thread that built this activity, so views are only touched there.
        final Message message = Message.obtain();
        String uid = SPUtil.getInstance().getString(this, "uid");
        String user_token = SPUtil.getInstance().getString(this, "user_token");
        OkHttpClient mOkHttpClient = new OkHttpClient();

        RequestBody formBody = new FormEncodingBuilder().add("goods_title", productName).
                add("goods_id", itemId).add("uid", uid).add("user_token", user_token).build();
        Request request = new Request.Builder().url(url).post(formBody).build();

        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("TAG", String.valueOf(e.getMessage()));
                message.what = FAILURE_CODE;
                // e.getMessage() may be null; the failure branch does not read obj.
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String str = response.body().string();
                Log.e("TAG", str);
                // An HTTP error status counts as a failure, whatever its body holds.
                message.what = response.isSuccessful() ? SUCCESS_CODE : FAILURE_CODE;
                message.obj = str;
                handler.sendMessage(message);
            }
        });
    }

    private final int FAILURE_CODE = 1001;
    private final int SUCCESS_CODE = 1000;
    /**
     * Created with the activity on the main thread, so handleMessage runs there and may change
     * views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadDialog.dismiss();
            switch (msg.what) {
                case SUCCESS_CODE:
                    String data = (String) msg.obj;
                    JSONObject jsonObject = JSONObject.parseObject(data);
                    // fastjson's getIntValue yields 0 when "errno" is absent, so a reply without
                    // errno is taken as success.
                    int errno = jsonObject.getIntValue("errno");
                    if (errno == 0) {
                        coupons = JSON.parseObject(jsonObject.getString("data"), new TypeReference<Coupons>() {
                        });
                        llSearch.setVisibility(View.GONE);
                        llBtns.setVisibility(View.VISIBLE);
                        // An empty forecast or coupon amount leaves the current text of that view
                        // as it is.
                        if (!coupons.getForecast_earnings().equals(""))
                            tvProfit.setText("￥" + coupons.getForecast_earnings());
                        if (!coupons.getCouponmoney().equals(""))
                            tvBuy.setText("领券 ￥" + coupons.getCouponmoney());
                    }
                    break;
                case FAILURE_CODE:
                    // A failure only closes the dialog; coupons and the visible buttons stay as
                    // they were.
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing true also removes the disk cache files along with the memory cache.
        webview.clearCache(true);
    }

}
