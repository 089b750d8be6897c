/*
 * Serves the device's scanned images and videos to a NanoHTTPD web share as a singleton
 * DataRepository. listDevices rescans external storage and rebuilds three static collections:
 * folder cards, the media cards of each folder, and the DownloadTask behind each media id. The
 * other lookups read those collections, so ids stay valid only until the next listDevices call.
 * Thumbnails come back as PNG streams from image decoding, a video frame or Glide, with the app
 * icon as fallback. Transfer requests are answered through a dialog on the current activity, and
 * hasPermissions deletes the files behind the given ids.
 */
package com.iqiyi.amoeba.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.bumptech.glide.Glide;
import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.common.config.ActivityHolder;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.sdk.card.ImageCard;
import com.iqiyi.amoeba.sdk.card.MessageCard;
import com.iqiyi.amoeba.sdk.listener.DataRepository;
import com.iqiyi.amoeba.sdk.listener.ResultListener;
import fi.iki.elonen.NanoHTTPD;
import com.iqiyi.wlanplay.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class WebShareManager implements DataRepository {

    /**
     * The mask keeps the low 32 bits, so ids start at a random value in 0..2^32-1 and then only
     * grow; cards from different rebuilds get different ids within a process.
     */
    private static long idCounter = new Random().nextLong() & 0xffffffffL;

    /**
     * Null until the first listDevices call, which also creates the two maps below.
     */
    private static ArrayList<MessageCard> folders;
    /**
     * Keyed by the id of the folder card the media cards belong to.
     */
    private static Map<Long, List<ImageCard>> mediaByFolder;
    private static Map<Long, DownloadTask> itemsById;

    private static long nextId() {
        return idCounter++;
    }

    public static WebShareManager getInstance() {
        return Holder.instance;
    }

    /**
     * Groups the files by parent directory, then appends one folder card per directory and one
     * media card per file to the shared collections, which must already exist. Each task is tagged
     * 2 for image or 4 for video so createThumbnail picks the matching decoder.
     */
    private static void loadFolders(List<DownloadTask> fileInfoList, boolean isImage) {
        Map<String, List<DownloadTask>> groupedMat = new HashMap<>();

        for (DownloadTask fileInfo: fileInfoList) {
            // type 2: image, type 4: video
            if (isImage) {
                fileInfo.setType(2);
            } else {
                fileInfo.setType(4);
            }

            String dirPath = fileInfo.getPath();

            // Only a slash after the first character cuts the path: "/sdcard/DCIM/a.jpg" becomes
            // "/sdcard/DCIM", while "/a.jpg" or a path with no slash stays whole and forms its own
            // group.
            if (dirPath.lastIndexOf("/") > 0) {
                dirPath = dirPath.substring(0, dirPath.lastIndexOf("/"));
            }

            List<DownloadTask> fileList;

            if (!groupedMat.containsKey(dirPath)) {
                fileList = new ArrayList<>();
            } else {
                fileList = groupedMat.get(dirPath);
            }

            fileList.add(fileInfo);
            groupedMat.put(dirPath, fileList);
        }

        // HashMap order is unspecified, so folder cards and their ids follow no set order. Images
        // and videos are grouped in separate calls, so a directory holding both yields two folder
        // cards.
        for (String dirPath: groupedMat.keySet()) {
            List<DownloadTask> fileList = groupedMat.get(dirPath);
            String folderName = dirPath.substring(dirPath.lastIndexOf("/") + 1);

            MessageCard folder = new MessageCard();
            folder.setId(nextId());
            folder.setTitle(folderName);
            folder.setFooter("" + groupedMat.get(dirPath).size());
            // Icon and thumb paths embed the card id, so a later request can name the card by id.
            folder.setIcon("vm/folder_thumb/" + folder.getId());
            folders.add(folder);

            for (DownloadTask fileInfo: fileList) {
                ImageCard media = new ImageCard();
                media.setId(nextId());
                media.setThumb("vm/media_thumb/" + media.getId());

                itemsById.put(media.getId(), fileInfo);

                List<ImageCard> items;

                if (!mediaByFolder.containsKey(folder.getId())) {
                    items = new ArrayList<>();
                    mediaByFolder.put(folder.getId(), items);
                } else {
                    items = mediaByFolder.get(folder.getId());
                }

                items.add(media);
            }
        }
    }

    /**
     * Appends without clearing; listDevices creates or clears the collections first. Images load
     * before videos, so image folders receive the lower ids.
     */
    public static void refresh() {
        ArrayList<DownloadTask> imageFiles = new ArrayList<>();
        ArrayList<DownloadTask> videoFiles = new ArrayList<>();

        MediaFileUtils.scanExternalStorage(AmoebaApplication.getInstance(), imageFiles, videoFiles);

        loadFolders(imageFiles, true);
        loadFolders(videoFiles, false);
    }

    /**
     * Returns a PNG stream for the task, or for the app icon when the task is null or no bitmap
     * could be produced, so callers always get a stream.
     */
    private static InputStream createThumbnail(DownloadTask task) {
        Bitmap bitmap = null;
        if (null != task) {
            if (task.getType() == 2) {
                String pathName = task.getPath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // 获取这个图片的宽和高，注意此处的bitmap为null
                BitmapFactory.decodeFile(pathName, options);
                // The first decode only fills outWidth and outHeight. Integer division happens
                // before Math.ceil, so 1000x800 gives ratios 5 and 4.
                int ratioWidth = (int) Math.ceil(options.outWidth / 172);
                int ratioHeight = (int) Math.ceil(options.outHeight / 172);
                // 如果超过指定大小的话就缩小它
                if (ratioWidth > 1 && ratioHeight > 1) {
                    // Scaling applies only when both ratios exceed 1; the larger becomes
                    // inSampleSize, 5 in the example. A 2000x300 image gives 11 and 1 and is
                    // decoded at full size.
                    if (ratioWidth > ratioHeight) {
                        options.inSampleSize = ratioWidth;
                    } else {
                        options.inSampleSize = ratioHeight;
                    }
                }
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(pathName, options);
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(task.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);

                // When the platform returns no frame, Glide is asked for a 172x172 bitmap with a
                // blocking get(), so this path must not run on the main thread; any exception
                // leads to the placeholder.
                if (bitmap == null) {
                    try {
                        bitmap = Glide.with(AmoebaApplication.getInstance())
                                .asBitmap()
                                .load(task.getPath())
                                .submit(172, 172)
                                .get();
                    } catch (Exception e) {}
                }
            }
        }

        if (null != bitmap) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            return new ByteArrayInputStream(os.toByteArray());
        }

        Bitmap placeholder = BitmapFactory.decodeResource(AmoebaApplication.getInstance().getResources(), R.mipmap.app_icon_no);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        placeholder.compress(Bitmap.CompressFormat.PNG, 100, os);
        return new ByteArrayInputStream(os.toByteArray());
    }

    /**
     * The dialog currently waiting for a transfer decision; a new request dismisses it, and each
     * button or cancel callback clears the field.
     */
    private static AmobaDialog permissionDialog;

    /**
     * The answer arrives asynchronously through listener; with no current activity the request is
     * refused at once.
     */
    @Override
    public void requestTransfer(NanoHTTPD.IHTTPSession request, ResultListener listener, String type) {
        Activity activity = ActivityHolder.getInstance().getActivity();

        if (activity != null) {
            activity.runOnUiThread(()->showPermissionDialog(activity, type, listener, request));
        } else {
            listener.onResult(request, false);
        }
    }

    /**
     * The activity must be a BaseActivity, since it is cast to reach the fragment manager. A
     * non-empty type is inserted into the message.
     */
    private static void showPermissionDialog(Activity activity, String type, ResultListener listener, NanoHTTPD.IHTTPSession request) {
        String message = activity.getString(R.string.webshare_album_permission_required);

        if (type != null && type.length() > 0) {
            message = activity.getString(R.string.webshare_album_permission_required_with_name, type);
        }

        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }

        permissionDialog = new AmobaDialog()
                .setMessage(message)
                .setNegativeButton(activity.getString(R.string.webshare_album_permission_deny), () -> onPermissionDenied(listener, request))
                .setPositiveButton(activity.getString(R.string.webshare_album_permission_grant), () -> onPermissionGranted(listener, request))
                .setCancelListener(() -> onPermissionCancelled(listener, request));

        permissionDialog.setPositiveEnabled(true);
        permissionDialog.show(((BaseActivity)activity).getSupportFragmentManager(), "WebshareAlbumPermissionDialog");
    }

    private static void onPermissionDenied(ResultListener listener, NanoHTTPD.IHTTPSession request) {
        listener.onResult(request, false);
        permissionDialog = null;
    }

    private static void onPermissionGranted(ResultListener listener, NanoHTTPD.IHTTPSession request) {
        listener.onResult(request, true);
        permissionDialog = null;
    }

    private static void onPermissionCancelled(ResultListener listener, NanoHTTPD.IHTTPSession request) {
        listener.onResult(request, false);
        permissionDialog = null;
    }

    /**
     * Rebuilds all three collections from a fresh scan on each call, so ids handed out earlier
     * stop resolving; a copy of the folder list is returned.
     */
    @Override
    public synchronized List<MessageCard> listDevices() {
        if (folders == null) {
            folders = new ArrayList<>();
            mediaByFolder = new HashMap<>();
            itemsById = new HashMap<>();
        } else {
            folders.clear();
            mediaByFolder.clear();
            itemsById.clear();
        }

        refresh();

        return new ArrayList<>(folders);
    }

    @Override
    public synchronized List<ImageCard> listPeersOf(long deviceId) {
        if (mediaByFolder != null) {
            return mediaByFolder.get(deviceId);
        }

        return null;
    }

    @Override
    public synchronized DownloadTask getResource(long resId) {
        if (itemsById != null && itemsById.containsKey(resId)) {
            return itemsById.get(resId);
        }

        return null;
    }

    /**
     * Produces the same PNG as a thumbnail request for the single resource: a scaled image, a
     * video frame, or the placeholder for an unknown id.
     */
    @Override
    public InputStream openFileStream(long id) {
        return createThumbnail(getResource(id));
    }

    /**
     * id is a folder card id; the folder's first media item supplies the picture, and an unknown
     * or empty folder gets the placeholder.
     */
    @Override
    public synchronized InputStream openThumbnailStream(long id) {
        if (mediaByFolder != null && mediaByFolder.containsKey(id)) {
            List<ImageCard> items = mediaByFolder.get(id);

            if (items != null && items.size() > 0) {
                ImageCard media = items.get(0);

                if (itemsById.containsKey(media.getId())) {
                    return createThumbnail(itemsById.get(media.getId()));
                }
            }
        }

        return createThumbnail((DownloadTask) null);
    }

    /**
     * Paths come back in input order; ids that are not numbers or not in the latest scan are
     * skipped, so the list can be shorter than the input.
     */
    @Override
    public synchronized List<String> resolveNames(String[] resIds) {
        List<String> fileNames = new ArrayList<>();

        if (resIds != null) {
            for (String resId: resIds) {
                DownloadTask task = findTask(resId);
                if (task != null) {
                    fileNames.add(task.getPath());
                }
            }
        }

        return fileNames;
    }

    /**
     * For each id, deletes the underlying file and, on success, removes its database rows and
     * notifies the media scanner. The first unknown id, failed delete or exception returns false,
     * and files deleted before it stay deleted. A null array returns true.
     */
    @Override
    public synchronized boolean hasPermissions(String[] resIds) {
        if (resIds != null) {
            for (String resId : resIds) {
                DownloadTask task = findTask(resId);
                if (task == null) {
                    return false;
                }

                String filepath = task.getPath();

                try {
                    File file = new File(filepath);
                    boolean result = file.delete();

                    Context context = AmoebaApplication.getInstance();

                    if (result) {
                        FileDbManager.getInstance().deleteFilesByPath(filepath);
                        MediaFileUtils.notifyMediaScanner(context, filepath);
                        AlogLogger.debug("AMB_TRANS_WebShareManager", "onDeleteMedia: succeed to delete file: " + filepath);
                    } else {
                        // A failed delete of a file outside external storage also shows a toast on
                        // the UI thread when an activity is available.
                        if (FileActions.isOutsideExternalStorage(context, filepath)) {
                            Activity activity = ActivityHolder.getInstance().getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(() -> showNoSdcardToast(context));
                            }
                        }

                        AlogLogger.error("AMB_TRANS_WebShareManager", "onDeleteMedia: failed to delete file: " + filepath);

                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AlogLogger.error("AMB_TRANS_WebShareManager", "onDeleteMedia: failed to delete file: " + filepath);
                    return false;
                }
            }
        }

        return true;
    }

    private DownloadTask findTask(String resId) {
        try {
            return getResource(Long.parseLong(resId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The instance is created on first use of getInstance, relying on the JVM's
     * class-initialization locking.
     */
    private static class Holder {
        private static WebShareManager instance = new WebShareManager();
    }

    private static void showNoSdcardToast(Context context) {
        ToastUtil.showShortToast(context, context.getString(R.string.not_support_sd));
    }
}
