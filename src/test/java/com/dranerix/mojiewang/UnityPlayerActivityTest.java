/*
 * Robolectric tests of the game activity's update and lifecycle behaviour. Each test starts from
 * setUp's state: the static download flag is cleared, FileProvider's cache is emptied, the
 * download provider is registered and a Wi-Fi network is active. The helpers are then combined.
 * download starts the activity and requests the APK, complete finishes a request and broadcasts
 * it, keptDownload seeds a download saved by an earlier run, and archive sets the package data
 * read for a path. Results are read from getDownloadProgress, the shadow's requests, the
 * activities started and log lines.
 */
package com.dranerix.mojiewang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.Window;

import com.dranerix.mojiewang.service.DownloadService;
import com.dranerix.mojiewang.util.SpUtil;
import com.dranerix.mojiewang.util.UpdaterUtil;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/** Robolectric plays Android, the tests play the game's scripts and the system's DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private static final String URL = "https://example.com/update/mojiewang-2.apk";
    /**
     * keptDownload writes to the file name that ends URL, the same destination a fresh download is
     * expected to use.
     */
    private static final String DOWNLOADS = "com.android.providers.downloads";

    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    /**
     * Requests enqueued through downloadManager are recorded here by id, starting at 0, and the
     * tests look them up by number.
     */
    private final ShadowDownloadManager dm = shadowOf(downloadManager);
    /**
     * Holds the handler from before the test so tearDown can restore it after the activity may
     * have replaced it.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // a new process: no download running
        Field isDownloading = UnityPlayerActivity.class.getDeclaredField("isDownloading");
        isDownloading.setAccessible(true);
        // The null target works only because the field is static, and being static, its value
        // would otherwise carry over from an earlier test in the same JVM.
        isDownloading.set(null, false);
        // and no FileProvider roots cached from another test's folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is FileProvider's static map from authority to parsed roots, and clearing it
        // makes the next getUriForFile read the roots again.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = DOWNLOADS;
        // Without this package, checkDownloadState would catch the lookup's exception and report
        // the provider as unusable.
        shadowOf(app.getPackageManager()).installPackage(downloads);
        // Wi-Fi is the default so downloadApk proceeds without the mobile-data dialog, and
        // mobileDataAsksBeforeDownloading switches to TYPE_MOBILE.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private void network(int type) {
        // Replaces the active network with a connected one of the given ConnectivityManager type,
        // which isWifi then reads.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private UnityPlayerActivity start() {
        // setup() drives create, start, postCreate, resume and visible, so the start-up work has
        // run when this returns.
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private static void idle() {
        // Runs all tasks due on the main looper, so broadcasts, handler messages and dialog clicks
        // take effect before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private UnityPlayerActivity download() {
        UnityPlayerActivity activity = start();
        // The size label "25MB" is what the mobile-data dialog is expected to show.
        activity.downloadApk(URL, "25MB");
        idle();
        return activity;
    }

    /** DownloadManager's part: the request ends with status, and the system broadcasts it. */
    private void complete(long id, int status) {
        // The status is set on the recorded request before broadcasting, so handling of the
        // completion finds it already in its final state.
        shadowOf(dm.getRequest(id)).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    /** A download of an earlier run, its id kept by the app. */
    private String keptDownload(int status) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(URL))
                .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "mojiewang-2.apk");
        shadowOf(request).setStatus(status);
        // saveDownloadId writes through SpUtil's static sp, which needs init before any activity
        // has run.
        SpUtil.init(app);
        // enqueue returns id 0 for the test's first request, and the kept-download tests expect
        // the activity to act on this saved id rather than always enqueue anew.
        UpdaterUtil.saveDownloadId(downloadManager.enqueue(request));
        return shadowOf(request).getDestination().getPath();
    }

    private void archive(String path, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // Makes getPackageArchiveInfo(path, 0) return info, which is where UpdaterUtil.compare
        // reads the package name and version code.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, info);
    }

    private static boolean serviceDestroyed() {
        // Looks for one exact message under the tag LogUtil uses, and it is true if that message
        // was logged at any point in the test.
        return logs("mojiewang").contains("下载任务服务销毁");
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // The items come in logging order, and only their message texts are kept, so tests can
        // compare order or membership.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private void assertInstallerStartedOn(String path) {
        // getNextStartedActivity removes the intent it returns, so a later call sees the next
        // start or null.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // A content URI under the provider authority shows installApk took the Android 7+ branch,
        // and the read grant below belongs to that branch.
        assertEquals("com.dranerix.mojiewang.fileprovider", installer.getData().getAuthority());
        assertTrue(installer.getData().getPath().endsWith(new File(path).getName()));
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void startHidesTitleSetsUpCrashReportingAndRemovesOldApk() throws Exception {
        File oldApk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "old.apk");
        // Asserting creation ensures the later exists check proves a deletion, not a file that was
        // never made.
        assertTrue(oldApk.createNewFile());
        SpUtil.init(app);
        SpUtil.put("download.path", oldApk.getPath());

        UnityPlayerActivity activity = start();

        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        assertFalse(oldApk.exists());
    }

    @Test
    public void lifecycleGoesToTgsdk() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class);
        // Request code 1 and RESULT_OK, which is -1, give the expected log text "onActivityResult
        // 1 -1".
        controller.setup().get().onActivityResult(1, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();

        // The list starts at onStart because create forwards nothing to TGSDK, so any TGSDK call
        // made during onCreate would break this exact match.
        assertEquals(Arrays.asList("onStart", "onResume", "onActivityResult 1 -1", "onPause", "onStop", "onDestroy"),
                logs("TGSDK"));
    }

    @Test
    public void permissionResultsGoToTgsdkWithoutTracker() {
        // Grant result 0 is PERMISSION_GRANTED, and only the request code 7 shows up in the log
        // text.
        start().onRequestPermissionsResult(7, new String[]{"android.permission.INTERNET"}, new int[]{0});

        assertTrue(logs("TGSDK").contains("onRequestPermissionsResult 7"));
    }

    @Test
    public void wifiDownloadInstallsTheApk() {
        UnityPlayerActivity activity = download();
        String path = shadowOf(dm.getRequest(0)).getDestination().getPath();
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "mojiewang-2.apk").getPath(),
                path);

        complete(0, DownloadManager.STATUS_SUCCESSFUL);

        assertEquals(path, SpUtil.getString("download.path", ""));
        assertInstallerStartedOn(path);
        assertEquals((int) (DownloadService.DOWNLOAD_SUCCESS * 100), activity.getDownloadProgress());
        assertTrue(serviceDestroyed());
        // A second request after success is expected to drop request 0 and enqueue a new one,
        // which gets id 1.
        activity.downloadApk(URL, "25MB");
        idle();
        assertNull(dm.getRequest(0));
        assertNotNull(dm.getRequest(1));
    }

    @Test
    public void mobileDataAsksBeforeDownloading() {
        network(ConnectivityManager.TYPE_MOBILE);
        UnityPlayerActivity activity = download();
        activity.downloadApk(URL, "25MB");
        // Two downloadApk calls on mobile data leave one shown dialog, so a repeated call is
        // expected not to stack a second one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The label passed to downloadApk appears verbatim in the message.
        assertEquals("安装包大小25MB，确定继续下载吗？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling leaves progress at -1, unlike the -100 that a disabled download provider
        // gives in disabledDownloadManagerOpensItsSettings.
        assertEquals(-1, activity.getDownloadProgress());
        assertEquals(0, dm.getRequestCount());

        activity.downloadApk(URL, "25MB");
        // Confirming with the positive button enqueues the URL, which becomes request 0 because
        // nothing was enqueued before.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse(URL), shadowOf(dm.getRequest(0)).getUri());
    }

    @Test
    public void disabledDownloadManagerOpensItsSettings() {
        // DISABLED_USER is one of the three states checkDownloadState treats as unusable.
        app.getPackageManager().setApplicationEnabledSetting(DOWNLOADS,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);

        UnityPlayerActivity activity = download();

        assertEquals(-100, activity.getDownloadProgress());
        assertEquals(0, dm.getRequestCount());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + DOWNLOADS, settings.getDataString());
    }

    @Test
    public void progressReachesTheActivityUntilPaused() throws Exception {
        UnityPlayerActivity activity = download();
        // A one-element array lets the anonymous connection hand the bound service out, since
        // captured locals must be effectively final.
        DownloadService[] service = new DownloadService[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((DownloadService.DownloadBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE returns the running service instance, idle delivers onServiceConnected,
        // and unbinding at once keeps this binding from holding the service alive.
        app.bindService(new Intent(app, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
        idle();
        app.unbindService(connection);
        // Robolectric's cursor gives the byte counts through getLong only: hand the poll's message in
        service[0].downLoadHandler.obtainMessage(DownloadService.HANDLE_DOWNLOAD, 50, 200,
                DownloadManager.STATUS_RUNNING).sendToTarget();
        idle();
        assertEquals(25, activity.getDownloadProgress());

        shadowOf(dm.getRequest(0)).setStatus(DownloadManager.STATUS_PAUSED);
        // A change notice on the downloads URI is expected to make the watcher query again and
        // find the request PAUSED.
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        // The update arrives asynchronously, so the loop polls up to 200 times at 10 ms, about 2
        // s, draining the looper until progress leaves 25.
        for (int i = 0; i < 200 && activity.getDownloadProgress() == 25; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals((int) (DownloadService.DOWNLOAD_PAUSED * 100), activity.getDownloadProgress());
        idle();
        assertTrue(serviceDestroyed());
        Field executor = DownloadService.class.getDeclaredField("scheduledExecutorService");
        executor.setAccessible(true);
        // Reading the executor by reflection checks that the polling stopped when the service
        // ended, not only that the destroy message was logged.
        assertTrue(((ExecutorService) executor.get(service[0])).isShutdown());
    }

    @Test
    public void failedDownloadReachesTheActivity() {
        UnityPlayerActivity activity = download();

        complete(0, DownloadManager.STATUS_FAILED);

        assertEquals((int) (DownloadService.DOWNLOAD_FAIL * 100), activity.getDownloadProgress());
        assertTrue(serviceDestroyed());
        // A failed download is expected to end the service without starting the installer, so no
        // activity start is queued.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void keptRunningDownloadIsWatchedOn() {
        String path = keptDownload(DownloadManager.STATUS_RUNNING);
        UnityPlayerActivity activity = download();
        // A kept id whose download is still RUNNING is followed instead of being enqueued again,
        // so there is one request and it completes as id 0.
        assertEquals(1, dm.getRequestCount());

        complete(0, DownloadManager.STATUS_SUCCESSFUL);

        assertInstallerStartedOn(path);
        assertEquals(-100, activity.getDownloadProgress());
    }

    @Test
    public void keptPausedDownloadIsKeptAndReported() {
        keptDownload(DownloadManager.STATUS_PAUSED);

        UnityPlayerActivity activity = download();

        // The paused request is expected to stay in place, with its state reported straight away
        // and nothing new enqueued.
        assertEquals(1, dm.getRequestCount());
        assertNotNull(dm.getRequest(0));
        assertEquals((int) (DownloadService.DOWNLOAD_PAUSED * 100), activity.getDownloadProgress());
    }

    @Test
    public void keptNewerApkIsInstalledAtOnce() {
        String path = keptDownload(DownloadManager.STATUS_SUCCESSFUL);
        // Version 2 is the value compareTakesOnlyThisAppsNewerApk shows being accepted, so the
        // kept file is installed with no new request.
        archive(path, "com.dranerix.mojiewang", 2);

        UnityPlayerActivity activity = download();

        assertInstallerStartedOn(path);
        assertEquals(1, dm.getRequestCount());
        assertNotNull(dm.getRequest(0));
        assertEquals((int) (DownloadService.DOWNLOAD_SUCCESS * 100), activity.getDownloadProgress());
        assertTrue(serviceDestroyed());
    }

    @Test
    public void keptOtherFileIsRemovedAndDownloadedAnew() {
        // Version 1 is refused by compare, so request 0 is expected to be removed and request 1
        // enqueued in its place.
        archive(keptDownload(DownloadManager.STATUS_SUCCESSFUL), "com.dranerix.mojiewang", 1);

        download();

        assertNull(dm.getRequest(0));
        assertNotNull(dm.getRequest(1));
    }

    @Test
    public void keptFailedDownloadIsRemovedAndDownloadedAnew() {
        // A kept FAILED download goes the same way as a refused file: it is removed and enqueued
        // anew as id 1.
        keptDownload(DownloadManager.STATUS_FAILED);

        download();

        assertNull(dm.getRequest(0));
        assertNotNull(dm.getRequest(1));
    }

    @Test
    public void compareTakesOnlyThisAppsNewerApk() {
        archive("/other.apk", "com.example.other", 9);
        archive("/same.apk", "com.dranerix.mojiewang", 1);
        archive("/newer.apk", "com.dranerix.mojiewang", 2);

        assertFalse(UpdaterUtil.compare(app, "/other.apk"));
        assertFalse(UpdaterUtil.compare(app, "/same.apk"));
        assertTrue(UpdaterUtil.compare(app, "/newer.apk"));
        // No archive data is set for this path, so getPackageArchiveInfo returns null and compare
        // returns false.
        assertFalse(UpdaterUtil.compare(app, "/missing.apk"));
    }

    @Test
    public void isWifiFollowsTheActiveNetwork() {
        UnityPlayerActivity activity = start();
        assertTrue(activity.isWifi());
        network(ConnectivityManager.TYPE_MOBILE);
        assertFalse(activity.isWifi());
        // With no active network at all, isWifi is expected to read false rather than throw.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(activity.isWifi());
    }

    @Test
    public void testJavaCrashRaisesTheReportersCrash() {
        UnityPlayerActivity activity = start();

        // The call itself is expected to throw a RuntimeException, which assertThrows catches.
        assertThrows(RuntimeException.class, activity::testJavaCrash);
    }
}
