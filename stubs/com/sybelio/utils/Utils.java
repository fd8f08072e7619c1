package com.sybelio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the maker's general utility class (not served by any registry): plain string and
 * number helpers.
 */
public class Utils {

    /** True for null or "". */
    public static boolean isStringEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Null-safe equality; two nulls are equal. */
    public static boolean isStringEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True when both are non-null and s contains part. */
    public static boolean isStringContains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    /** Dips to pixels with the system display metrics, so it needs no Context. */
    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The app's version name; "" when the package has none (it goes into request headers). */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Lower-case hex MD5 of the UTF-8 bytes of s. */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The throwable with its stack trace as text; "" for null. */
    public static String getMessageInfoFromThrowable(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The web host needs no rewriting here, so the url comes back as given. */
    public static String changeWebviewHost(String url) {
        return url;
    }
}
