/*
 * Keeps one shared, lazily created instance that holds a path-keyed map of tasks and several task
 * lists: record, download, search, pending and visible. Callers fill the lists through setters or
 * direct field access and read them by position. Every method that changes the map sets a dirty
 * flag, which only setDirty clears. Other methods copy play position and play time between the
 * download and record lists, and compare how many tasks in each list share one value. Nothing here
 * is synchronized, so callers share the same unguarded state.
 */
package com.iqiyi.amoeba.common.data;

import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.util.FileConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class DownloadManager {

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Clamps the processor count plus one to the range 2..8: 1 CPU gives 2, 4 CPUs give 5, and 16
     * CPUs give 8.
     */
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount + 1, 8));
    public static Executor executor = TaskExecutor.executor;
    public static boolean isPaused = false;
    public static boolean showVipMark = true;

    /**
     * Set to true by each change to taskMap and by clearing it; only setDirty resets it, so
     * readers call isDirty to learn whether the map changed since they last reset it.
     */
    boolean dirty = false;

    /**
     * Keyed by DownloadTask.getPath(), so two tasks with the same path cannot both be present.
     */
    Map<String, DownloadTask> taskMap = new HashMap<>();
    List<DownloadTask> recordTasks = new ArrayList<>();
    List<DownloadTask> downloadTasks = new ArrayList<>();
    /**
     * Stays null until setSearchResults is called, so the readers below check for null before
     * indexing.
     */
    List<DownloadTask> searchResults = null;
    public List<DownloadTask> selectedTasks = null;
    List<DownloadTask> pendingTasks = null;

    /**
     * LinkedHashMap keeps types in the order of their first putCount, and iteration follows that
     * order.
     */
    public Map<Integer, Integer> countMap = new LinkedHashMap<>();

    public List<DownloadTask> visibleTasks = new ArrayList<>();
    public boolean hasRecent = false;
    public boolean hasFavorite = false;
    public boolean hasDownload = false;
    public boolean hasCache = false;
    /** True while the web share file picker is open. */
    public boolean shareMode = false;
    private String playingPath = "";

    static DownloadManager instance;

    /**
     * Creates the instance on first call and returns the same object after that.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }

        return instance;
    }

    /**
     * A task whose path is already a key is ignored: the earlier task stays, and dirty is not set.
     */
    public void addTask(DownloadTask task) {
        if (task == null) {
            return;
        }

        if (!taskMap.containsKey(task.getPath())) {
            taskMap.put(task.getPath(), task);
            dirty = true;
        }
    }

    /**
     * Returns null for a negative position or one past the end, so callers need no bounds check of
     * their own.
     */
    public DownloadTask getVisibleTask(int position) {
        if (null != visibleTasks && visibleTasks.size() > 0 && position <= visibleTasks.size() - 1 && position >= 0) {
            return visibleTasks.get(position);
        }

        return null;
    }

    public void removeVisibleTask(DownloadTask targetTask) {
        visibleTasks.remove(targetTask);
    }

    /**
     * Sets dirty even when no task with that path was present.
     */
    public void removeTask(DownloadTask task) {
        if (task == null) {
            return;
        }

        taskMap.remove(task.getPath());
        dirty = true;
    }

    public void removeTaskByPath(String path) {
        taskMap.remove(path);
        dirty = true;
    }

    public boolean containsTask(DownloadTask downloadTask) {
        if (taskMap == null) {
            return false;
        }

        if (downloadTask == null) {
            return false;
        }

        return taskMap.containsKey(downloadTask.getPath());
    }

    public boolean containsPath(String path) {
        if (taskMap == null) {
            return false;
        }

        return taskMap.containsKey(path);
    }

    /**
     * Returns the live map, so changes made through it do not set dirty.
     */
    public Map<String, DownloadTask> getTaskMap() {
        return taskMap;
    }

    /**
     * Copies the values before clearing, so the returned list still holds every task that was in
     * the map.
     */
    public List<DownloadTask> takeAllTasks() {
        List<DownloadTask> taskList = new ArrayList<>(taskMap.values());
        taskMap.clear();
        dirty = true;

        return taskList;
    }

    /**
     * A new list each call; the task objects are the same ones the map holds.
     */
    public List<DownloadTask> getAllTasks() {
        return new ArrayList<>(taskMap.values());
    }

    /**
     * Sets one flag on the FileChange for each type code found among the mapped tasks. For
     * example, tasks of types 2 and 11 set videoChange and docChange. Codes with no case are
     * skipped, and an empty map returns a FileChange with no flag set.
     */
    public FileChange countByType() {
        List<DownloadTask> allTasks = new ArrayList<>(taskMap.values());
        FileChange change = new FileChange();

        for (DownloadTask task : allTasks) {
            int type = task.getType();
            switch (type) {
                case 2:
                    change.videoChange = true;
                    break;
                case 3:
                    change.audioChange = true;
                    break;
                case 4:
                    change.photoChange = true;
                    break;
                case 5:
                    change.apkChange = true;
                    break;
                case 10:
                    change.zipChange = true;
                    break;
                case 11:
                    change.docChange = true;
                    break;
                case 12:
                    change.ebookChange = true;
                    break;
                case 13:
                    change.receiveOthersChange = true;
                    break;
            }
        }

        AlogLogger.debug(FileConstants.logTag, change.toString());

        return change;
    }

    public void clearTasks() {
        taskMap.clear();
        dirty = true;
    }

    public void setRecordTasks(List<DownloadTask> recordTasks) {
        this.recordTasks = recordTasks;
    }

    public List<DownloadTask> getRecordTasks() {
        return recordTasks;
    }

    public void removeRecordTask(DownloadTask task) {
        recordTasks.remove(task);
    }

    /**
     * Keeps the first count stored for a type; later calls for the same type are ignored.
     */
    public void putCount(Integer type, Integer count) {
        if (!countMap.containsKey(type)) {
            countMap.put(type, count);
        }
    }

    public Map<Integer, Integer> getCountMap() {
        return countMap;
    }

    /**
     * Copies non-zero values between tasks with equal paths, in both directions, and only into
     * tasks whose value is still 0, so a non-zero value is never overwritten. For example, a
     * download task with path P and pos 5000 gives 5000 to a record task with path P and pos 0.
     * Each task in both lists must have a non-null path when it is compared.
     */
    public void syncTaskFields() {
        for (DownloadTask task : downloadTasks) {
            if (task != null && task.getPos() != 0) {
                for (DownloadTask taskRecord : recordTasks) {
                    if (taskRecord != null && taskRecord.getPos() == 0 && task.getPath().equals(taskRecord.getPath())) {
                        taskRecord.setPos(task.getPos());
                    }
                }
            }

            if (task != null && task.getPlayTime() != 0) {
                for (DownloadTask taskRecord : recordTasks) {
                    if (taskRecord != null && taskRecord.getPlayTime() == 0 && task.getPath().equals(taskRecord.getPath())) {
                        taskRecord.setPlayTime(task.getPlayTime());
                    }
                }
            }
        }

        // The second pass runs the other way, from records into download tasks, so a value known
        // on either side ends up on both.
        for (DownloadTask task : recordTasks) {
            if (task != null && task.getPos() != 0) {
                for (DownloadTask taskRecord : downloadTasks) {
                    if (taskRecord != null && taskRecord.getPos() == 0 && task.getPath().equals(taskRecord.getPath())) {
                        taskRecord.setPos(task.getPos());
                    }
                }
            }

            if (task != null && task.getPlayTime() != 0) {
                for (DownloadTask taskDownload : downloadTasks) {
                    if (taskDownload != null && taskDownload.getPlayTime() == 0 && task.getPath().equals(taskDownload.getPath())) {
                        taskDownload.setPlayTime(task.getPlayTime());
                    }
                }
            }
        }
    }

    public List<DownloadTask> getDownloadTasks() {
        return downloadTasks;
    }

    public void setDownloadTasks(List<DownloadTask> downloadTasks) {
        this.downloadTasks = downloadTasks;
    }

    public DownloadTask getDownloadTask(int position) {
        if (downloadTasks != null && position >= 0 && position < downloadTasks.size()) {
            return downloadTasks.get(position);
        }

        return null;
    }

    public void removeDownloadTask(DownloadTask task) {
        downloadTasks.remove(task);
    }

    /**
     * Counts record tasks whose playTime equals the argument, then counts map entries with the
     * same playTime. Returns true as soon as the map count reaches the record count. For example,
     * 2 matching records and 3 matching entries give true at the second entry, while 1 matching
     * entry gives false. The result is false when the map is empty or no record matches.
     */
    public boolean hasPlayTime(long playTime) {
        int playNum = 0;
        int cardPlayNum = 0;
        for (DownloadTask task : recordTasks) {
            if (task.getPlayTime() == playTime) {
                playNum++;
            }
        }
        // Returns before the map loop, so an empty map gives false whatever the record count is.
        if (taskMap == null || taskMap.size() == 0) {
            return false;
        }

        if (taskMap != null) {
            for (Map.Entry<String, DownloadTask> task : taskMap.entrySet()) {
                if (task.getValue().getPlayTime() == playTime) {
                    cardPlayNum++;
                    if (playNum == cardPlayNum) {
                        return true;
                    }
                }
            }
        }

        return cardPlayNum == playNum && cardPlayNum != 0;
    }

    /**
     * Works like hasPlayTime, but compares pos and counts the download list instead of the record
     * list.
     */
    public boolean hasPos(long pos) {
        int posNum = 0;
        int posPlayNum = 0;
        for (DownloadTask task : downloadTasks) {
            if (task.getPos() == pos) {
                posNum++;
            }
        }
        if (taskMap == null || taskMap.size() == 0) {
            return false;
        }

        if (taskMap != null) {
            for (Map.Entry<String, DownloadTask> task : taskMap.entrySet()) {
                if (task.getValue().getPos() == pos) {
                    posPlayNum++;
                    if (posNum == posPlayNum) {
                        return true;
                    }
                }
            }
        }

        return posPlayNum == posNum && posPlayNum != 0;
    }

    public void setSearchResults(List<DownloadTask> searchResults) {
        this.searchResults = searchResults;
    }

    public DownloadTask getSearchResult(int position) {
        if (searchResults != null && position >= 0 && position < searchResults.size()) {
            return searchResults.get(position);
        }

        return null;
    }

    /**
     * Matches by substring, so a path of "a/b" finds "/x/a/b.mp4" and the first such task wins.
     * Returns 0 when there are no results or the path is null or empty, and -1 when no task
     * matches.
     */
    public int indexOfSearchResult(String path) {
        if (searchResults == null || searchResults.size() <= 0 || path == null || path.isEmpty()) {
            return 0;
        }

        int pos = -1;
        for (DownloadTask task : searchResults) {
            pos++;
            if (task != null && task.getPath().contains(path)) {
                return pos;
            }
        }

        return -1;
    }

    /**
     * Follows the same rules as indexOfSearchResult, applied to visibleTasks: 0 for an empty list
     * or an empty path, -1 for no match.
     */
    public int indexOfVisibleTask(String path) {
        if (visibleTasks == null || visibleTasks.size() <= 0 || path == null || path.isEmpty()) {
            return 0;
        }

        int pos = -1;
        for (DownloadTask task : visibleTasks) {
            pos++;
            if (task != null && task.getPath().contains(path)) {
                return pos;
            }
        }

        return -1;
    }

    public List<DownloadTask> getSearchResults() {
        return searchResults;
    }

    public void setPendingTasks(List<DownloadTask> pendingTasks) {
        this.pendingTasks = pendingTasks;
    }

    public DownloadTask getPendingTask(int position) {
        if (pendingTasks != null && position >= 0 && position < pendingTasks.size()) {
            return pendingTasks.get(position);
        }

        return null;
    }

    public List<DownloadTask> getPendingTasks() {
        return pendingTasks;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public String getPlayingPath() {
        return playingPath;
    }

    public void setPlayingPath(String playingPath) {
        this.playingPath = playingPath;
    }
}
