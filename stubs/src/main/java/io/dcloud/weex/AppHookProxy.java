package io.dcloud.weex;

import android.app.Application;

/**
 * Stand-in for the uni-app runtime's application hook, which no registry serves: the runtime calls
 * onCreate once at start.
 */
public interface AppHookProxy {
    void onCreate(Application application);
}
