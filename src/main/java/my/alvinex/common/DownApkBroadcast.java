/*
 * Handles two DownloadManager broadcasts with one receiver. On completion it checks the download's
 * status row by id, and only a successful status reaches the shared UpdateApkManager engine; other
 * ids are logged and dropped. A notification click opens the system downloads list.
 */
package my.alvinex.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import my.alvinex.common.update.manager.UpdateApkManager;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.WZDebug;

/**
 * Registered by UpdateApkManager while it downloads a new APK through DownloadManager. A finished
 * download goes on to UpdateApkManager.installApk (which checks the file before installing); a
 * click on the download notification opens the list of downloads.
 */
public class DownApkBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // A missing extra gives -1, which then goes through the same status query as any other
            // id.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (!isSuccessful(context, id)) {
                WZDebug.LogError("DownApkBroadcast: download " + id + " did not succeed");
                return;
            }
            HotEngine.getInstance(UpdateApkManager.class).installApk();
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            Intent downloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // Needed because the receiver's context is not an activity.
            downloads.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(downloads);
        }
    }

    private boolean isSuccessful(Context context, long id) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        try {
            // Short-circuits, so a null cursor or an empty result gives false before any column is
            // read. The finally block closes the cursor on every path.
            return cursor != null && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
