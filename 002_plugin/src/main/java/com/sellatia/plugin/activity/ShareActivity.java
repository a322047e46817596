/*
 * Shows a product share screen. On creation it posts the item id and the stored user credentials
 * to the share-info endpoint, and the reply comes back to the main thread through a Handler. That
 * reply fills the editable share text, a poster with title, prices, a QR code and the first
 * product picture, and up to five picture thumbnails. The five radio buttons act as one group
 * whose choice is kept in imageIndex. The share button opens a bottom popup and renders the poster
 * layout into a bitmap; picking a target in the popup shares that bitmap when imageIndex is 0, or
 * otherwise the product picture at imageIndex, fetched through Glide.
 */
package com.sellatia.plugin.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.sellatia.plugin.Config;
import com.sellatia.plugin.R;
import com.sellatia.plugin.bean.ShareInfo;
import com.sellatia.plugin.util.NativeShareTool;
import com.sellatia.plugin.util.QRCodeUtil;
import com.sellatia.plugin.util.SPUtil;
import com.sellatia.plugin.widget.CornersRelativeLayout;
import com.sellatia.plugin.widget.LoadDialog;
import com.sellatia.plugin.widget.RatioImageView;

import java.io.IOException;

public class ShareActivity extends Activity {
    private ImageView ivBack, ivQrCode;
    private RatioImageView rivImage1, rivImage2, rivImage3, rivImage4, rivImage5,rivImage;
    private EditText etContent;
    private Button btnCopy, btnShare;
    private RadioButton rbCheck1, rbCheck2, rbCheck3, rbCheck4, rbCheck5;
    private RelativeLayout rlShareImage;
    private TextView tvType, tvProductTitle, tvPrice, tvOPrice,tvProfit;
    private CornersRelativeLayout crlItem1, crlItem2, crlItem3, crlItem4, crlItem5;
    /**
     * Product id and estimated reward text, both read from the launching intent in onCreate;
     * profit is shown exactly as given, with no formatting.
     */
    private String itemId;
    private String profit;
    /**
     * Index of the chosen picture: 0, the default, shares the rendered poster, while 1 to 4 share
     * the product picture at that position in the list.
     */
    private int imageIndex = 0;
    /**
     * Parsed server reply; it stays null until a successful response with errno 0 arrives, and the
     * popup listener reads its picture list.
     */
    private ShareInfo shareInfo;
    private LoadDialog loadDialog;
    /**
     * The message what codes that tell the handler whether the request failed or succeeded.
     */
    private final int FAILURE_CODE = 1001;
    private final int SUCCESS_CODE = 1000;
    private PopupWindow popupWindow;
    /**
     * Poster snapshot, made again each time the share button is tapped and replacing the previous
     * one.
     */
    private Bitmap shareBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        loadDialog = new LoadDialog(this, true, "加载中...");
        itemId = getIntent().getStringExtra("id");
        profit = getIntent().getStringExtra("profit");
        // Views must be bound before the request starts, because the handler writes into them when
        // the reply arrives.
        initView();
        getData();
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        rivImage1 = findViewById(R.id.riv_image1);
        rivImage2 = findViewById(R.id.riv_image2);
        rivImage3 = findViewById(R.id.riv_image3);
        rivImage4 = findViewById(R.id.riv_image4);
        rivImage5 = findViewById(R.id.riv_image5);
        etContent = findViewById(R.id.et_content);
        btnCopy = findViewById(R.id.btn_copy);
        btnShare = findViewById(R.id.btn_share);
        rbCheck1 = findViewById(R.id.rb_check1);
        rbCheck2 = findViewById(R.id.rb_check2);
        rbCheck3 = findViewById(R.id.rb_check3);
        rbCheck4 = findViewById(R.id.rb_check4);
        rbCheck5 = findViewById(R.id.rb_check5);
        rlShareImage = findViewById(R.id.rl_share_image);
        tvType = findViewById(R.id.tv_type);
        tvProductTitle = findViewById(R.id.tv_product_title);
        tvPrice = findViewById(R.id.tv_price);
        tvOPrice = findViewById(R.id.tv_o_price);
        rivImage = findViewById(R.id.riv_image);
        ivQrCode = findViewById(R.id.iv_qrcode);
        tvProfit = findViewById(R.id.tv_profit);
        crlItem1 = findViewById(R.id.crl_item1);
        crlItem2 = findViewById(R.id.crl_item2);
        crlItem3 = findViewById(R.id.crl_item3);
        crlItem4 = findViewById(R.id.crl_item4);
        crlItem5 = findViewById(R.id.crl_item5);

