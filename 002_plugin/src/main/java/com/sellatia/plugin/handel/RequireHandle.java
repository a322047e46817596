package com.sellatia.plugin.handel;

import com.sellatia.plugin.listener.OnRequireRefreshListener;

/**
 * Keeps the listener of the last show call; require hands a status to it.
 */
public class RequireHandle {
    private static OnRequireRefreshListener listener;

    public RequireHandle(OnRequireRefreshListener listener) {
        RequireHandle.listener = listener;
    }

    public static void require(String status) {
        if (listener != null) {
            listener.OnRequire(status);
        }
    }
}
