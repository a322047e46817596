/*
 * Hooks application start for the host framework; onCreate does nothing.
 */
package com.sellatia.plugin.appProxy;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class WebviewAppProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {

    }
}