        // If the intent carried no profit extra, string concatenation puts the text null here.
        tvProfit.setText("奖励预估收益："+profit+"元");
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies whatever is currently in the edit box, so changes the user made to the
                // generated text are kept.
                ClipData mClipData = ClipData.newPlainText("Label", etContent.getText().toString());
                cm.setPrimaryClip(mClipData);
                Toast.makeText(ShareActivity.this, "复制成功", Toast.LENGTH_LONG).show();
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is opened first and the snapshot drawn after; the snapshot is redrawn
                // on every tap, even when the popup is already showing and openPopupWindow returns
                // at once.
                openPopupWindow(v);
                // Sized from the poster layout's last measured size in full colour, so the
                // layout's current contents, including any pictures already loaded, end up in the
                // bitmap.
                shareBitmap = Bitmap.createBitmap(rlShareImage.getMeasuredWidth(), rlShareImage.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(shareBitmap);
                rlShareImage.draw(canvas);
            }
        });
        // The five buttons are not in a RadioGroup, so each click routes through checkHandel to
        // keep only one checked; tapping the third, for example, sets imageIndex to 2.
        rbCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbCheck1.isChecked()) {
                    checkHandel(rbCheck1, 0);
                } else {
                    rbCheck1.setChecked(false);
                }
            }
        });
        rbCheck2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbCheck2.isChecked()) {
                    checkHandel(rbCheck2, 1);
                } else {
                    rbCheck2.setChecked(false);
                }
            }
        });
        rbCheck3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbCheck3.isChecked()) {
                    checkHandel(rbCheck3, 2);
                } else {
                    rbCheck3.setChecked(false);
                }
            }
        });
        rbCheck4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbCheck4.isChecked()) {
                    checkHandel(rbCheck4, 3);
                } else {
                    rbCheck4.setChecked(false);
                }
            }
        });
        rbCheck5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbCheck5.isChecked()) {
                    checkHandel(rbCheck5, 4);
                } else {
                    rbCheck5.setChecked(false);
                }
            }
        });
    }

    /**
     * Unchecks every button, then checks the clicked one and records its index, giving
     * single-choice behaviour by hand.
     */
    private void checkHandel(RadioButton radioButton, int index) {
        rbCheck1.setChecked(false);
        rbCheck2.setChecked(false);
        rbCheck3.setChecked(false);
        rbCheck4.setChecked(false);
        rbCheck5.setChecked(false);
        radioButton.setChecked(true);
        imageIndex = index;
    }

    private void getData() {
        // Dismissed in the handler for both success and failure messages.
        loadDialog.show();
        // The endpoint is the base url saved in preferences followed by the share-info path.
        final String url = SPUtil.getInstance().getString(this, "base_url") + Config.SHARE_INFO;
        // A single Message is filled by whichever callback fires; OkHttp calls only one of them
        // per call.
        final Message message = Message.obtain();
        String uid = SPUtil.getInstance().getString(this, "uid");
        String user_token = SPUtil.getInstance().getString(this, "user_token");
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormEncodingBuilder()
                .add("itemid", itemId)
                .add("uid", uid)
                .add("user_token", user_token)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        // enqueue runs the request off the main thread and calls back on a background thread, so
        // results go through the handler instead of touching views directly.
        call.enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The exception text travels with the message, but the handler only closes the
                // dialog for failures.
                message.what = FAILURE_CODE;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read once into a string and passed on, even for error statuses.
                String str = response.body().string();
                Log.e("TAG", str);
                // An HTTP error status counts as a failure, whatever its body holds.
                message.what = response.isSuccessful() ? SUCCESS_CODE : FAILURE_CODE;
                message.obj = str;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Created as a field while the activity is built on the main thread, so its messages are
     * handled there and may update views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadDialog.dismiss();
            switch (msg.what) {
                case SUCCESS_CODE:
                    String data = (String) msg.obj;
                    JSONObject jsonObject = JSONObject.parseObject(data);
                    // errno 0 marks success in the JSON reply; any other value leaves the screen
                    // unfilled.
                    int errno = jsonObject.getIntValue("errno");
                    if (errno == 0) {
                        shareInfo = JSON.parseObject(jsonObject.getString("data"), new TypeReference<ShareInfo>() {
                        });
                        // Builds the share text from the title, the tkl value, both prices and the
                        // reward passed in the intent; the user may edit it before copying.
                        etContent.setText(shareInfo.getItemtitle() + shareInfo.getTkl() + "\n【在售价】" + shareInfo.getItemprice() + "元\n【券后价】" + shareInfo.getItemendprice() + "元\n【用乐购商城再省】" + profit + "元\n或復·制这段描述后到\uD83D\uDC49淘♂寳♀\uD83D\uDC48");
                        tvProductTitle.setText(shareInfo.getItemtitle());
                        tvPrice.setText(shareInfo.getItemendprice());
                        tvOPrice.setText("天猫价 ￥" + shareInfo.getItemprice());
                        // The server's qrcode string is encoded into a 200 by 200 bitmap, which
                        // Glide then shows.
                        Bitmap mBitmap = QRCodeUtil.createQRCodeBitmap(shareInfo.getQrcode(), 200, 200);
                        Glide.with(ShareActivity.this).load(mBitmap).into(ivQrCode);
                        // Each frame becomes visible only if the list has a picture at that
                        // position: with three pictures, picture 0 goes to the poster image and
                        // frame one, pictures 1 and 2 to frames two and three, and frames four and
                        // five keep their layout visibility.
                        if (shareInfo.getItempic().size() > 0) {
                            Glide.with(ShareActivity.this).load(shareInfo.getItempic().get(0)).into(rivImage);
                            crlItem1.setVisibility(View.VISIBLE);
                        }
                        if (shareInfo.getItempic().size() > 1) {
                            Glide.with(ShareActivity.this).load(shareInfo.getItempic().get(1)).into(rivImage2);
                            crlItem2.setVisibility(View.VISIBLE);
                        }
                        if (shareInfo.getItempic().size() > 2) {
                            Glide.with(ShareActivity.this).load(shareInfo.getItempic().get(2)).into(rivImage3);
                            crlItem3.setVisibility(View.VISIBLE);
                        }
                        if (shareInfo.getItempic().size() > 3) {
                            Glide.with(ShareActivity.this).load(shareInfo.getItempic().get(3)).into(rivImage4);
                            crlItem4.setVisibility(View.VISIBLE);
                        }
                        if (shareInfo.getItempic().size() > 4) {
                            Glide.with(ShareActivity.this).load(shareInfo.getItempic().get(4)).into(rivImage5);
                            crlItem5.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case FAILURE_CODE:
                default:
                    break;
            }
        }
    };

    /**
     * Returns early when the popup is already up, so repeated taps don't stack popups.
     */
    private void openPopupWindow(View v) {
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        View view = LayoutInflater.from(ShareActivity.this).inflate(R.layout.dialog_share, null);
        // Full width and content height, shown at the bottom of the window.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置可以获取焦点
        popupWindow.setFocusable(true);
        // 设置可以触摸弹出框以外的区域
        popupWindow.setOutsideTouchable(true);
        // 设置弹出动画
        popupWindow.setAnimationStyle(R.style.PopupWindow);
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        // Dismissal by any route restores full window opacity.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });
        // Listeners are attached to the freshly inflated view, since a new one is made each time
        // the popup opens.
        setOnPopupViewClick(view);
        // 设置popupwindow展示的时候屏幕的透明度
        setBackgroundAlpha(0.5f);
    }

    /**
     * 设置控件的监听
     * @param view
     */
    private void setOnPopupViewClick(View view) {
        LinearLayout llWechat = view.findViewById(R.id.ll_wechat);
        LinearLayout llWechatFriend = view.findViewById(R.id.ll_wechat_friend);
        LinearLayout llQq = view.findViewById(R.id.ll_qq);
        LinearLayout llQzone = view.findViewById(R.id.ll_qzone);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        // 设置按钮监听
        llWechat.setOnClickListener(listener);
        llWechatFriend.setOnClickListener(listener);
        llQq.setOnClickListener(listener);
        llQzone.setOnClickListener(listener);
        tvCancel.setOnClickListener(listener);
    }

    /**
     * 让popupwindow展示的时候屏幕透明
     * @param alpha
     */
    public void setBackgroundAlpha(float alpha) {
        // Changes the alpha of the activity's whole window: 0.5 while the popup is open, 1 after
        // it closes.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }
    /**
     * Shared by every item in the popup; the clicked view id picks the target in shareHandel.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("TAG",imageIndex+"");
            // Kept final so the Glide callback can use it later.
            final int viewId = v.getId();
            // Index 0 shares the poster snapshot directly; any other index loads that product
            // picture first, so with imageIndex 3 picture 3 is fetched and shared once ready.
            // Cancel also takes this path, so with a picture selected the popup closes only after
            // that picture has loaded.
            if (imageIndex != 0) {
                // submit starts the load without a view target, so the listener is where the
                // bitmap arrives.
                final FutureTarget<Bitmap> futureTarget =
                        Glide.with(ShareActivity.this)
                                .asBitmap()
                                .load(shareInfo.getItempic().get(imageIndex))
                        .addListener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // On failure nothing is shared and the popup stays open; returning
                                // false leaves Glide's normal failure handling in place.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Glide calls this on its own thread; the share and the popup
                                // belong to the main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        shareHandel(viewId, resource);
                                    }
                                });
                                // Returning false lets Glide still complete the future with the
                                // bitmap.
                                return false;
                            }
                        })
                        .submit();
                // Glide lets only a worker thread wait for the picture.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Blocks this worker until the load ends; a failed load lands in the
                            // catch and is only printed.
                            futureTarget.get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                // shareBitmap was drawn when the share button opened this popup.
                shareHandel(viewId, shareBitmap);
            }
            }
    };
    /**
     * Maps the clicked item to a share call on the NativeShareTool instance, then closes the
     * popup; cancel only closes it, and an unknown id does nothing.
     */
    private void shareHandel(int viewId, Bitmap bitmap) {
        if (viewId == R.id.ll_wechat) {
            NativeShareTool.getInstance(ShareActivity.this).shareWechatFriend(bitmap);
            popupWindow.dismiss();
        } else if (viewId == R.id.ll_wechat_friend) {
            NativeShareTool.getInstance(ShareActivity.this).shareWechatMoment(bitmap);
            popupWindow.dismiss();
        } else if (viewId == R.id.ll_qq) {
            NativeShareTool.getInstance(ShareActivity.this).shareImageToQQ(bitmap);
            popupWindow.dismiss();
        } else if (viewId == R.id.ll_qzone) {
            NativeShareTool.getInstance(ShareActivity.this).shareImageToQQZone(bitmap);
            popupWindow.dismiss();
        } else if (viewId == R.id.tv_cancel) {
            popupWindow.dismiss();
        }
    }
}
