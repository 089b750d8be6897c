/*
 * Checks that FileGroupBuilder.buildGroups turns picture tasks into albums sorted by name. Each
 * album keeps its paths in input order, with the first path as its cover. Each album's first grid
 * slot is recorded in the DownloadManager singleton's count map, keyed by album id.
 */
package com.iqiyi.amoeba.filepicker.group;

import static org.junit.Assert.assertEquals;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.filepicker.model.ImageFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileGroupBuilderTest {

    /**
     * The album id goes in the quality field and the album name in the format field; these are the
     * fields buildGroups groups by here.
     */
    private static DownloadTask picture(String path, int album, String albumName) {
        DownloadTask task = new DownloadTask();
        task.setPath(path);
        task.setQuality(album);
        task.setFormat(albumName);
        return task;
    }

    @Test
    public void picturesAreGroupedByAlbumInNameOrder() {
        List<ImageFolder> groups = FileGroupBuilder.buildGroups(RuntimeEnvironment.getApplication(), Arrays.asList(
                picture("/sdcard/DCIM/Camera/1.jpg", 7, "Camera"),
                picture("/sdcard/Pictures/Beach/2.jpg", 3, "Beach"),
                picture("/sdcard/DCIM/Camera/3.jpg", 7, "Camera")));

        assertEquals(2, groups.size());
        assertEquals("Beach", groups.get(0).getName());
        assertEquals(Arrays.asList("/sdcard/Pictures/Beach/2.jpg"), groups.get(0).getPaths());
        assertEquals("Camera", groups.get(1).getName());
        assertEquals(Arrays.asList("/sdcard/DCIM/Camera/1.jpg", "/sdcard/DCIM/Camera/3.jpg"), groups.get(1).getPaths());
        assertEquals("/sdcard/DCIM/Camera/1.jpg", groups.get(1).getCoverPath());

        // Each album's first grid slot follows the rows the albums before it take.
        assertEquals(Integer.valueOf(0), DownloadManager.getInstance().getCountMap().get(3));
        // Beach (id 3) comes first by name and starts at slot 0; Camera (id 7) starts at 6,
        // although Beach holds a single picture.
        assertEquals(Integer.valueOf(6), DownloadManager.getInstance().getCountMap().get(7));
    }
}
