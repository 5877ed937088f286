/*
 * Downloads an APK with the system DownloadManager for a client that binds with a URL, and reports
 * progress through a listener. onBind starts downloadApk, which reuses a previously saved download
 * id when possible. A completed matching file is installed directly, while any other finished or
 * unknown entry is removed and the download re-enqueued. When the downloads provider changes, the
 * content observer starts a single-thread scheduler that queries bytes and status every two
 * seconds. It posts them to downLoadHandler, which passes the fraction to the listener. The
 * completion broadcast installs the file, saves its path and stops polling. Outcome codes are
 * negative floats so they never collide with fractions in 0..1.
 */
package com.dranerix.mojiewang.service;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dranerix.mojiewang.util.AppUtil;
import com.dranerix.mojiewang.util.LogUtil;
import com.dranerix.mojiewang.util.SpUtil;
import com.dranerix.mojiewang.util.UpdaterUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {
    public static final String BUNDLE_KEY_DOWNLOAD_URL = "download_url";
    /**
     * -1, -2 and -3 sit outside the 0..1 progress range, so a single onProgress(float) carries
     * both progress and outcome.
     */
    public static final float DOWNLOAD_SUCCESS = -1.0f;
    public static final float DOWNLOAD_FAIL = -2.0f;
    public static final float DOWNLOAD_PAUSED = -3.0f;
    public static final int HANDLE_DOWNLOAD = 1;

    private long downloadId;
    private String downloadUrl;
    private DownloadManager downloadManager;
    private DownloadChangeObserver downloadObserver;
    private OnProgressListener onProgressListener;
    private DownloadBinder binder;
    private ScheduledExecutorService scheduledExecutorService;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new DownloadBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        downloadUrl = intent.getStringExtra(BUNDLE_KEY_DOWNLOAD_URL);
        LogUtil.log("apk url:" + downloadUrl);
        downloadApk(downloadUrl);
        return binder;
    }

    private void downloadApk(String downloadUrl) {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadObserver = new DownloadChangeObserver();
        registerContentObserver();
        registerBroadcast();
        // The id stored by startDownload on an earlier run; -1 means none is stored.
        downloadId = UpdaterUtil.getLocalDownloadId();
        // Running, paused or pending entries are left alone and keep their id, so progress
        // continues from the existing download.
        if (downloadId != -1) {
            int status = getDownloadStatus(downloadId);
            switch (status) {
                case DownloadManager.STATUS_RUNNING:
                    LogUtil.log("downloadId=" + downloadId + " ,"
                        + "status = STATUS_RUNNING");
                    break;
                case DownloadManager.STATUS_PAUSED:
                    LogUtil.log("downloadId=" + downloadId + " ,"
                        + "status = STATUS_PAUSED");
                    break;
                case DownloadManager.STATUS_PENDING:
                    LogUtil.log("downloadId=" + downloadId + " ,"
                        + "status = STATUS_PENDING");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Uri uri = getDownloadUri(downloadId);
                    if (uri != null) {
                        // The existing file is installed only if UpdaterUtil.compare accepts it.
                        // The method then returns without enqueueing, and the client learns of
                        // success through setOnProgressListener. Otherwise the stale entry is
                        // removed and downloaded again.
                        if (UpdaterUtil.compare(this, uri.getPath())) {
                            AppUtil.installApk(this, uri);
                            return;
                        }
                        downloadManager.remove(downloadId);
                    }
                    startDownload(downloadUrl);
                    break;
                case DownloadManager.STATUS_FAILED:
                    LogUtil.log("download failed " + downloadId);
                    downloadManager.remove(downloadId);
                    startDownload(downloadUrl);
                    break;
                // This includes -1 from getDownloadStatus when the id no longer exists in
                // DownloadManager.
                default:
                    LogUtil.log("downloadId=" + downloadId + " ,status = "
                            + status);
                    downloadManager.remove(downloadId);
                    startDownload(downloadUrl);
                    break;
            }
        } else {
            startDownload(downloadUrl);
        }
    }

    private long startDownload(String downloadUrl) {
        // The file name is the text after the last slash, e.g. "a/b/game.apk" → "game.apk". With
        // no slash, lastIndexOf gives -1, so the whole URL is used.
        String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length());
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        //设置在什么网络情况下进行下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverRoaming(false);
        // Saves to the app's own external Downloads directory.
        request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, fileName);
        long enqueueId = downloadManager.enqueue(request);
        // Persisted so a later bind can find this download again in downloadApk.
        UpdaterUtil.saveDownloadId(enqueueId);
        downloadId = enqueueId;
        LogUtil.log("startDownload:" + enqueueId);
        return enqueueId;
    }

    private DownLoadBroadcast downLoadBroadcast;

    private void registerBroadcast() {
        LogUtil.log("registerBroadcast");
        IntentFilter filter = new IntentFilter();
        // Both actions are registered, but DownLoadBroadcast only has a case for download
        // complete.
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        downLoadBroadcast = new DownLoadBroadcast();
        registerReceiver(downLoadBroadcast, filter);
    }

    private void unregisterBroadcast() {
        if (downLoadBroadcast != null) {
            unregisterReceiver(downLoadBroadcast);
            downLoadBroadcast = null;
        }
    }

    private class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver() {
            // onChange is delivered through downLoadHandler. That field is already set, because
            // field initializers run when the service is built, before downloadApk creates this
            // observer.
            super(downLoadHandler);
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }

        @Override
        public void onChange(boolean selfChange) {
            // Polling starts immediately and repeats every two seconds on the single scheduler
            // thread until close shuts it down.
            scheduledExecutorService.scheduleAtFixedRate(progressRunnable, 0, 2, TimeUnit.SECONDS);
        }
    }

    private void registerContentObserver() {
        if (downloadObserver != null) {
            getContentResolver().registerContentObserver(
                    Uri.parse("content://downloads/my_downloads"),
                    false, downloadObserver);
        }
    }

    private void unregisterContentObserver() {
        if (downloadObserver != null) {
            getContentResolver().unregisterContentObserver(downloadObserver);
        }
    }

    /**
     * The handler is created with the service, so progress reaches the listener on that thread
     * rather than the polling thread. The message carries arg1 = bytes so far, arg2 = total bytes
     * and obj = status as an Integer.
     */
    public Handler downLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (onProgressListener != null && HANDLE_DOWNLOAD == msg.what) {
                // Skips the default -1 values and a total that is not yet positive, which also
                // avoids dividing by zero, e.g. 512/1024 → 0.5.
                if (msg.arg1 >= 0 && msg.arg2 > 0) {
                    onProgressListener.onProgress((float) msg.arg1 / msg.arg2);
                }
                int status = (Integer) msg.obj;
                if (status == DownloadManager.STATUS_PAUSED) {
                    LogUtil.log("download status: DownloadManager.STATUS_PAUSED");
                    onProgressListener.onProgress(DOWNLOAD_PAUSED);
                }
            }
        }
    };

    private void close() {
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdown();
        }
        if (downLoadHandler != null) {
            // A null token removes every pending progress message, so none is delivered after
            // shutdown.
            downLoadHandler.removeCallbacksAndMessages(null);
        }
    }

    private void updateProgress() {
        int[] bytesAndStatus = getBytesAndStatus(downloadId);
        // The status int is boxed into msg.obj, and the handler unboxes it.
        downLoadHandler.sendMessage(downLoadHandler.obtainMessage(HANDLE_DOWNLOAD, bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]));
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public Uri getDownloadUri(long downloadId) {
        Uri uri = null;
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = null;
        try {
            query.setFilterById(downloadId);
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                String filePath = null;
                String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (fileUri != null) {
                        filePath = Uri.parse(fileUri).getPath();
                    }
                } else {
                    filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                }
                uri = Uri.parse("file://" + filePath);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return uri;
    }

    public int getDownloadStatus(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                return c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // -1 is returned when no row matches the id, which callers treat as an unknown state.
        return -1;
    }

    private int[] getBytesAndStatus(long downloadId) {
        // The defaults {-1, -1, 0} are kept when the query finds no row. The handler then skips
        // the fraction and sees status 0.
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c
                        .getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c
                        .getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }

    public void setTargetActivity(Activity targetActivity) {
    }

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * On registration the current state is reported at once. This way a client that binds after
     * the download already paused or succeeded still gets DOWNLOAD_PAUSED or DOWNLOAD_SUCCESS.
     * downloadId is already set because onBind runs before the client's onServiceConnected.
     */
    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
        if (this.onProgressListener != null) {
            int status = getDownloadStatus(downloadId);
            if (status == DownloadManager.STATUS_PAUSED) {
                LogUtil.log("paused notify");
                onProgressListener.onProgress(DOWNLOAD_PAUSED);
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                onProgressListener.onProgress(DOWNLOAD_SUCCESS);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcast();
        unregisterContentObserver();
        // Stops polling and drops queued progress messages after both registrations are removed.
        close();
        LogUtil.log("下载任务服务销毁");
    }

    public interface OnProgressListener {
        void onProgress(float progress);
    }

    private class DownLoadBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.log("DownLoadBroadcast.onReceive " + intent.getAction());
            long completeId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            switch (intent.getAction()) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    LogUtil.log("downloadcomplete:" + downloadId + "," + completeId);
                    // Completions for other downloads are ignored by matching against the current
                    // id.
                    if (downloadId == completeId && completeId != -1 && downloadManager != null) {
                        int status = getDownloadStatus(downloadId);
                        LogUtil.log("downloadcomplete status:" + status);
                        // Any status other than FAILED is treated as success.
                        if (status == DownloadManager.STATUS_FAILED) {
                            if (onProgressListener != null) {
                                onProgressListener.onProgress(DOWNLOAD_FAIL);
                            }
                        } else {
                            Uri uri = getDownloadUri(completeId);
                            if (uri != null) {
                                LogUtil.log("DownLoadBroadcast complete.apk path:" + uri.getPath());
                                // Saved so UnityPlayerActivity.removeOldApk can delete this file
                                // on a later launch.
                                SpUtil.put("download.path", uri.getPath());
                                AppUtil.installApk(context, uri);
                            }
                            if (onProgressListener != null) {
                                onProgressListener.onProgress(DOWNLOAD_SUCCESS);
                            }
                        }
                        // Polling stops once the download has finished, whichever way it ended.
                        close();
                    }
                    break;
            }
        }
    }
}
