/*
 * Supports the APK update flow. It checks whether the system download provider can be used and
 * opens that provider's settings page when it can't. It keeps the id of the current
 * DownloadManager download through SpUtil, so SpUtil.init must have run before those calls. It
 * also judges whether a downloaded file is a newer build of this app.
 */
package com.dranerix.mojiewang.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public final class UpdaterUtil {
    private static final String DOWNLOAD_MANAGER_PACKAGE = "com.android.providers.downloads";
    private static final String KEY_DOWNLOAD_ID = "download.id";

    private UpdaterUtil() {
    }

    /** false when the system's Download Manager is disabled or missing */
    public static boolean checkDownloadState(Context context) {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOAD_MANAGER_PACKAGE);
            // Default and enabled states both count as usable. Only the three disabled states
            // fail.
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            // The lookup throws IllegalArgumentException for a package that is not installed, so a
            // missing provider also reads as unusable.
            return false;
        }
    }

    public static void showDownloadSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + DOWNLOAD_MANAGER_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static long getLocalDownloadId() {
        // With no id saved, the default "-1" gives -1.
        return Long.parseLong(SpUtil.getString(KEY_DOWNLOAD_ID, "-1"));
    }

    public static void saveDownloadId(long downloadId) {
        SpUtil.put(KEY_DOWNLOAD_ID, String.valueOf(downloadId));
    }

    /** true when the file at path is an APK of this app with a higher version code than the installed one */
    public static boolean compare(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo apkInfo = pm.getPackageArchiveInfo(path, 0);
        // A null result means the file is missing or cannot be read as a package. An archive of
        // another package, such as com.example.other at version 9 in the tests, is refused
        // whatever its version.
        if (apkInfo == null || !context.getPackageName().equals(apkInfo.packageName)) {
            return false;
        }
        try {
            // The comparison is strictly greater, so an archive with the same version code as the
            // installed app is not taken.
            return apkInfo.versionCode > pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
