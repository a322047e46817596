package com.taobao.weex.bridge;

/**
 * Stand-in for the Weex SDK's JavaScript callback, which no registry serves. invoke answers once;
 * invokeAndKeepAlive answers and keeps the callback usable.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
