/*
 * Adds no code; all behaviour is inherited from AbsWXCallbackActivity.
 */
package com.sellatia.hybrid.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
