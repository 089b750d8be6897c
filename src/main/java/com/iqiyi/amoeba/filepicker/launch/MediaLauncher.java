/*
 * Opens the player or the image viewer for a tapped item. Each method first stores the list on the
 * DownloadManager singleton. It then starts PlayerActivity or ImagePagerActivity with the item's
 * position in extras. On Android O and later, when PlayerActivity reports picture-in-picture, it
 * instead sends a local broadcast so the running player switches video. The fragment path also
 * sets FileBrowserFragment.openedFile and, for BaseFileListFragment callers, adds page name and
 * alias extras plus a click report.
 */
package com.iqiyi.amoeba.filepicker.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.list.BaseFileListFragment;
import com.iqiyi.amoeba.filepicker.list.FileBrowserFragment;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;
import com.iqiyi.amoeba.player.PlayerActivity;

import java.util.List;

public class MediaLauncher {

    /**
     * The list goes to search results in video mode and to pending tasks otherwise. It is stored
     * even when clickedItem is null, in which case nothing is opened or reported.
     */
    public static void startPlayerActivity(Activity activity, List<DownloadTask> tasks, DownloadTask clickedItem, int position ,boolean videomode, int videoCardType) {
        if (videomode) {
            DownloadManager.getInstance().setSearchResults(tasks);
        } else {
            DownloadManager.getInstance().setPendingTasks(tasks);
        }
        if (clickedItem == null) return;
        boolean isInPipMode = false;
        // PlayerActivity.isInPipMode is consulted only from Android O; earlier versions always
        // take the startActivityForResult branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isInPipMode = PlayerActivity.isInPipMode();
        }
        if (isInPipMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // In picture-in-picture, a local broadcast carries the same position and mode
                // extras to the player already on screen instead of stacking a new activity.
                Intent intent = new Intent("broad_cast_switch_video");

                intent.putExtra("pos", position);

                intent.putExtra("videomode", videomode);

                intent.putExtra("intentFromNotice", false);
                intent.putExtra("videoCardType", videoCardType);
                LocalBroadcastManager
                        .getInstance(activity.getApplicationContext())
                        .sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent(activity, PlayerActivity.class);

            intent.putExtra("pos", position);

            intent.putExtra("videomode", videomode);

            intent.putExtra("intentFromNotice", false);
            intent.putExtra("videoCardType", videoCardType);

            activity.startActivityForResult(intent, 530);
        }
        // Reached from both branches, after the player was opened or signalled, with fixed
        // tracking keys.
        QosReporter.getInstance().postItemClick(
                TrackingKeys.sy,
                "",
                TrackingKeys.sy,
                TrackingKeys.ylwjian
        );
    }


    /**
     * Same as startPlayerFromFragment with forResult false, so the player is started with
     * startActivity.
     */
    public static void startPlayer(Fragment fragment, List<DownloadTask> tasks, DownloadTask clickedItem, int position ,boolean videomode) {
        startPlayerFromFragment(fragment, tasks, clickedItem, position, videomode, false);
    }

    public static void startPlayerFromFragment(Fragment fragment, List<DownloadTask> tasks, DownloadTask clickedItem, int position ,boolean videomode, boolean forResult) {
        // Set before the null check, so it becomes true even when no item was clicked.
        FileBrowserFragment.openedFile = true;
        if (videomode) {
            DownloadManager.getInstance().setSearchResults(tasks);
        } else {
            DownloadManager.getInstance().setPendingTasks(tasks);
        }
        if (clickedItem == null) return;
        boolean isInPipMode = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isInPipMode = PlayerActivity.isInPipMode();
        }
        if (isInPipMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent("broad_cast_switch_video");

                intent.putExtra("pos", position);

                intent.putExtra("videomode", videomode);

                intent.putExtra("intentFromNotice", false);
                // Only BaseFileListFragment callers add the s2/s3 page extras and the click
                // report; other fragments open the player without them.
                if (fragment instanceof BaseFileListFragment) {
                    BaseFileListFragment baseFileListFragment = (BaseFileListFragment) fragment;
                    String pageName = baseFileListFragment.getPageName(fragment.getActivity());
                    String pageAlias =
                            baseFileListFragment.getPageAlias();
                    intent.putExtra("s2", pageName);
                    intent.putExtra("s3", pageAlias);
                    QosReporter.getInstance()
                            .postItemClick(
                                    pageName,
                                    "",
                                    pageAlias,
                                    TrackingKeys.ylwjian
                            );
                }
                LocalBroadcastManager
                        .getInstance(fragment.getActivity().getApplicationContext())
                        .sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent(fragment.getActivity(), PlayerActivity.class);

            intent.putExtra("pos", position);

            intent.putExtra("videomode", videomode);

            intent.putExtra("intentFromNotice", false);
            if (fragment instanceof BaseFileListFragment) {
                BaseFileListFragment baseFileListFragment = (BaseFileListFragment) fragment;
                String pageName = baseFileListFragment.getPageName(fragment.getActivity());
                String pageAlias =
                        baseFileListFragment.getPageAlias();
                intent.putExtra("s2", pageName);
                intent.putExtra("s3", pageAlias);
                QosReporter.getInstance()
                        .postItemClick(
                                pageName,
                                "",
                                pageAlias,
                                TrackingKeys.ylwjian
                        );
            }

            // forResult picks startActivityForResult on the host activity with request code 530,
            // the same code startPlayerActivity uses.
            if (forResult) {
                fragment.getActivity().startActivityForResult(intent, 530);
            } else {
                fragment.getActivity().startActivity(intent);
            }
        }
    }

    public static void openImageViewer(Activity activity, List<DownloadTask> tasks, DownloadTask clickedItem, boolean enable, boolean isCheckBoxEnabled) {
        // Nothing happens when any of the three arguments is null, and the visible list is then
        // left unchanged.
        if (clickedItem == null || activity == null || tasks == null) return;
        DownloadManager.getInstance().visibleTasks = tasks;
        Intent intent = new Intent(activity, ImagePagerActivity.class);
        // The position is clickedItem's index in the list just stored, found with indexOf, so it
        // is -1 if the item is not in that list.
        intent.putExtra(
                "pos",
                DownloadManager.getInstance().visibleTasks.indexOf(clickedItem)
        );
        intent.putExtra(
                "photomode",
                true
        );
        intent.putExtra(
                "from",
                101
        );

        intent.putExtra(
                "path",
                clickedItem.getPath()
        );

        intent.putExtra("checkboxVisuable", enable);
        intent.putExtra("isCheckBoxEnabled", isCheckBoxEnabled);

        activity.startActivityForResult(
                intent,
                0
        );
    }

    /**
     * Uses visibleTasks like openImageViewer rather than the search or pending lists. It derives
     * videomode from the clicked file's name instead of taking it as a parameter.
     */
    public static void openVideo(Activity activity, List<DownloadTask> downloadTasks, DownloadTask clickedItem) {
        if (clickedItem == null || activity == null || downloadTasks == null) return;

        DownloadManager.getInstance().visibleTasks =
                downloadTasks;
        boolean isInPipMode = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isInPipMode = PlayerActivity.isInPipMode();
        }
        if (isInPipMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent("broad_cast_switch_video");
                intent.putExtra(
                        "pos",
                        DownloadManager
                                .getInstance()
                                .visibleTasks
                                .indexOf(clickedItem)
                );
                // file type 4 is audio
                intent.putExtra(
                        "videomode",
                        MediaFileUtils.getFileType(clickedItem.getName())
                                == 4
                );
                intent.putExtra(
                        "from",
                        101
                );

                // The broadcast passes the path under file_path, while the activity intent below
                // uses path.
                intent.putExtra(
                        "file_path",
                        clickedItem.getPath()
                );
                intent.putExtra(
                        "intentFromNotice",
                        false
                );
                LocalBroadcastManager
                        .getInstance(activity)
                        .sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent(activity, PlayerActivity.class);

            intent.putExtra(
                    "pos",
                    DownloadManager
                            .getInstance()
                            .visibleTasks
                            .indexOf(clickedItem)
            );
            intent.putExtra(
                    "videomode",
                    MediaFileUtils.getFileType(clickedItem.getName())
                            == 4
            );
            intent.putExtra(
                    "from",
                    101
            );

            intent.putExtra(
                    "path",
                    clickedItem.getPath()
            );

            intent.putExtra(
                    "intentFromNotice",
                    false
            );

            // Started with request code 530, like the other player launches.
            activity.startActivityForResult(intent,
                    530);
        }
    }
}
