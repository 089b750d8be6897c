/*
 * Checks FileSorter.sort against a three-file sample whose names, sizes and order values each rank
 * the files differently. Sort reorders the list it is handed, in place, according to an int code.
 * Each of the first three tests sorts the same list twice, so the second sort starts from the
 * first one's result and must still reach its own order. The last test checks that a checked task
 * leads, and that an unknown code leaves the list as it was.
 */
package com.iqiyi.amoeba.filepicker.fileops;

import static org.junit.Assert.assertEquals;

import com.iqiyi.amoeba.common.data.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileSorterTest {

    /**
     * Builds a task with a path in one folder. The time argument goes into order, and the time
     * tests below show order is the value those codes compare.
     */
    private static DownloadTask task(String name, long size, long modified) {
        DownloadTask task = new DownloadTask();
        task.setName(name);
        task.setPath("/sdcard/Movies/" + name);
        task.setSize(size);
        task.order = modified;
        return task;
    }

    private static List<String> names(List<DownloadTask> tasks) {
        List<String> names = new ArrayList<>();
        for (DownloadTask task : tasks) {
            names.add(task.getName());
        }
        return names;
    }

    private static List<DownloadTask> sample() {
        return new ArrayList<>(Arrays.asList(
                task("clip10.mp4", 300, 1000),
                task("Beach.mp4", 100, 3000),
                task("clip2.mp4", 200, 2000)));
    }

    @Test
    public void byNameBothWays() {
        List<DownloadTask> list = sample();
        FileSorter.sort(list, 10);
        // Numbers inside names compare as numbers, letters ignore case.
        assertEquals(Arrays.asList("Beach.mp4", "clip2.mp4", "clip10.mp4"), names(list));

        FileSorter.sort(list, 15);
        assertEquals(Arrays.asList("clip10.mp4", "clip2.mp4", "Beach.mp4"), names(list));
    }

    @Test
    public void bySizeBothWays() {
        List<DownloadTask> list = sample();
        FileSorter.sort(list, 13);
        assertEquals(Arrays.asList("clip10.mp4", "clip2.mp4", "Beach.mp4"), names(list));

        FileSorter.sort(list, 14);
        assertEquals(Arrays.asList("Beach.mp4", "clip2.mp4", "clip10.mp4"), names(list));
    }

    @Test
    public void byTimeBothWays() {
        List<DownloadTask> list = sample();
        // Code 11 gives Beach (3000), clip2 (2000), clip10 (1000), largest order value first; code
        // 16 gives the reverse.
        FileSorter.sort(list, 11);
        assertEquals(Arrays.asList("Beach.mp4", "clip2.mp4", "clip10.mp4"), names(list));

        FileSorter.sort(list, 16);
        assertEquals(Arrays.asList("clip10.mp4", "clip2.mp4", "Beach.mp4"), names(list));
    }

    @Test
    public void selectedFilesComeFirstAndUnknownCodesKeepTheOrder() {
        List<DownloadTask> list = sample();
        // Index 2 is clip2. Code 13 alone would put clip10 (size 300) first, so clip2 leading
        // shows the checked flag outranks size.
        list.get(2).checked = true;
        FileSorter.sort(list, 13);
        assertEquals("clip2.mp4", list.get(0).getName());

        List<DownloadTask> unchanged = sample();
        FileSorter.sort(unchanged, 99);
        // A fresh sample supplies the expected names, because sort changed only the list it was
        // given.
        assertEquals(names(sample()), names(unchanged));
    }
}
