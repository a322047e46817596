package io.dcloud.feature.payment.weixin;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's WeChat payment callback screen, which no registry serves: a
 * plain Activity. WeChat payment itself is not rebuilt.
 */
public class AbsWXPayCallbackActivity extends Activity {
}
