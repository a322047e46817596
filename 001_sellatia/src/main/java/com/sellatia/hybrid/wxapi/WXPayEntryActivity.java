/*
 * Adds no code; all behaviour is inherited from AbsWXPayCallbackActivity.
 */
package com.sellatia.hybrid.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
