/*
 * Hosts the Unity player and forwards lifecycle, activity-result and permission callbacks to
 * TGSDK. It also starts and tracks an APK download through DownloadService. downloadApk binds to
 * the service, and the service's progress listener writes into the progress field, which callers
 * poll through getDownloadProgress. The static isDownloading flag blocks overlapping downloads,
 * and isBindService records whether the connection is still live. Every path that ends a download
 * clears both flags and unbinds. The value read by getDownloadProgress is 0..100 while running and
 * negative for outcomes: -1 cancelled, -100 download setting off or success, -200 fail, -300
 * paused.
 */
package com.dranerix.mojiewang;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.view.Window;

import com.dranerix.mojiewang.service.DownloadService;
import com.dranerix.mojiewang.util.AppUtil;
import com.dranerix.mojiewang.util.LogUtil;
import com.dranerix.mojiewang.util.SpUtil;
import com.dranerix.mojiewang.util.UpdaterUtil;
import com.soulgame.sgsdk.tgsdklib.TGSDK;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private String apkUrl;
    /**
     * Static, so it outlives this activity instance and guards against a second download being
     * started while one is already running.
     */
    private static boolean isDownloading;
    /**
     * Negative values are outcome codes, not percentages; see the overview and the listener below
     * for how each one is produced.
     */
    private int progress = 0;
    private boolean isBindService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // SpUtil must be initialised before removeOldApk, which reads the saved path from it.
        SpUtil.init(this);

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        removeOldApk();
    }

    @Override
    protected void onStart() {
        TGSDK.onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        TGSDK.onStop(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        TGSDK.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        TGSDK.onResume(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        TGSDK.onDestroy(this);
        // Only unbind when bindService succeeded; unbinding a connection that was never bound
        // throws. isDownloading is cleared here too because, being static, it would otherwise
        // block downloads in the next instance.
        if (isBindService) {
            unbindService(conn);
            isBindService = false;
            isDownloading = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        TGSDK.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void downloadApk(String apkUrl, String apkSize) {
        // Repeat calls while a download is in progress are ignored, so only the first URL takes
        // effect.
        if (isDownloading) {
            return;
        }
        isDownloading = true;
        if (!UpdaterUtil.checkDownloadState(getApplicationContext())) {
            UpdaterUtil.showDownloadSetting(getApplicationContext());
            // Reported as -100 when the download setting is off. DOWNLOAD_SUCCESS (-1.0f × 100)
            // gives the same number.
            progress = -100;
            isDownloading = false;
            return;
        }
        progress = 0;
        this.apkUrl = apkUrl;
        LogUtil.log("download apk:" + apkSize);
        // Off Wi-Fi the user must confirm with the package size first. The download itself only
        // starts once the service is bound, because DownloadService.onBind enqueues it.
        if (!isWifi()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("安装包大小" + apkSize + "，确定继续下载吗？");
            builder.setTitle("提示");
            builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    Intent intent = new Intent(UnityPlayerActivity.this, DownloadService.class);
                    intent.putExtra(DownloadService.BUNDLE_KEY_DOWNLOAD_URL, UnityPlayerActivity.this.apkUrl);
                    isBindService = bindService(intent, conn, BIND_AUTO_CREATE);
                    LogUtil.log("download apk without wifi. ");
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    progress = -1;
                    isDownloading = false;
                    LogUtil.log("cancel download apk");
                }
            });
            // The dialog cannot be dismissed, so one of the two buttons always runs and either
            // binds or resets isDownloading.
            builder.setCancelable(false);
            builder.create().show();
        } else {
            Intent intent = new Intent(UnityPlayerActivity.this, DownloadService.class);
            intent.putExtra(DownloadService.BUNDLE_KEY_DOWNLOAD_URL, apkUrl);
            isBindService = bindService(intent, conn, BIND_AUTO_CREATE);
            LogUtil.log("download apk by wifi. ");
        }
    }

    public void testJavaCrash() {
        LogUtil.log("testJavaCrash");
        CrashReport.testJavaCrash();
    }

    public int getDownloadProgress() {
        return progress;
    }

    public boolean isWifi() {
        return AppUtil.isWifi(getApplicationContext());
    }

    /**
     * Once bound, this registers for progress updates. Each terminal value (success, fail, paused)
     * unbinds and clears both flags so a later downloadApk call can start again.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DownloadService downloadService = ((DownloadService.DownloadBinder) iBinder).getService();
            downloadService.setOnProgressListener(new DownloadService.OnProgressListener() {
                @Override
                public void onProgress(float progress) {
                    // Updates that arrive after the connection was dropped are ignored and do not
                    // overwrite progress.
                    if (!isBindService) {
                        return;
                    }
                    // Fractions become percentages, e.g. 0.5 → 50. The negative codes become -100,
                    // -200 and -300 here before being matched below.
                    UnityPlayerActivity.this.progress = (int) (progress * 100);
                    if (progress == DownloadService.DOWNLOAD_SUCCESS) {
                        LogUtil.log("download_success");
                        unbindService(conn);
                        isBindService = false;
                        isDownloading = false;
                    } else if (progress == DownloadService.DOWNLOAD_FAIL) {
                        LogUtil.log("download_fail");
                        unbindService(conn);
                        isBindService = false;
                        isDownloading = false;
                    } else if (progress == DownloadService.DOWNLOAD_PAUSED) {
                        LogUtil.log("download paused.");
                        unbindService(conn);
                        isBindService = false;
                        isDownloading = false;
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    private void removeOldApk() {
        // The path is saved by DownloadService when a download completes. An unset key gives an
        // empty path, which fails the exists check.
        File oldApk = new File(SpUtil.getString("download.path", ""));
        LogUtil.log("老apk的存储路径 =" + SpUtil.getString("download.path", ""));
        if (oldApk.exists() && oldApk.isFile()) {
            oldApk.delete();
            LogUtil.log("存储器内存在老apk，进行删除操作");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TGSDK.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        // Forward the result to the TyrantDB tracker when it is bundled
        try {
            // The tracker is looked up by reflection so this compiles and runs whether or not that
            // class is present. Each reflection exception is swallowed, so an absent class or
            // method is simply skipped.
            Class<?> clazz = Class.forName("com.xindong.tyrantdb.TyrantdbGameTracker");
            Method method = clazz.getMethod("onRequestPermissionsResult",
                    int.class, String[].class, int[].class);
            method.invoke(null, requestCode, permissions, grantResults);
        } catch (ClassNotFoundException cnfe) {
        } catch (NoSuchMethodException nsme) {
        } catch (IllegalAccessException iae) {
        } catch (IllegalArgumentException iare) {
        } catch (InvocationTargetException ite) {
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
