package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's WeChat sign-in callback screen, which no registry serves: a
 * plain Activity. WeChat sign-in itself is not rebuilt.
 */
public class AbsWXCallbackActivity extends Activity {
}
