package com.sellatia.plugin.listener;

/**
 * Receives the status that RequireHandle hands on.
 */
public interface OnRequireRefreshListener {
    void OnRequire(String status);
}
