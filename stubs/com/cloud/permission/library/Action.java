package com.cloud.permission.library;

/** Stand-in for the permission library (not served by any registry): callback with the granted or denied permissions. */
public interface Action<T> {
    void onAction(T data);
}
