package com.taobao.weex;

/**
 * Stand-in for the Weex SDK's engine, which no registry serves: only the module base class that
 * the plug-in's module extends. The host sets mWXSDKInstance before it calls a module method.
 */
public class WXSDKEngine {

    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public void onActivityStart() {
        }

        public abstract void destroy();
    }
}
