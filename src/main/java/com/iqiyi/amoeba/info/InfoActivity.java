/*
 * Hosts the info page fragment and handles its buttons: checking for upgrades, opening privacy
 * settings, turning log mode off, and packing log files into a zip to share. sendLog hands the zip
 * work to a background HandlerThread. zipLogs writes the archive to AlogLogger.logFile and then
 * posts zipDoneMessage to the main-thread LogSendHandler, which shares that same file. The upgrade
 * red dot state is held in showRedDot: it is seeded from the launching intent in onCreate, changed
 * by the UpgradeFragment callbacks and reapplied to the fragment view in onPostResume. onDestroy
 * stops the zip thread and drops the handler.
 */
package com.iqiyi.amoeba.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.base.SingleFragmentActivity;
import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.privacysetting.PrivacyActivity;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.velreren.android.pingback.context.ContextHolder;

public class InfoActivity extends SingleFragmentActivity implements UpgradeFragment.UpgradeListener {
    /**
     * Directory on external storage whose csv logs are zipped; it is the same /logger/ path that
     * InfoFragment shows in its enable toast.
     */
    private static String logDir = Environment.getExternalStorageDirectory().getPath() + "/logger/";
    private HandlerThread zipThread;
    private Handler zipHandler;
    private Handler handler;
    /**
     * Message code the zip thread sends; LogSendHandler matches on this same static value, so
     * changing it changes both ends together.
     */
    private static int zipDoneMessage = 3;
    private InfoFragment infoFragment;
    private boolean showRedDot = false;

    @Override
    protected Fragment createFragment() {
        // Kept in a field so onPostResume can reach the fragment's views.
        infoFragment = InfoFragment.newInstance();
        return infoFragment;
    }

    @Override
    protected String getPageTitle2() {
        return getString(R.string.info);
    }

