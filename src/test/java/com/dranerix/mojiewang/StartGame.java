/*
 * Runs the whole update path once under Robolectric and prints each outcome instead of asserting
 * it. It registers the download provider and a connected Wi-Fi network, starts the activity and
 * asks it to download. It then acts out DownloadManager finishing request 0 and prints the
 * progress, the saved download.path and the installer intent. After each step it drains the main
 * looper, so posted work has run before the next print.
 */
package com.dranerix.mojiewang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dranerix.mojiewang.util.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: Robolectric plays Android and launches the game's activity; this class plays the
 * game's C# scripts and the system's DownloadManager, which under Robolectric downloads nothing.
 * Run it with: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        // Registering the provider's package lets checkDownloadState find it instead of catching
        // the exception a missing package throws.
        shadowOf(app.getPackageManager()).installPackage(downloads);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));

        // The default uncaught exception handler is captured before setup and restored after it,
        // so whatever the activity installs does not outlive this run.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(handler);

        System.out.println("isWifi: " + activity.isWifi());
        activity.downloadApk("https://example.com/update/mojiewang-2.apk", "25MB");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("progress after downloadApk: " + activity.getDownloadProgress());

        // DownloadManager's part: the request completes, and the system says so
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The first request the shadow records gets id 0, which is why the broadcast below carries
        // 0L.
        DownloadManager.Request request = dm.getRequest(0);
        System.out.println("enqueued: " + shadowOf(request).getUri() + " -> " + shadowOf(request).getDestination());
        // The status is made final before the broadcast, so anything that queries the request when
        // the completion arrives sees it as successful.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("progress: " + activity.getDownloadProgress());
        System.out.println("download.path: " + SpUtil.getString("download.path", ""));
        // This returns null if nothing was started, and then installer.getType() below throws.
        Intent installer = shadowOf(app).getNextStartedActivity();
        System.out.println("installer: " + installer + " type " + installer.getType());
    }
}
