/*
 * Builds the tracking parameters rPage, subPage, block and rseat for a fragment in a host
 * activity, and posts page-view and page-leave events through QosReporter. Both report methods
 * start from buildReportParams. That method picks values by the fragment's runtime type and takes
 * the block from getBlockName, which reads the host's page mode. On a visible page, reportPageView
 * posts a time event for the page values held in PrefsHolder (S2 and sub rpage), then stores its
 * own rseat there as S4. Only after that does it post the player-start event, which reads S4.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.app.Activity;

import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;

import java.util.HashMap;
import java.util.Map;

public class PageReporter {

    /**
     * Reporting is skipped only when the fragment is null, because that is the only case that
     * yields null params. The order matters: S4 is written before postPlayerStart reads it. So a
     * visible page sends its new rseat, while a hidden page sends whatever S4 was last stored.
     */
    public static void reportPageView(Object fragment, boolean isPageVisible, Activity activity) {
        Map<String, String> parms = buildReportParams(fragment, isPageVisible, activity);
        if (parms == null) {
            return;
        }
        if (isPageVisible) {
            QosReporter.getInstance().postTimeQos(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getSubRpage());
            PrefsHolder.getInstance().setS4(parms.get("rseat"));
        }
        QosReporter.getInstance().postPlayerStart(parms.get("rPage"), parms.get("block"), parms.get("subPage"), PrefsHolder.getInstance().getS4());
        if(isPageVisible) {
            // Item-show events go out only for a visible page.
            QosReporter.getInstance().postItemShow(parms.get("rPage"), parms.get("subPage"), parms.get("block"));
        }
    }



    /**
     * Passing isPageVisible=false changes only rseat, which this method never reads. Unlike
     * reportPageView, the time event here uses this fragment's own rPage and subPage, not the
     * PrefsHolder values.
     */
    public static void reportPageLeave(Object fragment, Activity activity) {
        Map<String, String> parms = buildReportParams(fragment, false, activity);
        if (parms != null) {
            QosReporter.getInstance().postTimeQos(parms.get("rPage"), parms.get("subPage"));
        }
    }

    /**
     * 根据页面类型收集 rPage、subPage、block 与 rseat 埋点参数
     */
    public static Map<String, String> buildReportParams(Object object, boolean isPageVisible, Activity activity) {
        // A null object is the only input that returns null. An unrecognised type still gets a
        // full map, with rPage, subPage and rseat as empty strings and only block filled.
        if (object == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        String rPage = "";
        String subPage = "";
        String rseat = "";
        String block = getBlockName(activity);;
        // Types are tested in this order, so an object that is an instance of several listed types
        // takes the first matching branch. Not every branch fills every field: AlbumFolderFragment
        // leaves rPage empty, and the last three types leave subPage empty.
        if (object instanceof ChildAppFragment) {
            ChildAppFragment fragment = (ChildAppFragment)object;
            rPage = fragment.getPageName(activity);
            subPage = fragment.getPageTag(activity);
            // ChildAppFragment and ImageFragment get their rseat only when visible; every other
            // listed type sets rseat regardless of visibility.
            rseat = isPageVisible? TrackingKeys.RSEAT_CHILD_APP : "";
        } else if (object instanceof FileGridFragment) {
            FileGridFragment fragment = (FileGridFragment)object;
            rPage = fragment.getPageName(activity);
            subPage = fragment.getPageTag(activity);
            // getFileType() is read here. A return of 0 selects the list rseat, anything else
            // the grid rseat.
            rseat = ((FileGridFragment)object).getFileType() == 0 ? TrackingKeys.RSEAT_FILE_LIST : TrackingKeys.RSEAT_FILE_GRID;
        } else if (object instanceof ImageFragment) {
            ImageFragment fragment = (ImageFragment)object;
            rPage = fragment.getPageName(activity);
            subPage = fragment.getPageTag(activity);
            rseat = isPageVisible? TrackingKeys.RSEAT_IMAGE : "";
        } else if (object instanceof PhotoPickerFragment) {
            PhotoPickerFragment fragment = (PhotoPickerFragment)object;
            rPage = fragment.getPageName(activity);
            subPage = fragment.getPageTag(activity);
            rseat = TrackingKeys.RSEAT_PHOTO;
        } else if (object instanceof AlbumFolderFragment) {
            AlbumFolderFragment fragment = (AlbumFolderFragment)object;
            subPage = fragment.getPageTag(activity);
            rseat = TrackingKeys.RSEAT_ALBUM_FOLDER;
        } else if (object instanceof AppListFragment) {
            AppListFragment fragment = (AppListFragment)object;
            rPage = fragment.getPageName(activity);
            rseat = TrackingKeys.RSEAT_APP_LIST;
        } else if (object instanceof VideoListFragment) {
            VideoListFragment fragment = (VideoListFragment)object;
            rPage = fragment.getPageName(activity);
            rseat = TrackingKeys.RSEAT_VIDEO_LIST;
        } else if (object instanceof FileBrowserFragment) {
            FileBrowserFragment fragment = (FileBrowserFragment)object;
            rPage = fragment.getPageName(activity);
            rseat = TrackingKeys.RSEAT_FILE_BROWSER;
        }
        map.put("rPage", rPage);
        map.put("subPage", subPage);
        map.put("block", block);
        map.put("rseat", rseat);
        return map;
    }

    /**
     * A host that is not a PausableActivity, or a page mode other than 0, 1 or 2, gives an empty
     * block; for example, mode 1 gives BLOCK_SECONDARY.
     */
    public static String getBlockName(Activity activity) {
        if (!(activity instanceof PausableActivity)) {
            return "";
        }
        switch (((PausableActivity)activity).getPageMode()) {
            case 0:
                return TrackingKeys.BLOCK_PRIMARY;
            case 1:
                return TrackingKeys.BLOCK_SECONDARY;
            case 2:
                return TrackingKeys.BLOCK_TERTIARY;
            default:
                return "";
        }
    }
}