    /**
     * Reports the click, then shows UpgradeFragment as a dialog with this activity as its
     * listener, so onUpgradeFound or onUpgradeNotFound comes back here.
     */
    public void checkUpgrade(View view) {
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_INFO, "", TrackingKeys.PAGE_INFO, TrackingKeys.CLICK_CHECK_UPGRADE);
        UpgradeFragment up = new UpgradeFragment();
        up.setListener(this);
        up.show(getSupportFragmentManager(), "tag_upgrade_dialog");
    }

    /**
     * The first tap starts a HandlerThread held in zipThread; later taps reuse it. onDestroy
     * quits it.
     */
    public void sendLog(View view) {
        final File zipfile = new File(AlogLogger.logFile);
        if (zipThread == null) {
            zipThread = new HandlerThread("zipCompress");
            zipThread.start();
            zipHandler = new Handler(zipThread.getLooper());
        }
        // Work is posted rather than run directly, so repeated taps queue their zips one after
        // another on the single thread instead of running at the same time.
        zipHandler.post(() -> zipLogs(zipfile));
    }

    /**
     * Runs on the zip thread. Any old archive is deleted first so the output starts fresh, then
     * the logger directory is written under a top-level "Log" folder entry. On success it sends
     * zipDoneMessage; any exception is only printed and no share follows.
     */
    private void zipLogs(File zipfile) {
        if (zipfile.exists()) {
            zipfile.delete();
        }
        ZipOutputStream zipOut = null;
        try {
            zipOut = new ZipOutputStream(new CheckedOutputStream(new FileOutputStream(zipfile), new CRC32()));
            File file = new File(logDir);
            addToZip(zipOut, "Log", file);
            zipOut.flush();
            zipOut.close();
            // Sent only after close has succeeded, so the file being shared is a finished archive.
            handler.sendMessage(handler.obtainMessage(zipDoneMessage));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Covers the error path; on the success path the stream is already closed, and a
            // second close on a ZipOutputStream has no effect.
            if (zipOut != null) {
                try {
                    zipOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For a plain file, this writes one entry named zipEntry and copies the bytes in 1 KB chunks.
     * For a directory, it adds a folder entry ending in "/" and recurses into matching children.
     * For example, logDir holding logs_1.csv and other.txt yields the entries "Log/" and
     * "Log/logs_1.csv" only.
     */
    private void addToZip(ZipOutputStream out, String zipEntry, File file) throws IOException {
        if (!file.isDirectory()) {
            out.putNextEntry(new ZipEntry(zipEntry));
            FileInputStream in = new FileInputStream(file);
            byte[] b = new byte[1024];
            int len = 0;
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }
            out.flush();
            in.close();
        } else {
            File[] fs = file.listFiles();
            String subZipEntry = zipEntry + "/";
            out.putNextEntry(new ZipEntry(subZipEntry));
            // Only the logger's csv files are packed
            for (File f : fs) {
                if (f.getName().startsWith("logs_") && f.getName().endsWith(".csv")) {
                    String subEntry = subZipEntry + f.getName();
                    addToZip(out, subEntry, f);
                }
            }
        }
    }

    /**
     * Log mode is turned off by deleting the alogger.ini file that InfoFragment creates to turn it
     * on. The two log buttons are hidden and the logs cleared only when the delete succeeds. If
     * the file is already gone, nothing happens, not even a toast.
     */
    public void closeLogMode(View view) {
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/alogger.ini";
        File file = new File(filePath);
        if (file.exists()) {
            if (file.delete()) {
                findViewById(R.id.close_log_mode).setVisibility(View.GONE);
                findViewById(R.id.send_log_package).setVisibility(View.GONE);
                AlogLogger.clearLogs();
                ToastUtil.showAppToast(ContextHolder.getContext(), getString(R.string.logmode_disable));
            } else {
                ToastUtil.showAppToast(ContextHolder.getContext(), getString(R.string.logmode_close_failed));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built on the main thread with no explicit Looper, so it binds to the main looper and the
        // share runs on the UI thread.
        handler = new LogSendHandler(this);
        showRedDot = getIntent().getBooleanExtra("show_red_dot", false);
    }

    @Override
    protected void onDestroy() {
        if (zipThread != null) {
            // quitSafely lets zips that are already queued finish before the looper stops, and
            // join waits for that, so onDestroy can block until the current archive is written.
            zipThread.quitSafely();
            try {
                zipThread.join();
                zipThread = null;
                zipHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (handler != null) {
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The fragment's view may not exist yet when the activity resumes, so each lookup is
        // guarded.
        if (infoFragment != null && infoFragment.getView() != null) {
            View upgradeDot = infoFragment.getView().findViewById(R.id.id_upgrade_dot);
            if (upgradeDot != null) {
                upgradeDot.setVisibility(showRedDot ? View.VISIBLE : View.GONE);
            }
            // The privacy entry is hidden for these app keys
            if (StringUtil.isEqual(AppInfo.getSignature(), "201d8d33161fc5b3a92b253ac52392bd") || StringUtil.isEqual(AppInfo.getSignature(), "20809ac1f65088491bab031a6aa163a3")) {
                View privacy = infoFragment.getView().findViewById(R.id.id_privacy);
                if (privacy != null) {
                    privacy.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onUpgradeFound() {
        // Stored so that onPostResume reapplies it after the view is rebuilt. runOnUiThread runs
        // the view change at once if this is already the UI thread, and posts it otherwise.
        showRedDot = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View upgradeDot = findViewById(R.id.id_upgrade_dot);
                if (upgradeDot != null) {
                    upgradeDot.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onUpgradeNotFound() {
        // Mirror of onUpgradeFound: clears the stored flag so a later resume keeps the dot hidden.
        showRedDot = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View upgradeDot = findViewById(R.id.id_upgrade_dot);
                if (upgradeDot != null) {
                    upgradeDot.setVisibility(View.GONE);
                }
            }
        });
    }

    public void openPrivacy(View view) {
        QosReporter.getInstance().postItemClick(TrackingKeys.PAGE_INFO, "", TrackingKeys.PAGE_INFO, TrackingKeys.CLICK_PRIVACY);
        Intent intent = new Intent(this, PrivacyActivity.class);
        startActivity(intent);
    }

    /**
     * Static nested class, so it holds no hidden reference to the outer activity; its only link is
     * the context passed in.
     */
    static class LogSendHandler extends Handler {
        private Context context;

        public LogSendHandler(Context c) {
            this.context = c;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == zipDoneMessage) {
                // Shares the same path that zipLogs just wrote.
                FileActions.shareFile(this.context, AlogLogger.logFile);
            }
        }
    }

}
