/*
 * Static helpers for the update flow. isWifi reports whether the active network is a connected
 * Wi-Fi one. installApk hands an APK to the system installer, and on Android 7 and later it first
 * turns the file URI into a FileProvider content URI.
 */
package com.dranerix.mojiewang.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class AppUtil {
    /**
     * getUriForFile finds the provider through this authority, and the tests check the installer's
     * data URI against the same string.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.dranerix.mojiewang.fileprovider";

    private AppUtil() {
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network, meaning no connection at all, yields false instead of a
        // NullPointerException.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void installApk(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data = uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // a file:// URI is refused from Android 7 on
            data = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(uri.getPath()));
            // Without this grant the installer cannot open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
