/*
 * Shows a product-sharing screen: onCreate reads an item id and profit from the intent, then posts
 * them with stored user credentials to the share-info endpoint. The OkHttp callback hands the
 * response body to a main-thread Handler, which fills the editable share text, title, prices, QR
 * code and up to five picture slots. The copy button puts the text on the clipboard, and the share
 * button opens a bottom popup of share targets and snapshots the rendered card layout into a
 * bitmap. Tapping a target passes NativeShareTool either that snapshot, when the first picture is
 * selected, or the selected picture downloaded through Glide.
 */
package com.sellatia.plugin.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.squareup.okhttp.Callback;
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

    private ImageView ivBack;
    private RatioImageView rivImage1, rivImage2, rivImage3, rivImage4, rivImage5;
    private EditText etContent;
    private Button btnCopy, btnShare;
    private RadioButton rbCheck1, rbCheck2, rbCheck3, rbCheck4, rbCheck5;
    /**
     * Wrappers around the five thumbnails; with N pictures the handler makes the first N visible,
     * so slots past the picture count keep the visibility set by the layout.
     */
    private CornersRelativeLayout crlItem1, crlItem2, crlItem3, crlItem4, crlItem5;

    /**
     * itemId is sent as the itemid form field; profit is only displayed and written into the share
     * text.
     */
    private String itemId;
    private String profit;
    private LoadDialog loadDialog;
    /**
     * Card holding title, prices, first picture and QR code; its drawing becomes shareBitmap.
     */
    private RelativeLayout rlShareImage;
    private TextView tvType, tvProductTitle, tvPrice, tvOPrice, tvProfit;
    private RatioImageView rivImage;
    private ImageView ivQrCode;
    /**
     * Created anew each time it opens; openPopupWindow checks it so a second popup is not stacked
     * while one is showing.
     */
    private PopupWindow popupWindow;

    /**
     * Stays null until a response with errno 0 arrives; the share listener reads its picture list
     * whenever a thumbnail other than the first is selected.
     */
    private ShareInfo shareInfo;
    /**
     * Position in the itempic list, 0 to 4, set by checkHandel; 0, the default, means the card
     * snapshot is shared instead of a downloaded picture.
     */
    private int imageIndex = 0;
    /**
     * Redrawn from rlShareImage on every tap of the share button, so it shows the card as it looks
     * at that moment.
     */
    private Bitmap shareBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Created before getData so the request can show it and the handler can dismiss it.
        loadDialog = new LoadDialog(this, true, "加载中...");

        // Both extras are read before initView, because initView writes profit into tvProfit.
        itemId = getIntent().getStringExtra("id");
        profit = getIntent().getStringExtra("profit");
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

        // A missing profit extra is concatenated as the text null.
        tvProfit.setText("奖励预估收益：" + profit + "元");

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //复制按钮点击
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever etContent holds at tap time, so the user's edits to the
                // generated text are included; the label is only the clip's description.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", etContent.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(ShareActivity.this, "复制成功", Toast.LENGTH_LONG).show();
            }
        });

        //分享图片view
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPopupWindow(v);

                // The bitmap takes the card's measured size, and ARGB_8888 costs 4 bytes per
                // pixel, so a 720 by 1280 card needs 720*1280*4 = 3,686,400 bytes. draw renders
                // the current view tree, so pictures still loading are missing from the snapshot.
                shareBitmap = Bitmap.createBitmap(rlShareImage.getMeasuredWidth(), rlShareImage.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(shareBitmap);  //画板
                rlShareImage.draw(canvas);
            }
        });

        // The five buttons are not in a RadioGroup. checkHandel keeps only one of them checked,
        // and the index is the itempic position.
        rbCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already reflects the click, so a checked button is passed to
                // checkHandel with its picture position.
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
     * 处理check选择
     *
     * @param radioButton 选中的按钮
     * @param index       选中图片的下标
     */
    private void checkHandel(RadioButton radioButton, int index) {
        // All five are cleared first and then the chosen one is set, which leaves exactly one
        // checked; tapping rbCheck3, for example, leaves only it checked and sets imageIndex to 2.
        rbCheck1.setChecked(false);
        rbCheck2.setChecked(false);
        rbCheck3.setChecked(false);
        rbCheck4.setChecked(false);
        rbCheck5.setChecked(false);
        radioButton.setChecked(true);
        imageIndex = index;
    }

    /**
     * 获取数据
     */
    private void getData() {
        // The dialog stays up until handleMessage runs for either outcome.
        loadDialog.show();
        // base_url, uid and user_token come from SPUtil storage, and the endpoint path
        // Config.SHARE_INFO is appended to the stored base URL.
        String url = SPUtil.getInstance().getString(this, "base_url") + Config.SHARE_INFO;
        // One pooled Message is taken per request and sent once, by whichever OkHttp callback
        // fires.
        final Message message = Message.obtain();
        String uid = SPUtil.getInstance().getString(this, "uid");
        String userToken = SPUtil.getInstance().getString(this, "user_token");

        // enqueue runs the POST off the main thread, so the callbacks below do not touch views and
        // go through handler instead.
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new FormEncodingBuilder()
                .add("itemid", itemId)
                .add("uid", uid)
                .add("user_token", userToken)
                .build();
        final Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                message.what = FAILURE_CODE;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // string() reads the whole body into memory and can be consumed only once, so the
                // text is kept for both the log and the message.
                String string = response.body().string();
                Log.e("TAG", string);
                // An HTTP error status counts as a failure, whatever its body holds.
                message.what = response.isSuccessful() ? SUCCESS_CODE : FAILURE_CODE;
                message.obj = string;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Values for msg.what that tell the handler which callback produced the message.
     */
    private final int FAILURE_CODE = 1001;
    private final int SUCCESS_CODE = 1000;
    /**
     * Built as a field while the activity is constructed on the main thread, so the handler is
     * bound to the main Looper and handleMessage runs where views may be changed.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // The dialog is dismissed for every message before the outcome is checked, so a
            // failure ends with no data and no message shown.
            loadDialog.dismiss();

            switch (msg.what) {
                case FAILURE_CODE:
                    break;
                case SUCCESS_CODE:
                    // The body is parsed as JSON with an integer errno; only errno 0 fills the
                    // screen, and any other value leaves the views empty.
                    final JSONObject jsonObject = JSONObject.parseObject((String) msg.obj);
                    if (jsonObject.getIntValue("errno") == 0) {
                        // The data field is parsed separately into ShareInfo through a
                        // TypeReference.
                        shareInfo = JSON.parseObject(jsonObject.getString("data"), new TypeReference<ShareInfo>() {
                        });
                        // Concatenates title, tkl, list price, after-coupon price and profit into
                        // text the user can edit before copying.
                        etContent.setText(shareInfo.getItemtitle() + shareInfo.getTkl() + "\n【在售价】" + shareInfo.getItemprice() + "元\n【券后价】" + shareInfo.getItemendprice() + "元\n【用优邻生活再省】" + profit + "元\n或復·制这段描述后到👉淘♂寳♀👈");
                        tvProductTitle.setText(shareInfo.getItemtitle());
                        tvPrice.setText(shareInfo.getItemendprice());
                        tvOPrice.setText("天猫价 ￥" + shareInfo.getItemprice());

                        // The qrcode value is encoded into a 200 by 200 pixel bitmap, which Glide
                        // then places into ivQrCode.
                        Bitmap bitmap = QRCodeUtil.createQRCodeBitmap(shareInfo.getQrcode(), 200, 200);
                        Glide.with(ShareActivity.this).load(bitmap).into(ivQrCode);

                        // Each check guards one slot. With three pictures the first three checks
                        // pass: picture 0 goes into the card's rivImage, pictures 1 and 2 go into
                        // rivImage2 and rivImage3, and items 4 and 5 stay as the layout left them.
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
            }
        }
    };

    private void openPopupWindow(final View view) {
        // Reopening is ignored while the popup is visible, so repeated taps do not stack windows.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }

        View popupView = LayoutInflater.from(this).inflate(R.layout.dialog_share, null);
        popupWindow = new PopupWindow(popupView,
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);

        // The empty background drawable, together with focusable and outside-touchable, lets a tap
        // outside the popup or the back key dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        //设置动画
        popupWindow.setAnimationStyle(R.style.PopupWindow);

        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // Undoes the dimming however the popup closes, whether by a share, by cancel or by an
        // outside tap.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1.0f);
            }
        });
        setOnPopupViewClick(popupView);
        setBackgroundAlpha(0.5f);
    }

    private void setOnPopupViewClick(View popupView) {
        LinearLayout llWechat = popupView.findViewById(R.id.ll_wechat);
        LinearLayout llWechatFriend = popupView.findViewById(R.id.ll_wechat_friend);
        LinearLayout llQq = popupView.findViewById(R.id.ll_qq);
        LinearLayout llQzone = popupView.findViewById(R.id.ll_qzone);
        TextView tvCancel = popupView.findViewById(R.id.tv_cancel);

        // All five entries share one listener, which tells them apart by view id in shareHandel.
        llWechat.setOnClickListener(listener);
        llWechatFriend.setOnClickListener(listener);
        llQq.setOnClickListener(listener);
        llQzone.setOnClickListener(listener);
        tvCancel.setOnClickListener(listener);
    }

    /**
     * Runs for every popup entry, cancel included. With imageIndex above 0, even cancel first
     * downloads the selected picture, and the popup closes only once that picture is ready.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("TAG", "" + imageIndex);
            final int viewId = v.getId();
            // With index 0, the card snapshot taken when share was pressed is used. Any other
            // index fetches the full picture at that position as a bitmap; imageIndex 3, for
            // example, loads shareInfo.getItempic().get(3).
            if (imageIndex != 0) {
                final FutureTarget<Bitmap> target = Glide.with(ShareActivity.this)
                        .asBitmap()
                        .load(shareInfo.getItempic().get(imageIndex))
                        .addListener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide; nothing is
                                // shared and the popup stays open.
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
                                // Returning false lets the resource still reach the FutureTarget,
                                // so target.get() on the worker thread returns.
                                return false;
                            }
                        }).submit();
                // Glide lets only a worker thread wait for the picture.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Blocks until the load ends; a failed load arrives here as an
                            // exception that is only printed.
                            target.get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                // Shares at once on the click's thread, which is the main thread.
                shareHandel(viewId, shareBitmap);
            }
        }
    };

    /**
     * 1.0 is fully opaque and 0.5 is half transparent; the attributes are written back with
     * setAttributes so the window applies the new alpha.
     */
    public void setBackgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * viewId is the clicked view id. Each target hands the bitmap to NativeShareTool and then
     * closes the popup. An unknown id does nothing.
     */
    private void shareHandel(int viewId, Bitmap bitmap) {
        if (viewId == R.id.ll_wechat) {
            // ll_wechat calls shareWechatFriend and ll_wechat_friend calls shareWechatMoment; keep
            // these pairs in step with the dialog_share layout when changing either one.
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
            // Cancel only closes the popup, and the dismiss listener then restores the window
            // alpha.
            popupWindow.dismiss();
        }
    }
}
