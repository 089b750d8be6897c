/*
 * Static helpers behind a file list's item actions: the context menu, delete confirmations,
 * renaming, merging an m3u8 playlist into one .mp4, encryption by hidden rename, sharing and apk
 * export. Dialog-based actions take a DownloadTask plus its list position and report back through
 * an OperateFileListener or a delete listener once the user confirms. After a successful rename,
 * encryption or decryption the same steps follow: the record under the old path is deleted from
 * FileDbManager, the task's path, name and order are rewritten, and the task is saved again. For
 * media types 4 and 5, note records keyed by the old path are then moved on a TaskExecutor thread.
 * When a change on disk fails outside primary external storage, the message depends on whether the
 * first storage root is present and writable.
 */
package com.iqiyi.amoeba.filepicker.fileops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.FileProvider;

import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.data.PlayRecord;
import com.iqiyi.amoeba.common.data.VideoInfo;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.database.greendao.db.QsvDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.m3u8.util.M3u8Utils;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.DeleteFileListener;
import com.iqiyi.amoeba.common.util.EncryptDialog;
import com.iqiyi.amoeba.common.util.EncryptUtil;
import com.iqiyi.amoeba.common.util.FileConstants;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.MultiDeleteFileListener;
import com.iqiyi.amoeba.common.util.OperateFileListener;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.FileMenuPopup;
import com.iqiyi.amoeba.common.widget.MergeDialogFragment;
import com.iqiyi.amoeba.common.widget.QsvRenameDialogFragment;
import com.iqiyi.amoeba.common.widget.RenameDialogFragment;
import com.iqiyi.amoeba.common.widget.WarnDialogFragment;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.detail.FileDetailActivity;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.amoeba.player.info.MediaInfoUtils;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件操作
 */

public class FileActions {
    /**
     * 设置文件菜单
     */
    public static void showItemMenu(Context context, View view, int[] pos, DownloadTask download, int position, Drawable anchor, ItemActionListener listener, int alignFlags, boolean isShare) {
        // A null task shows no menu and also skips the storage-access request.
        if (download == null) {
            return;
        }
        // Outside primary external storage, requestExtSdAccess is called before the menu appears.
        if (isOutsideExternalStorage(context, download.getPath()) && context instanceof PausableActivity) {
            ((PausableActivity) context).requestExtSdAccess();
        }
        // The popup gets the task twice: at construction, together with alignFlags and isShare,
        // and through setItem, which also binds the list position, the anchor drawable and the
        // listener that receives the chosen action.
        FileMenuPopup popup = new FileMenuPopup(context, alignFlags, download, isShare);
        popup.setItem(download, position, anchor, listener);
        // 显示上下文菜单
        popup.showAt(view, pos);
    }
    
    /**
     * 删除单个文件确认框
     */
    public static void confirmDeleteFile(Activity activity, final DownloadTask download,
            final int position, final DeleteFileListener listener) {
        // The prompt names the file by its full path, except for paths ending in .amoeba_encrypt,
        // which show the task's display name instead. A case-insensitive .m3u8 ending picks a
        // separate message text. Nothing is deleted here: confirming only hands the task and
        // position to the listener. The activity must be a PausableActivity because of the cast at
        // show time.
        new AmobaDialog().setTitle(activity.getString(R.string.tip_delete_ensure))
                .setMessage(activity.getString(download.getPath().toLowerCase().endsWith(".m3u8") ? R.string.ensure_signle_delete_m3u8 : R.string.ensure_signle_delete,
                        (download.getPath().endsWith(".amoeba_encrypt") ? download.getName() : download.getPath())))
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .setPositiveButton(activity.getString(R.string.ensure), new AmobaDialog.Callback() {
                    @Override
                    public void onPositivePressed() {
                        notifyDeleteFile(listener, download, position);
                    }
                })
                .show(((PausableActivity) activity).getSupportFragmentManager(), "DeleteFileDialog");
    }
    
    /**
     * 通知界面删除文件
     */
    private static void notifyDeleteFile(DeleteFileListener fileListener, DownloadTask download,
            int position) {
        // Deletion itself is done by the listener; this only relays the confirmed task and its
        // position.
        fileListener.onDeleteFile(download, position);
    }
    
    /**
     * 删除多个文件确认框
     */
    public static void confirmDeleteFiles(Activity activity, List<DownloadTask> downloads,
            final MultiDeleteFileListener listener) {
        // An empty selection shows a long toast and no dialog, so the listener is never called
        // with an empty list.
        if(downloads.isEmpty()){
            ToastUtil.showLongToast(activity, activity.getString(R.string.ensure_multi_delete_noting));
            return;
        }
        // One task gets the single-file text with its full path. More than one gets a text
        // carrying only the count; for example, 3 selected tasks put "3" into the message. The
        // whole list goes to the listener unchanged on confirm.
        new AmobaDialog().setTitle(activity.getString(R.string.tip_delete_ensure))
                .setMessage(downloads.size() == 1 ? activity.getString(
                        R.string.ensure_signle_delete, downloads.get(0).getPath()) : activity
                        .getString(R.string.ensure_multi_delete, "" + downloads.size()))
                .setPositiveButton(activity.getString(R.string.ensure), new AmobaDialog.Callback() {
                    @Override
                    public void onPositivePressed() {
                        notifyMultiDelete(listener, downloads);
                    }
                }).setNegativeButton(activity.getString(R.string.cancel), null)
                .show(((PausableActivity) activity).getSupportFragmentManager(), "MultiDeleteDialog");
    }
    
    /**
     * 删除多个文件的互调接口
     */
    private static void notifyMultiDelete(MultiDeleteFileListener listener, List downloads) {
        listener.onMultiDeleteFile(downloads);
    }

