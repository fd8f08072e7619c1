/*
 * Decides granted or denied once, at start(), from checkSelfPermission on the context taken when
 * with() ran; with no permission() call the array is empty, so start() gives onGranted an empty
 * list.
 */
package com.cloud.permission.library;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the permission library (not served by any registry): reads Android's real permission
 * state and asks nothing. {@code with(context).runtime().permission(p).onGranted(a).onDenied(b).start()}
 * calls a with all permissions when every one is granted, else b with the denied ones.
 */
public class MixPermission {
    private final Context context;
    private String[] permissions = new String[0];
    private Action<List<String>> granted;
    private Action<List<String>> denied;

    private MixPermission(Context context) {
        this.context = context;
    }

    public static MixPermission with(Context context) {
        return new MixPermission(context);
    }

    public static MixPermission with(Fragment fragment) {
        return new MixPermission(fragment.getContext());
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        return deniedOf(context, permissions).isEmpty();
    }

    private static List<String> deniedOf(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public MixPermission runtime() {
        return this;
    }

    public MixPermission permission(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public MixPermission onGranted(Action<List<String>> action) {
        this.granted = action;
        return this;
    }

    public MixPermission onDenied(Action<List<String>> action) {
        this.denied = action;
        return this;
    }

    public void start() {
        List<String> deniedList = deniedOf(context, permissions);
        if (deniedList.isEmpty()) {
            if (granted != null) {
                granted.onAction(new ArrayList<>(Arrays.asList(permissions)));
            }
        } else if (denied != null) {
            denied.onAction(deniedList);
        }
    }
}
