package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the Weex SDK's page instance, which no registry serves: it holds the page's context.
 */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