    /**
     * 重命名文件
     */
    public static void renameFileWithWarning(final BaseActivity activity, final String tabName, final DownloadTask download, final int position, final OperateFileListener listener) {
        // There are three routes. A qsv task in one of three app-specific folder patterns first
        // gets a warning dialog and is renamed only on confirm. Any other qsv task goes straight
        // to renameQsvFile, and everything else goes to renameFile. Analytics events are posted
        // only when tabName is non-null.
        if(MediaHelper.isQsv(download)){
            // Each pattern needs the app folder to sit somewhere below /storage and the file to
            // lie inside it, at any depth.
            if (download.getPath().matches("/storage/.*/com.velreren.video[^/]*/.*") || download.getPath().matches("/storage/.*/tv.pps.mobile/.*") || download.getPath().matches("/storage/.*/com.iqiyi.knowledge/.*")) {
                WarnDialogFragment warnDialogFrag = WarnDialogFragment.newInstance();
                warnDialogFrag.setCallback(new WarnDialogFragment.WarnCallback() {
                    @Override
                    public void onConfirm() {
                        // Confirming opens the qsv rename dialog and logs the confirm click;
                        // renameQsvFile then logs its own rename-menu click as well.
                        renameQsvFile(activity, tabName, download, position, listener);
                        if (tabName != null) {
                            QosReporter.getInstance().postItemClick(tabName, "", TrackingKeys.tccd, TrackingKeys.rseatQsvRenameOk);
                        }
                    }
                    
                    @Override
                    public void onCancel() {
                        if (tabName != null) {
                            QosReporter.getInstance().postItemClick(tabName, "", TrackingKeys.tccd, TrackingKeys.rseatQsvRenameCancel);
                        }
                    }
                });
                // The warning's show event is logged as soon as show is requested, whatever the
                // user chooses later.
                warnDialogFrag.show(activity.getSupportFragmentManager(), "QsvWarnDialog");
                if (tabName != null) {
                    QosReporter.getInstance().postItemShow(tabName, "", TrackingKeys.blockQsvRenameWarning);
                }
            } else {
                renameQsvFile(activity, tabName, download, position, listener);
            }
        }else {
            renameFile(activity, download, position, listener);
            if (tabName != null) {
                QosReporter.getInstance().postItemClick(tabName, "", TrackingKeys.tccd, TrackingKeys.submenuRenamefile);
            }
        }
    }

    /**
     * 合并文件
     */
    public static void mergeM3u8WithLog(BaseActivity activity, String tabName, DownloadTask download, int position, OperateFileListener listener) {
        // The merge runs asynchronously, so the click is logged once the dialog and task have
        // started, not when the merge finishes.
        mergeM3u8(activity, download, position, listener);
        if (tabName != null) {
            QosReporter.getInstance().postItemClick(tabName, "", TrackingKeys.tccd, TrackingKeys.submenuMergefile);
        }
    }

    /**
     * 重命名
     */
    public static void renameFile(final BaseActivity activity, final DownloadTask download,
                                  final int position, final OperateFileListener listener) {
        // The dialog is prefilled with the whole name when download.checked is set or the name has
        // no dot. Otherwise the extension is cut off, so "clip.mp4" shows "clip". buildRenamedPath
        // adds the old extension back, so typing "trip" yields "<parent>/trip.mp4".
        RenameDialogFragment dialog = RenameDialogFragment.newInstance(download.checked || download.getName().lastIndexOf(".") < 0 ? download.getName()
                : download.getName().substring(0, download.getName().lastIndexOf(".")));
        dialog.setCallback(new RenameDialogFragment.OnRenameListener() {
            @Override
            public void onRenamed(final String newName) {
                // Old name, path and media type are captured before the task is changed, because
                // the background work below must find folders and records keyed by the old values.
                final String finalOldName = MediaFileUtils.getFileName(download.getPath());
                final String oldPath = download.getPath();
                final int type = MediaFileUtils.getMediaType(finalOldName);
                // The checks run in order. A file with the target path already in the same
                // directory blocks the rename. Otherwise a false result from
                // DocumentsUtils.renameFile counts as failure only if the target does not exist
                // either, so a rename that reports false but left the target in place still takes
                // the success path. Keeping the unchanged name also hits the first branch, since
                // the source itself matches.
                if (isFileListedIn(download.getPath(), buildRenamedPath(download, newName))) {
                    ToastUtil.showShortToast(activity,
                            activity.getString(R.string.tip_same_name_warnning));
                } else if (!DocumentsUtils.renameFile(activity, new File(download.getPath()),
                        new File(buildRenamedPath(download, newName)))
                        && !new File(buildRenamedPath(download, newName)).exists()) {
                    // Outside primary external storage, a missing or unwritable storage root gets
                    // its own message.
                    if (isOutsideExternalStorage(activity, download.getPath())) {
                        // getFirstStoragePath returns "" when no usable root is found;
                        // TextUtils.isEmpty catches that before canWriteToPath is tried.
                        final String storagePath = getFirstStoragePath(activity);
                        if (TextUtils.isEmpty(storagePath)
                                || !DocumentsUtils.canWriteToPath((Context) activity, storagePath)) {
                            ToastUtil.showShortToast(activity,
                                    activity.getString(R.string.not_support_sd));
                        } else {
                            ToastUtil.showShortToast(activity,
                                    activity.getString(R.string.file_rename_fail));
                        }
                    } else {
                        ToastUtil.showShortToast(activity,
                                activity.getString(R.string.file_rename_fail));
                    }
                } else {
                    // A matching download-table record is moved to the new path. Its type field
                    // carries the path here, and the file name is derived from it. The record is
                    // removed by old url before the updated one is saved.
                    if (FileDbManager.getInstance().hasDownloadFile(download.getPath())) {
                        final FileEntry entry = FileDbManager.getInstance().getDownloadFile(
                                download.getPath());
                        
                        if (entry != null) {
                            entry.setType(buildRenamedPath(download, newName));
                            entry.setFileName(MediaFileUtils.getFileName(entry.getType()));
                            FileDbManager.getInstance().deleteDownloadFilesByUrl(download.getPath());
                            FileDbManager.getInstance().saveDownloadFile(entry);
                        }
                    }
                    // The file record must be deleted while download still holds the old path,
                    // because after setPath the old row could no longer be addressed. order is
                    // reset to the current time before saving.
                    FileDbManager.getInstance().deleteFilesByPath(download.getPath());
                    download.setPath(buildRenamedPath(download, newName));
                    download.setName(MediaFileUtils.getFileName(download.getPath()));
                    download.order = System.currentTimeMillis();
                    FileDbManager.getInstance().saveFile(download);
                    // The listener receives the same, now renamed task with code 0, and only after
                    // the database has been updated.
                    listener.onOperateFile(download, position, 0);
                    ToastUtil.showShortToast(activity,
                            activity.getString(R.string.file_rename_succ));

                    // A playlist's segment folder is named after the old file name with every dot
                    // turned into an underscore: "a.m3u8" sits beside "a_m3u8". Renaming to "b"
                    // moves that folder to "b_m3u8" and rewrites each "./a_m3u8" reference inside
                    // the playlist to "./b_m3u8" on a TaskExecutor thread.
                    if (download.getPath().endsWith(".m3u8")) {
                        final String finalOldDirName = finalOldName.replace(".", "_");
                        final File m3u8File = new File(download.getPath());
                        final String finalNewDirName = m3u8File.getName().replace(".", "_");
                        final File oldDir = new File(m3u8File.getParent(), finalOldDirName);
                        // Nothing moves unless both the renamed playlist and the old folder exist.
                        // If the folder rename fails, the playlist text is left as it is, so it
                        // still points to the old folder.
                        if (m3u8File.exists() && oldDir.exists()) {
                            TaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    final File newDir = new File(m3u8File.getParent(), finalNewDirName);
                                    // 目录去.
                                    if (oldDir.renameTo(newDir)) {
                                        // 更新m3u8文件
                                        String content = EncryptUtil.readFile(download.getPath());
                                        // An empty or unreadable playlist is not rewritten.
                                        if (!TextUtils.isEmpty(content)) {
                                            content = content.replace("./" + finalOldDirName, "./" + finalNewDirName);
                                            EncryptUtil.writeFile(download.getPath(), content);
                                        }
                                    }
                                }
                            });
                        }
                    }
                    // For media types 4 and 5, notes stored with the old path as parent are
                    // deleted, given the new path as title and old path plus duration as extra,
                    // and saved again. This runs off the main thread, after download already holds
                    // the new path.
                    if (type == 4 || type == 5) {
                        TaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                List<VideoInfo> list = FileDbManager.getInstance().queryVideoNotesByParent(oldPath);
                                if (CollectionUtils.isNotEmpty(list)) {
                                    FileDbManager.getInstance().deleteVideoNotesByParent(oldPath);
                                    for (VideoInfo info : list) {
                                        info.setTitle(download.getPath());
                                        info.setExtra(oldPath + info.duration);
                                    }
                                    FileDbManager.getInstance().saveVideoNotes(list);
                                    // The note group is looked up by the old path. It is saved,
                                    // given the new path as cover and title, has its path cleared
                                    // when that path starts with the old file name, and is saved
                                    // again.
                                    PlayRecord noteParent = FileDbManager.getInstance().getVideoNoteGroup(oldPath);
                                    if (noteParent != null) {
                                        FileDbManager.getInstance().saveVideoNoteGroup(noteParent);
                                        noteParent.setCover(download.getPath());
                                        noteParent.setTitle(download.getPath());
                                        if (noteParent.path != null && noteParent.path.startsWith(finalOldName)) noteParent.path = "";
                                        FileDbManager.getInstance().saveVideoNoteGroup(noteParent);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            
            @Override
            public void onDismissed() {
            }
        });
        // Nothing changes until the dialog calls onRenamed; onDismissed does nothing in this
        // variant.
        dialog.show(activity.getSupportFragmentManager(), "RenameDialog");
    }

    /**
     * 重命名
     */
    public static void renameQsvFile(final BaseActivity activity, final String tabName, final DownloadTask download, final int position, final OperateFileListener listener) {
        // The original title comes from QsvDbManager if one is stored. Otherwise it is read from
        // the file through MediaInfoUtils, taking the second element of the returned pair.
        String originTitle = QsvDbManager.getInstance().getQsvName(download.getPath());
        if (originTitle == null) {
            originTitle = MediaInfoUtils.getDurationAndTitle(download.getPath()).second;
        }
        String fileName = new File(download.getPath()).getName();
        // As in renameFile, the extension is dropped from the prefilled file name unless
        // download.checked is set.
        if (!download.checked && fileName.lastIndexOf(".") != -1) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        // The last flag is true unless the display name ends, ignoring case, in "》.qsv".
        QsvRenameDialogFragment dialog = QsvRenameDialogFragment.newInstance(originTitle, fileName, tabName, !download.getName().toLowerCase().endsWith("》.qsv"));
        // Final copies let the callback tell the two choices that don't rename the file apart from
        // a real rename.
        final String qsvTitle = originTitle;
        final String qsvName = fileName;
        dialog.setCallback(new QsvRenameDialogFragment.OnQsvRenameListener() {
            @Override
            public void onRenamed(final String newName) {
                final String finalOldName = MediaFileUtils.getFileName(download.getPath());
                final String oldPath = download.getPath();
                final int type = MediaFileUtils.getMediaType(finalOldName);
                // There are three outcomes. A null name keeps the file and switches the display to
                // the stored original title, with flag false. A name equal to the prefilled file
                // name keeps the file and shows that file name, with flag true; for example "ep01"
                // is displayed as "ep01.qsv". Any other name renames the file on disk.
                if (newName == null) {
                    // 使用原名
                    QsvDbManager.getInstance().updateQsvInfo(download.getPath(), qsvTitle, false);
                    download.setName(QsvDbManager.getInstance().getDisplayName(download.getPath()));
                    FileDbManager.getInstance().saveFile(download);
                    ToastUtil.showShortToast(activity, activity.getString(R.string.use_qsv_title));
                    listener.onOperateFile(download, position, 0);
                } else if (newName.equals(qsvName)) {
                    QsvDbManager.getInstance().updateQsvInfo(download.getPath(), qsvTitle, true);
                    download.setName(qsvName + ".qsv");
                    FileDbManager.getInstance().saveFile(download);
                    ToastUtil.showShortToast(activity, activity.getString(R.string.use_file_name));
                    listener.onOperateFile(download, position, 0);
                } else if (isFileListedIn(download.getPath(), buildRenamedPath(download, newName))) {
                    ToastUtil.showShortToast(activity, activity.getString(R.string.tip_same_name_warnning));
                } else if (!DocumentsUtils.renameFile(activity, new File(download.getPath()), new File(buildRenamedPath(download, newName))) && !new File(buildRenamedPath(download, newName)).exists()) {
                    if (isOutsideExternalStorage(activity, download.getPath())) {
                        final String storagePath = getFirstStoragePath(activity);
                        if (TextUtils.isEmpty(storagePath) || !DocumentsUtils.canWriteToPath((Context) activity, storagePath)) {
                            ToastUtil.showShortToast(activity, activity.getString(R.string.not_support_sd));
                        } else {
                            ToastUtil.showShortToast(activity, activity.getString(R.string.file_rename_fail));
                        }
                    } else {
                        ToastUtil.showShortToast(activity, activity.getString(R.string.file_rename_fail));
                    }
                } else {
                    // After a successful rename the qsv record is moved as well. It is deleted
                    // under the old path, and after the file record is saved it is written under
                    // the new path with the original title and flag true.
                    if (FileDbManager.getInstance().hasDownloadFile(download.getPath())) {
                        final FileEntry entry = FileDbManager.getInstance().getDownloadFile(download.getPath());
                        
                        if (entry != null) {
                            entry.setType(buildRenamedPath(download, newName));
                            entry.setFileName(MediaFileUtils.getFileName(entry.getType()));
                            FileDbManager.getInstance().deleteDownloadFilesByUrl(download.getPath());
                            FileDbManager.getInstance().saveDownloadFile(entry);
                        }
                    }
                    FileDbManager.getInstance().deleteFilesByPath(download.getPath());
                    QsvDbManager.getInstance().deleteQsvInfo(download.getPath());
                    download.setPath(buildRenamedPath(download, newName));
                    download.setName(MediaFileUtils.getFileName(download.getPath()));
                    download.order = System.currentTimeMillis();
                    FileDbManager.getInstance().saveFile(download);
                    QsvDbManager.getInstance().updateQsvInfo(download.getPath(), qsvTitle, true);
                    listener.onOperateFile(download, position, 0);
                    ToastUtil.showShortToast(activity, activity.getString(R.string.file_rename_succ));

                    // Unlike renameFile, the note group is rewritten only when its path starts
                    // with the old file name, and its path field is kept. Qsv files get no
                    // playlist folder handling.
                    if (type == 4 || type == 5) {
                        TaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                List<VideoInfo> list = FileDbManager.getInstance().queryVideoNotesByParent(oldPath);
                                if (CollectionUtils.isNotEmpty(list)) {
                                    FileDbManager.getInstance().deleteVideoNotesByParent(oldPath);
                                    for (VideoInfo info : list) {
                                        info.setTitle(download.getPath());
                                        info.setExtra(oldPath + info.duration);
                                    }
                                    FileDbManager.getInstance().saveVideoNotes(list);
                                    PlayRecord noteParent = FileDbManager.getInstance().getVideoNoteGroup(oldPath);
                                    if (noteParent != null && noteParent.path != null && noteParent.path.startsWith(finalOldName)) {
                                        FileDbManager.getInstance().saveVideoNoteGroup(noteParent);
                                        noteParent.setCover(download.getPath());
                                        noteParent.setTitle(download.getPath());
                                        FileDbManager.getInstance().saveVideoNoteGroup(noteParent);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            
            @Override
            public void onDismissed() {
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "QsvRenameDialog");
        // The rename-menu click is logged when the dialog is shown, whatever the user then
        // chooses.
        if (tabName != null) {
            QosReporter.getInstance().postItemClick(tabName, "", TrackingKeys.tccd, TrackingKeys.submenuRenamefile);
        }
    }

    /**
     * 重命名
     */
    public static void renameFileWithCallback(final BaseActivity activity, final DownloadTask download, final int position, final OperateFileListener listener, final OperateFileListener callback) {
        // Same prefill rule as renameFile: a name without a dot is shown in full.
        RenameDialogFragment dialog = RenameDialogFragment.newInstance(download.checked || download.getName().lastIndexOf(".") == -1 ? download.getName()
                : download.getName().substring(0, download.getName().lastIndexOf(".")));
        dialog.setCallback(new RenameDialogFragment.OnRenameListener() {
            @Override
            public void onRenamed(final String newName) {
                final String finalOldName = MediaFileUtils.getFileName(download.getPath());
                final String oldPath = download.getPath();
                final int type = MediaFileUtils.getMediaType(finalOldName);
                
                if (isFileListedIn(download.getPath(), buildRenamedPath(download, newName))) {
                    ToastUtil.showShortToast(activity,
                            activity.getString(R.string.tip_same_name_warnning));
                } else if (!DocumentsUtils.renameFile(activity, new File(download.getPath()),
                        new File(buildRenamedPath(download, newName)))
                        && !new File(buildRenamedPath(download, newName)).exists()) {
                    if (isOutsideExternalStorage(activity, download.getPath())) {
                        final String storagePath = getFirstStoragePath(activity);
                        if (TextUtils.isEmpty(storagePath)
                                || !DocumentsUtils.canWriteToPath((Context) activity, storagePath)) {
                            ToastUtil.showShortToast(activity,
                                    activity.getString(R.string.not_support_sd));
                        } else {
                            ToastUtil.showShortToast(activity,
                                    activity.getString(R.string.file_rename_fail));
                        }
                    } else {
                        ToastUtil.showShortToast(activity,
                                activity.getString(R.string.file_rename_fail));
                    }
                } else {
                    // This variant updates only the file record; no download-table entry and no
                    // playlist segment folder is moved.
                    FileDbManager.getInstance().deleteFilesByPath(download.getPath());
                    
                    download.setPath(buildRenamedPath(download, newName));
                    download.setName(MediaFileUtils.getFileName(download.getPath()));
                    download.order = System.currentTimeMillis();
                    FileDbManager.getInstance().saveFile(download);
                    listener.onOperateFile(download, position, 0);
                    ToastUtil.showShortToast(activity,
                            activity.getString(R.string.file_rename_succ));

                    if (type == 4 || type == 5) {
                        TaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                List<VideoInfo> list = FileDbManager.getInstance().queryVideoNotesByParent(oldPath);
                                if (CollectionUtils.isNotEmpty(list)) {
                                    FileDbManager.getInstance().deleteVideoNotesByParent(oldPath);
                                    for (VideoInfo info : list) {
                                        info.setTitle(download.getPath());
                                        info.setExtra(oldPath + info.duration);
                                    }
                                    FileDbManager.getInstance().saveVideoNotes(list);
                                    PlayRecord noteParent = FileDbManager.getInstance().getVideoNoteGroup(oldPath);
                                    if (noteParent != null && noteParent.path != null && noteParent.path.startsWith(finalOldName)) {
                                        FileDbManager.getInstance().saveVideoNoteGroup(noteParent);
                                        noteParent.setCover(download.getPath());
                                        noteParent.setTitle(download.getPath());
                                        FileDbManager.getInstance().saveVideoNoteGroup(noteParent);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            
            @Override
            public void onDismissed() {
                // The extra callback fires on dismissal with code 0, whether or not a rename
                // happened, so callers can refresh after the dialog closes; it may be null.
                if (callback != null) {
                    callback.onOperateFile(download, position, 0);
                }
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "RenameDialog");
    }
    
    /**
     * 合并文件
     */
    public static void mergeM3u8(BaseActivity activity, DownloadTask download, int position, OperateFileListener listener) {
        // The dialog is shown before the task starts. Dismissing it calls stopMerge, which the
        // task only notices between segments.
        MergeDialogFragment dialog = MergeDialogFragment.newInstance(download.getName());
        
        final M3u8MergeTask task = new M3u8MergeTask(dialog, listener, position);
        dialog.setCallback(new MergeDialogFragment.Callback2() {
            @Override
            public void onDismissed() {
                task.stopMerge();
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "RenameDialog");
        // execute passes the task as params[0]; the merge reads the playlist from that task's
        // path.
        task.execute(download);
    }

    /**
     * 切换标记状态
     */
    public static void toggleStar(DownloadTask download) {
        // The toggle inverts the task's completed flag and saves the task at once; a null task is
        // ignored.
        if (null != download) {
            download.setCompleted(!download.isCompleted());
            // 更新数据库
            FileDbManager.getInstance().saveFile(download);
        }
    }

    /**
     * Merges the segments listed in an m3u8 playlist into one .mp4 file next to it on a background
     * thread. It then switches the task over to the merged file and deletes the playlist and its
     * segment folder. doInBackground returns "SUCCESS", "CANCEL", "FAIL" or "FAIL_FILE_EXIST", and
     * onPostExecute turns that into a toast and closes the dialog.
     */
    static class M3u8MergeTask extends AsyncTask<DownloadTask, Integer, String> {
        
        /**
         * Held weakly so the task does not keep a closed dialog alive; every use checks for null.
         */
        WeakReference<MergeDialogFragment> dialogRef;
        // Held strongly: screens pass a fresh lambda that nothing else keeps alive.
        final OperateFileListener callback;
        
        /**
         * List position passed back to the callback on success.
         */
        int position;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background writes
         * visible to onPostExecute.
         */
        DownloadTask target;
        /**
         * Written by stopMerge on the main thread and read by the copy loop on the worker thread,
         * hence volatile.
         */
        volatile boolean running = true;
        
        M3u8MergeTask(MergeDialogFragment dialog, OperateFileListener listener, int position) {
            this.dialogRef = new WeakReference<>(dialog);
            this.callback = listener;
            this.position = position;
        }
        
        @Override
        protected String doInBackground(DownloadTask... params) {
            // The dialog is held weakly. If it has been collected or there is no listener before the
            // work starts, nothing is merged and "FAIL" is returned.
            final MergeDialogFragment dialog = dialogRef.get();
            
            if (dialog == null || callback == null) {
                return "FAIL";
            }
            target = params[0];
            // For example, "/d/show.m3u8" gives the merge file "/d/show.mp4" and the segment
            // folder "/d/show_m3u8". Every occurrence of ".m3u8" in the path is replaced, not only
            // the suffix.
            final String finalMergeName = MediaFileUtils.getFileName(target.getPath()).replace(".m3u8", ".mp4");
            final File rootPath = new File(params[0].getPath());
            final File finalMergePath = new File(rootPath.getParent() + "/" + finalMergeName);
            final String tsDirName = params[0].getPath().replace(".m3u8", "_m3u8");
            
            // An existing output file is never overwritten; the task ends before the playlist is
            // read.
            if (finalMergePath.exists()) {
                return "FAIL_FILE_EXIST";
            }

            List<String> tsPaths = new ArrayList<>();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(params[0].getPath()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // A key or secret tag stops parsing and empties the list collected so far.
                    if (line.toUpperCase().startsWith("#EXT-SECRET-") || line.toUpperCase().startsWith("#EXT-X-KEY")) {
                        tsPaths.clear();
                        break;
                    }
                    if (line.startsWith("#") || line.length() <= 0) {
                        // ignore
                    } else {
                        if (line.startsWith("/")) {
                            tsPaths.add(line);
                        } else if (line.startsWith("file://")) {
                            tsPaths.add(line.replace("file://", ""));
                        } else {
                            tsPaths.add(rootPath.getParent() + "/" + line);
                        }
                    }
                }
            } catch (Exception e) {
                // A read error ends the task with "FAIL"; nothing is merged or deleted.
                e.printStackTrace();
                return "FAIL";
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
           
            // 合并文件
            OutputStream output = null;
            InputStream input = null;
            try {
                // Nothing to merge counts as failure, and no output file is created. This covers
                // an empty playlist or a key tag.
                if (tsPaths.isEmpty()) {
                    return "FAIL";
                }
                // Segments are appended in playlist order into one buffered stream, and each input
                // is closed before the next one is opened.
                output = new BufferedOutputStream(new FileOutputStream(finalMergePath));
                // running is checked before each segment, so after a cancel the segment being
                // copied still finishes first.
                for (int i = 0; running && i < tsPaths.size(); i++) {
                    input = new BufferedInputStream(new FileInputStream(tsPaths.get(i)));
                    int len;
                    byte[] buf = new byte[1024 * 4];
                    while (-1 != (len = input.read(buf))) {
                        output.write(buf, 0, len);
                    }
                    input.close();
                    // Progress counts the segments finished before this one. With 4 segments it
                    // reports 0, 25, 50 and 75, so the dialog never receives 100 from here.
                    this.publishProgress((int) ((float) (i) / tsPaths.size() * 100));
                }
                output.close();
            } catch (Exception e) {
                // Any copy error, including a missing segment, closes both streams, deletes the
                // partial output and returns FAIL; the playlist and segments stay in place.
                e.printStackTrace();
                closeQuietly(input);
                closeQuietly(output);
                try {
                    finalMergePath.delete();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                return "FAIL";
            }
            
            // On completion the download-table entry and the file record move to the merged file,
            // with its size taken from the written file, before any source is deleted.
            if (running) {
                // 更新数据库
                if (FileDbManager.getInstance().hasDownloadFile(target.getPath())) {
                    final FileEntry entry = FileDbManager.getInstance().getDownloadFile(
                            target.getPath());
                    
                    if (entry != null) {
                        entry.setType(finalMergePath.getPath());
                        entry.setFileName(MediaFileUtils.getFileName(entry.getType()));
                        FileDbManager.getInstance().deleteDownloadFilesByUrl(target.getPath());
                        FileDbManager.getInstance().saveDownloadFile(entry);
                    }
                }
                FileDbManager.getInstance().deleteFilesByPath(target.getPath());
                target.setPath(finalMergePath.getPath());
                target.setName(MediaFileUtils.getFileName(target.getPath()));
                target.setSize(finalMergePath.length());
                FileDbManager.getInstance().saveFile(target);
                
                // 删除暂存文件和文件夹
                File file = new File(tsDirName);
                // Only the direct children of the segment folder are deleted before the folder
                // itself; the playlist file is deleted last.
                if (file.exists()) {
                    for (File f : file.listFiles()) {
                        f.delete();
                    }
                    file.delete();
                }
                rootPath.delete();
            } else {
                // A cancelled merge deletes the partial output and leaves the playlist and its
                // records untouched.
                finalMergePath.delete();
                return "CANCEL";
            }
            
            return "SUCCESS";
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Progress is dropped if the dialog has already been collected.
            int progress = values[0];
            MergeDialogFragment dialog = dialogRef.get();
            if (dialog != null) {
                dialog.setProgress(progress);
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            final MergeDialogFragment dialog = dialogRef.get();
            // target is still null when doInBackground bailed out early. A collected dialog or a
            // missing listener leaves nothing to report to, so nothing is shown.
            if (dialog == null || callback == null || target == null) {
                return;
            }
            // A dialog no longer attached to an activity gets no toast and is not dismissed.
            final Activity activity = dialog.getActivity();
            if (activity == null) {
                return;
            }
            
            // Only SUCCESS reports the updated task to the callback. CANCEL, FAIL and
            // FAIL_FILE_EXIST all show the same merge-failure toast.
            if (result.equals("SUCCESS")) {
                callback.onOperateFile(target, position, 0);
                ToastUtil.showShortToast(activity, activity.getString(R.string.file_merge_succ));
            } else if (result.equals("CANCEL")) {
                ToastUtil.showShortToast(activity, activity.getString(R.string.file_merge_fail));
            } else {
                ToastUtil.showShortToast(activity, activity.getString(R.string.file_merge_fail));
            }
            // The dialog is dismissed for every result that gets this far.
            dialog.dismiss();
        }
        
        public void stopMerge() {
            // Only sets the flag; the worker checks it between segments and again after the loop.
            running = false;
        }
    }
    
    /**
     * 检查文件是否已经存在于指定路径下
     */
    private static boolean isFileListedIn(String filePath, String fullPath) {
        // Detects a name clash before renaming. Listed entries are compared as strings via
        // File.getPath, so fullPath must use the same parent + "/" + name form that
        // buildRenamedPath produces.
        final File fileToExcept = new File(filePath);
        // Missing sources report false. Matching is exact and case-sensitive against entries of
        // the same directory.
        if (!fileToExcept.exists()) {
            return false;
        }
        final File dirWithExcept = fileToExcept.getParentFile();
        final File[] filesShouldCheck = dirWithExcept.listFiles();
        // A directory that cannot be listed reports no clash.
        if (filesShouldCheck == null) {
            return false;
        }
        boolean listed = false;
        for (final File file : filesShouldCheck) {
            if (file.getPath().equals(fullPath)) {
                listed = true;
                break;
            }
        }
        return listed;
    }
    
    /**
     * 进入文件详情页面
     */
    public static void openFileDetail(Context context, DownloadTask download) {
        // The whole task goes to the detail screen under the "info" extra.
        Intent intent = new Intent(context, FileDetailActivity.class);
        intent.putExtra("info", download);
        context.startActivity(intent);
    }

    /**
     * 构造加密文件路径
     */
    private static String buildEncryptedPath(DownloadTask download) {
        final File fileToRename = new File(download.getPath());
        final String oldName = MediaFileUtils.getFileName(download.getPath());
        // Every call sets the task's type to 14, including calls that only compute the path, such
        // as the failure check in doEncrypt.
        download.setType(14);

        // The result is "<parent>/.<name>.amoeba_encrypt". The leading dot makes the file hidden.
        // The name is encoded only inside primary external storage; elsewhere the original name
        // is kept.
        return (fileToRename.getParent() + "/." + (!isOutsideExternalStorage(null, download.getPath()) ? EncryptUtil.encodeFileName(oldName) : oldName) + ".amoeba_encrypt");
    }

    /**
     * 构造解密后的文件路径
     */
    private static String buildDecryptedPath(DownloadTask download) {
        // The plain name is recovered from the current hidden name by displayNameOf, so the file
        // stays in its folder.
        final File fileToRename = new File(download.getPath());
        return fileToRename.getParent() + "/" + displayNameOf(download);
    }

    /**
     * Turns an encrypted file name back into the plain name. For example, ".abc.amoeba_encrypt"
     * has 19 characters, so substring(1, 4) leaves "abc". That result goes through
     * EncryptUtil.decodeFileName inside primary external storage and is kept as is elsewhere,
     * matching buildEncryptedPath.
     */
    public static String displayNameOf(DownloadTask download) {
        String displayName = new File(download.getPath()).getName();
        // 去掉开头的"."和结尾的加密后缀
        if (displayName.length() > 15) {
            // 15 is the length of ".amoeba_encrypt". The cut is decided by length alone, so names
            // of 15 characters or fewer pass through untrimmed.
            displayName = displayName.substring(1, displayName.length() - 15);
        }
        return (!isOutsideExternalStorage(null, download.getPath()) ? EncryptUtil.decodeFileName(displayName) : displayName);
    }

    /**
     * Same trimming and decoding as displayNameOf, for callers that hold only a path.
     */
    public static String displayNameOfPath(String path) {
        String displayName = new File(path).getName();
        // 去掉开头的"."和结尾的加密后缀
        if (displayName.length() > 15) {
            displayName = displayName.substring(1, displayName.length() - 15);
        }
        return (!isOutsideExternalStorage(null, path) ? EncryptUtil.decodeFileName(displayName) : displayName);
    }

    /**
     * 构造重命名路径
     */
    public static String buildRenamedPath(DownloadTask download, String newName) {
        final File fileToRename = new File(download.getPath());
        final String oldName = download.getName();
        // Qsv tasks always get a ".qsv" suffix, whatever the current name.
        if(MediaHelper.isQsv(download)){
            return (fileToRename.getParent() + "/" + newName + ".qsv");
        }
        // Directories and names without a dot get no suffix. Other files keep the suffix after the
        // last dot of the current display name, so "movie.final.mkv" renamed to "x" gives
        // "<parent>/x.mkv".
        final String suffix = fileToRename.isDirectory() || oldName.lastIndexOf(".") < 0 ? ""
                : oldName.substring(oldName.lastIndexOf("."));
        
        return (fileToRename.getParent() + "/" + newName + suffix);
    }

    /**
     * 删除文件
     */
    public static boolean deleteFile(Context context, DownloadTask download) {
        // Paths ending in m3u8, in any case, first have their task files removed through
        // M3u8Utils. The result reflects only the deletion of the file itself through
        // DocumentsUtils.
        File file = new File(download.getPath());
        String fileName = file.getPath();
        if (fileName.toLowerCase().endsWith("m3u8")) {
            M3u8Utils.deleteTaskFiles(download);
        }
        return DocumentsUtils.deleteFile(context, file);
    }
    
    /**
     * Deletes the files as well as their records. It returns the tasks whose files could not be
     * deleted, with their records saved back; an empty result means every delete succeeded.
     */
    public static List<DownloadTask> removeFilesFromDb(Activity activity,List<DownloadTask> downloads) {
        boolean isFirst = true;
        for (DownloadTask d : downloads) {
            // requestExtSdAccess is called at most once, for the first file outside primary external
            // storage.
            if (isFirst && isOutsideExternalStorage(activity, d.getPath()) && activity instanceof PausableActivity) {
                isFirst = false;
                ((PausableActivity) activity).requestExtSdAccess();
            }
        }
        AlogLogger.debug(FileConstants.logTag, "multi delete Num: "+downloads.size());
        List<DownloadTask> remainedDounloads = new ArrayList<DownloadTask>();
        // All records are removed before any file is touched. Tasks whose files cannot be deleted
        // are collected and passed to saveFiles.
        FileDbManager.getInstance().deleteFiles(downloads);
        for (DownloadTask download:downloads) {
            boolean deleteSucc = deleteFile(activity,download);
            if(!deleteSucc){
                remainedDounloads.add(download);
            }
        }
        if(remainedDounloads.size()>0){
            FileDbManager.getInstance().saveFiles(remainedDounloads);
        }
        return remainedDounloads;
    }
    /**
     * 分享文件
     */
    public static void shareFile(Context context, String path) {
        // getFileUri returns null for a missing file; in that case nothing is shared and no
        // message is shown.
        final Uri shareUri = getFileUri(context, path);
        if (shareUri == null) {
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The read grant lets the receiving app open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType(getMimeType(path));
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        shareIntent = Intent.createChooser(
                shareIntent,
                context.getString(R.string.share_file));
        
        context.startActivity(shareIntent);
    }
    
    public static void shareFileItem(Context context, DownloadTask download) {
        if (null == download) {
            return;
        }
        shareFile(context, download.getPath());
    }

    /**
     * 分享多个文件
     */
    public static void shareFiles(Context context, List<DownloadTask> downloads) {
        // Zero tasks do nothing. One task takes the single-file route, which derives the MIME type
        // from the path rather than the name.
        if (CollectionUtils.size(downloads) < 1) {
            return;
        }
        if (CollectionUtils.size(downloads) == 1) {
            shareFileItem(context, downloads.get(0));
            return;
        }
        final ArrayList<Parcelable> uris = new ArrayList<Parcelable>();
        String commonMime = getMimeType(downloads.get(0).getName());
        boolean sameType = true;
        for (DownloadTask download : downloads) {
            Uri uri = getShareUri(context, download);
            if (null == uri) {
                continue;
            }
            uris.add(uri);
            if(!StringUtil.isEqual(commonMime, getMimeType(download.getName())))
                sameType = false;
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType(sameType? commonMime:"*/*");
        
        intent = Intent.createChooser(intent, context.getString(R.string.share_file));
        context.startActivity(intent);
    }
    
    /**
     * 导出apk
     */
    public static boolean exportApkFiles(Context context, List<DownloadTask> downloads) {
        // An empty list returns false. Missing source files are skipped silently and do not count
        // as a failure.
        if (CollectionUtils.size(downloads) < 1) {
            return false;
        }
        // Apks are copied into the "app" folder under StoragePaths.getRootDir(); the folder is
        // created only once a source file exists.
        String exportPath = StoragePaths.getRootDir() + "app";
        File sourceFile;
        for (DownloadTask download : downloads) {
            sourceFile = new File(download.getPath());
            if (sourceFile.exists()) {
                if (!new File(exportPath).exists()) {
                    new File(exportPath).mkdirs();
                }
                // The copy is named display name + "_" + extra + ".apk". FileOutputStream
                // truncates any existing file of that name.
                String name = download.getName() + "_" + download.getExtra() + ".apk";
                File destFile = new File(exportPath + File.separator + name);
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    fis = new FileInputStream(sourceFile);
                    fos = new FileOutputStream(destFile);

                    byte[] buf = new byte[8192];
                    for (int len; (len = fis.read(buf)) > 0;) {
                        fos.write(buf, 0, len);
                    }
                    fis.close();
                    fos.close();
                } catch (Exception e) {
                    // The first failed copy stops the loop and returns false; copies already made
                    // are kept.
                    closeQuietly(fis);
                    closeQuietly(fos);
                    AlogLogger.debug(FileConstants.logTag, "exportApkFiles: failed to export: " + name);
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * 加密
     */
    public static void encryptFile(final BaseActivity activity, final DownloadTask download, final int position, final OperateFileListener listener) {
        // Files recorded as shared through TransferRecordManager are refused with a warning before
        // anything else happens.
        if (TransferRecordManager.getInstance().hasShareFile(download.getPath())) {
            ToastUtil.showLongToast(activity, activity.getString(R.string.file_encrypt_sharezone_warning));
            return;
        }
        // When the stored preference is set, encryption starts without the confirmation dialog.
        if (AppPreferences.getInstance().isEnprypEnsure()) {
            doEncrypt(activity, download, position, listener);
            return;
        }
        EncryptDialog dialog = new EncryptDialog();
        dialog.setMessage(activity.getString(R.string.ensure_encrypt))
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .setPositiveButton(activity.getString(R.string.ensure), new AmobaDialog.Callback() {
                    @Override
                    public void onPositivePressed() {
                        doEncrypt(activity, download, position, listener);
                    }
                });
        dialog.show(((PausableActivity) activity).getSupportFragmentManager(), "EnsureEncryptDialog");
    }

    /**
     * 确认加密
     */
    public static void doEncrypt(final BaseActivity activity, final DownloadTask download, final int position, final OperateFileListener listener) {
        // No bytes are processed in this method; the change on disk is a rename to the hidden path
        // from buildEncryptedPath. As with renaming, a false result with the target present counts
        // as success.
        if (!DocumentsUtils.renameFile(activity, new File(download.getPath()),
                new File(buildEncryptedPath(download))) 
                && !new File(buildEncryptedPath(download)).exists()) {
            if (isOutsideExternalStorage(activity, download.getPath())) {
                final String storagePath = getFirstStoragePath(activity);
                if (TextUtils.isEmpty(storagePath)
                        || !DocumentsUtils.canWriteToPath((Context) activity, storagePath)) {
                    ToastUtil.showShortToast(activity,
                            activity.getString(R.string.not_support_sd));
                } else {
                    ToastUtil.showShortToast(activity,
                            activity.getString(R.string.file_encrypt_fail));
                }
            } else {
                ToastUtil.showShortToast(activity,
                        activity.getString(R.string.file_encrypt_fail));
            }
        } else {
            // Old name, path and type are taken before the task is rewritten, so the note move
            // below can still find records under the old path.
            final String oldName = MediaFileUtils.getFileName(download.getPath());
            final String oldPath = download.getPath();
            final int type = MediaFileUtils.getMediaType(oldName);
            FileDbManager.getInstance().deleteFilesByPath(download.getPath());
            
            download.setPath(buildEncryptedPath(download));
            download.setName(MediaFileUtils.getFileName(download.getPath()));
            download.order = System.currentTimeMillis();
            // Type 14 and the save path "extra_encrypt" are stored with the record. The listener
            // gets code 1 rather than the 0 used by renames.
            download.setType(14);
            download.setSavePath("extra_encrypt");
            FileDbManager.getInstance().saveFile(download);

            listener.onOperateFile(download, position, 1);
            ToastUtil.showShortToast(activity, activity.getString(R.string.file_encrypt_succ));
            
            if (type == 4 || type == 5) {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<VideoInfo> list = FileDbManager.getInstance().queryVideoNotesByParent(oldPath);
                        if (CollectionUtils.isNotEmpty(list)) {
                            FileDbManager.getInstance().deleteVideoNotesByParent(oldPath);
                            for (VideoInfo info : list) {
                                info.setTitle(download.getPath());
                                info.setExtra(oldPath + info.duration);
                            }
                            FileDbManager.getInstance().saveVideoNotes(list);
                            PlayRecord noteParent = FileDbManager.getInstance().getVideoNoteGroup(oldPath);
                            // The group update also guards against a null old name.
                            if (noteParent != null && noteParent.path != null && oldName != null && noteParent.path.startsWith(oldName)) {
                                FileDbManager.getInstance().saveVideoNoteGroup(noteParent);
                                noteParent.setCover(download.getPath());
                                noteParent.setTitle(download.getPath());
                                FileDbManager.getInstance().saveVideoNoteGroup(noteParent);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 解密
     */
    public static void decryptFile(final BaseActivity activity, final DownloadTask download, final int position, final OperateFileListener listener) {
        // Decryption reverses the rename, turning the hidden encrypted name back into the plain
        // name in the same folder. Failures reuse the encryption-failure message.
        if (!DocumentsUtils.renameFile(activity, new File(download.getPath()),
                new File(buildDecryptedPath(download))) 
                && !new File(buildDecryptedPath(download)).exists()) {
            if (isOutsideExternalStorage(activity, download.getPath())) {
                final String storagePath = getFirstStoragePath(activity);
                if (TextUtils.isEmpty(storagePath)
                        || !DocumentsUtils.canWriteToPath((Context) activity, storagePath)) {
                    ToastUtil.showShortToast(activity,
                            activity.getString(R.string.not_support_sd));
                } else {
                    ToastUtil.showShortToast(activity,
                            activity.getString(R.string.file_encrypt_fail));
                }
            } else {
                ToastUtil.showShortToast(activity,
                        activity.getString(R.string.file_encrypt_fail));
            }

        } else {
            final String oldName = MediaFileUtils.getFileName(download.getPath());
            final String oldPath = download.getPath();
            FileDbManager.getInstance().deleteFilesByPath(download.getPath());
            
            download.setPath(buildDecryptedPath(download));
            download.setName(MediaFileUtils.getFileName(download.getPath()));
            // A restored .qsv file shows its stored qsv display name rather than its file name.
            // The type is recomputed from the restored path.
            if (download.getName().endsWith(".qsv")) {
                download.setName(QsvDbManager.getInstance().getDisplayName(download.getPath()));
            }
            download.setType(MediaFileUtils.getMediaType(download.getPath()));
            download.order = System.currentTimeMillis();
            FileDbManager.getInstance().saveFile(download);

            listener.onOperateFile(download, position, 1);
            ToastUtil.showShortToast(activity, activity.getString(R.string.file_encrypt_decode));

            // Unlike doEncrypt, the media type that decides the note move is taken from the
            // restored display name.
            int type = MediaFileUtils.getMediaType(download.getName());
            if (type == 4 || type == 5) {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<VideoInfo> list = FileDbManager.getInstance().queryVideoNotesByParent(oldPath);
                        if (CollectionUtils.isNotEmpty(list)) {
                            FileDbManager.getInstance().deleteVideoNotesByParent(oldPath);
                            for (VideoInfo info : list) {
                                info.setTitle(download.getPath());
                                info.setExtra(oldPath + info.duration);
                            }
                            FileDbManager.getInstance().saveVideoNotes(list);
                            PlayRecord noteParent = FileDbManager.getInstance().getVideoNoteGroup(oldPath);
                            if (noteParent != null && noteParent.path != null && noteParent.path.startsWith(oldName)) {
                                FileDbManager.getInstance().saveVideoNoteGroup(noteParent);
                                noteParent.setCover(download.getPath());
                                noteParent.setTitle(download.getPath());
                                FileDbManager.getInstance().saveVideoNoteGroup(noteParent);
                            }
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Same as getFileUri on the task's path.
     */
    public static Uri getShareUri(Context context, DownloadTask download) {
        return getFileUri(context, download.getPath());
    }
    
    public static Uri getFileUri(Context context, String filePath) {
        // A null path or context, or a file that does not exist, returns null; the share methods
        // treat null as nothing to share.
        if (filePath == null || context == null)
            return null;
        File file = new File(filePath);
        
        if (!file.exists()) {
            return null;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }
    
    /**
     * 判断是否在外置sd卡上
     */
    public static boolean isOutsideExternalStorage(Context context, String path) {
        // A plain prefix test against the primary external storage path; path must be non-null,
        // and callers may pass null for context since only the path is checked. For example, with
        // the primary directory at /storage/emulated/0, a path on another volume under /storage
        // returns true.
        return !path.startsWith(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Returns the first root from MediaFileUtils.getExternalStorageRoots only when it is
     * non-empty, exists and File.length reports more than 0. Otherwise it returns "", which the
     * rename and encryption failure paths treat as unsupported storage.
     */
    public static String getFirstStoragePath(Context context) {
        String storagePath = "";
        String[] paths = MediaFileUtils.getExternalStorageRoots(context);
        if (paths != null && paths.length > 0 && !TextUtils.isEmpty(paths[0]) && new File(paths[0]).exists() && new File(paths[0]).length() > 0) {
            storagePath = paths[0];
        }
        return storagePath;
    }
    
    /**
     * Null is ignored and a close failure is only printed, so cleanup after an earlier error
     * cannot throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String getMimeType(String name){
        String category = FileCategory.getCategoryByExtension(name);
        String mimeType = "application/*" ;
        if (StringUtil.isEqual(category, "image")) {
            mimeType = "image/*";
        } else if (StringUtil.isEqual(category, "video")) {
            mimeType = "video/*";
        }
        return mimeType;
    }
}
