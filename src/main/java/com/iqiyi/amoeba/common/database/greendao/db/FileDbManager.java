/*
 * Wraps one greenDAO session over the app's SQLite database and gives typed reads, writes and
 * deletes for scanned files (DownloadTask), download records (FileEntry), web marks (ItemInfo),
 * video cards (CardData), search history (HistoryItem), video notes (VideoInfo) and note groups
 * (PlayRecord). Callers get the single instance from getInstance and must call init once before
 * any method that uses the session. Writes go through daoSession.runInTx, which runs the body on
 * the calling thread inside one transaction; the bodies catch and log exceptions around each
 * insert or delete, so one failing row does not abort the rest. Locking is split: most file and
 * download methods use the instance monitor, while web-mark, video-card and some video-note
 * methods use their own lock objects, so those groups do not block each other. Query failures are
 * logged and mostly become an empty list, false or null rather than an exception.
 */
package com.iqiyi.amoeba.common.database.greendao.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.iqiyi.amoeba.common.data.CardData;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.data.HistoryItem;
import com.iqiyi.amoeba.common.data.ItemInfo;
import com.iqiyi.amoeba.common.data.PlayRecord;
import com.iqiyi.amoeba.common.data.VideoInfo;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.DateUtil;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.common.widget.FlowLayout.TagOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class FileDbManager {
    /**
     * Null until init runs; every database method below reads it, and init replaces it if called
     * again.
     */
    private DaoSession daoSession;
    /**
     * Held only by saveDownloadFilesInternal; the other FileEntry methods lock the instance
     * monitor instead, so the two do not exclude each other.
     */
    private Object downloadLock = new Object();
    /**
     * Taken by every ItemInfo method; none of them holds the instance monitor, so web-mark work
     * can run while a synchronized file method is in progress.
     */
    private Object webMarkLock = new Object();
    /**
     * Taken by every CardData method, independently of the instance monitor.
     */
    private Object videoCardLock = new Object();
    /**
     * Taken only by saveVideoNotes, its body and the two note delete methods; saveVideoNote and
     * the note queries lock the instance monitor instead.
     */
    private Object videoNoteLock = new Object();

    /**
     * The holder class is initialised by the JVM on the first call, so the instance is created
     * once even if several threads call this at the same time.
     */
    public static FileDbManager getInstance() {
        return FileDbManager.SingletonHolder.instance;
    }

    /**
     * Opens or creates the database file named ameoba.db through the helper and starts a new
     * session on it. Not synchronized; a second call builds a new helper and session that later
     * calls will use.
     */
    public void init(Context context) {
        UpgradeOpenHelper helper = new UpgradeOpenHelper(context, "ameoba.db");
        SQLiteDatabase db = helper.getWritableDatabase();
        this.daoSession = new DaoMaster(db).newSession();
    }

    /**
     * Null or empty lists are ignored. The removals share one transaction while the instance
     * monitor is held, and the synchronized delete helpers re-enter that monitor on the same
     * thread.
     */
    public synchronized void deleteFiles(final List<DownloadTask> entrys) {
        if (entrys != null && entrys.size() > 0) {
            this.daoSession.runInTx(() -> FileDbManager.this.deleteFileEntries(entrys));
        }
    }

    private void deleteFileEntries(List<DownloadTask> entrys) {
        Iterator iterator = entrys.iterator();

        while(iterator.hasNext()) {
            DownloadTask info = (DownloadTask)iterator.next();
            File file = new File(info.getPath());
            // Decided from the file system at call time: a path that no longer exists on disk is
            // not a directory, so it takes the single-path branch, which also clears its FileEntry
            // rows.
            if (file.isDirectory()) {
                this.deleteFilesUnderDir(info.getPath());
            } else {
                this.deleteFilesByPath(info.getPath());
            }
        }

    }

    /**
     * Not synchronized, so it can run while a synchronized write on this instance is in progress;
     * the builder is created before the try block.
     */
    public List<DownloadTask> queryFilesByType(int type) {
        QueryBuilder builder = this.daoSession.queryBuilder(DownloadTask.class);

        try {
            return builder.where(FileInfoDao.Properties.Type.eq(type)).list();
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", "queryFilesByBuilder: " + type + " Exception");
            return new ArrayList();
        }
    }

    public synchronized List<DownloadTask> queryAllFiles() {
        QueryBuilder builder = this.daoSession.queryBuilder(DownloadTask.class);

        try {
            return builder.list();
        } catch (Exception e) {
            return new ArrayList();
        }
    }

    /**
     * Every where call is ANDed with the others, so each filter narrows the result further.
     * Example: video false, key abc, filters 100 and 102 give rows whose Name contains abc, whose
     * Order is at or after one week ago, and whose Size is at least 52428800, sorted by Size
     * descending.
     */
    public synchronized List<DownloadTask> searchFiles(boolean video, String key, List<TagOption> filters) {
        try {
            QueryBuilder builder = this.daoSession.queryBuilder(DownloadTask.class);
            if (video) {
                builder.where(FileInfoDao.Properties.Type.eq(5));
            }

            // The key is put into the pattern as given, so % and _ inside it act as SQL wildcards;
            // an empty key gives %%, which matches every name.
            builder.where(FileInfoDao.Properties.Name.like("%" + key + "%"));
            Iterator iterator = filters.iterator();

            while(iterator.hasNext()) {
                TagOption option = (TagOption)iterator.next();
                // Cases are grouped by the condition they add, not by number. Values 1, 2 and any
                // value not listed add no condition, and the last case needs no break because
                // nothing follows it.
                switch(option.value) {
                    case 0:
                        // all types except the listed ones
                        builder.where(FileInfoDao.Properties.Type.notIn(4, 5, 3, 1));
                        break;
                    case 1:
                    case 2:
                    default:
                        break;
                    case 3:
                    case 4:
                    case 5:
                        // The option value itself is used as the Type, so values 3, 4 and 5 select
                        // exactly those types.
                        builder.where(FileInfoDao.Properties.Type.eq(option.value));
                        break;
                    case 100:
                        // Order is the file's last-modified time (LAST_MODIFY_TIME), the one the scan fills.
                        builder.where(FileInfoDao.Properties.Order.ge(DateUtil.getOneWeekAgoMillis()));
                        break;
                    case 101:
                        // Same comparison as value 100 but against the three-month threshold from
                        // DateUtil, so it keeps an older and wider range of rows.
                        builder.where(FileInfoDao.Properties.Order.ge(DateUtil.getThreeMonthsAgoMillis()));
                        break;
                    case 102:
                        // 52428800 is 50 × 1024 × 1024 bytes. This is the only option that sets an
                        // ordering, largest file first.
                        builder.where(FileInfoDao.Properties.Size.ge(52428800)).orderDesc(FileInfoDao.Properties.Size);
                }
            }

            return builder.list();
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", "search Exception");
            return new ArrayList();
        }
    }

    /**
     * Prefix match on Path: the root directory string followed by % keeps every path that begins
     * with it, files in subfolders included. Also not synchronized.
     */
    public List<DownloadTask> queryFilesInDefaultDir(int type) {
        try {
            QueryBuilder builder = this.daoSession.queryBuilder(DownloadTask.class);
            builder.where(FileInfoDao.Properties.Type.eq(type));
            builder.where(FileInfoDao.Properties.Path.like(StoragePaths.getRootDir() + "%"));
            return builder.list();
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
            return new ArrayList();
        }
    }

    /**
     * Exact match on the Extra column; several rows come back if they share the same value.
     */
    public synchronized List<DownloadTask> queryFilesByKey(String key) {
        try {
            QueryBuilder<DownloadTask> builder = this.daoSession.queryBuilder(DownloadTask.class);
            builder.where(FileInfoDao.Properties.Extra.eq((Object) key));
            return builder.list();
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
            return new ArrayList();
        }
    }

    /**
     * SQL keeps Type 5 rows whose Path contains name and whose Size is at least size; the duration
     * test then runs in memory. Example: size 1000, duration 60 keeps a row of size 2000 lasting
     * 90 seconds and drops one of size 2000 lasting 30 seconds.
     */
    public synchronized List<DownloadTask> queryLargeFilesByName(String name, long size, long duration) {
        try {
            QueryBuilder<DownloadTask> builder = this.daoSession.queryBuilder(DownloadTask.class);
            builder.where(FileInfoDao.Properties.Type.eq(5));
            builder.where(FileInfoDao.Properties.Path.like("%" + name + "%"));
            builder.where(FileInfoDao.Properties.Size.ge(size));
            List<DownloadTask> temp = builder.list();
            List<DownloadTask> result = new ArrayList();
            if (temp != null) {
                Iterator iterator = temp.iterator();

                while(iterator.hasNext()) {
                    DownloadTask info = (DownloadTask)iterator.next();
                    if (info.getDurationSeconds() >= duration) {
                        result.add(info);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
            return new ArrayList();
        }
    }

    /**
     * The match is on the whole Path, so name can also hit a directory name along it. Rows of Type
     * 14 are left out, and the rest come back lowest Type first with no order set within a Type.
     */
    public synchronized List<DownloadTask> queryFilesByNameOrdered(String name) {
        try {
            QueryBuilder<DownloadTask> builder = this.daoSession.queryBuilder(DownloadTask.class);
            builder.where(FileInfoDao.Properties.Path.like("%" + name + "%"));
            builder.orderAsc(FileInfoDao.Properties.Type);
            builder.where(FileInfoDao.Properties.Type.notEq(14));
            return builder.list();
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
            return new ArrayList();
        }
    }

    /**
     * Same two-stage filter as queryLargeFilesByName, without the path condition, so it scans all
     * Type 5 rows at or above size.
     */
    public synchronized List<DownloadTask> queryLargeFiles(long size, long duration) {
        try {
            QueryBuilder<DownloadTask> builder = this.daoSession.queryBuilder(DownloadTask.class);
            builder.where(FileInfoDao.Properties.Type.eq(5));
            builder.where(FileInfoDao.Properties.Size.ge(size));
            List<DownloadTask> temp = builder.list();
            List<DownloadTask> result = new ArrayList();
            if (temp != null) {
                Iterator iterator = temp.iterator();

                while(iterator.hasNext()) {
                    DownloadTask info = (DownloadTask)iterator.next();
                    if (info.getDurationSeconds() >= duration) {
                        result.add(info);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
            return new ArrayList();
        }
    }

    /**
     * Each row is inserted or replaced by primary key in one transaction; a failing row is logged
     * and skipped while the others commit. A null list throws from the iterator inside the
     * transaction, and runInTx passes that exception on to the caller.
     */
    public synchronized void saveFiles(final List<DownloadTask> entrys) {
        this.daoSession.runInTx(() -> FileDbManager.this.saveFilesInternal(entrys));
    }

    private void saveFilesInternal(List<DownloadTask> entrys) {
        Iterator iterator = entrys.iterator();

        while(iterator.hasNext()) {
            DownloadTask info = (DownloadTask)iterator.next();

            try {
                this.daoSession.insertOrReplace(info);
            } catch (Exception e) {
                AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
            }
        }

    }

    public synchronized void saveFile(final DownloadTask info) {
        // The early return needs all three: a non-null info, a non-null path and no file at that
        // path on disk. Only then is the write dropped, so no entry is stored for a file that is
        // missing; a null info or null path goes on to the insert.
        if (info != null && info.getPath() != null && !(new File(info.getPath())).exists()) {
            return;
        }

        this.daoSession.runInTx(() -> FileDbManager.this.saveFileInternal(info));
    }

    private void saveFileInternal(DownloadTask info) {
        try {
            this.daoSession.insertOrReplace(info);
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    /**
     * The delete runs outside any transaction and saveFiles opens its own afterwards, so if the
     * save fails the old rows of that type stay deleted. Both steps hold the instance monitor, so
     * no other synchronized method of this instance runs between them.
     */
    public synchronized void replaceFilesByType(int type, List<DownloadTask> entrys) {
        this.deleteFilesByType(type);
        this.saveFiles(entrys);
    }

    /**
     * Unlike replaceFilesByType, removals and additions share one transaction.
     */
    public synchronized void replaceFiles(final List<DownloadTask> deletedEntries, final List<DownloadTask> addedEntries) {
        this.daoSession.runInTx(() -> FileDbManager.this.replaceFilesInternal(deletedEntries, addedEntries));
    }

    private void replaceFilesInternal(List<DownloadTask> deletedEntrys, List<DownloadTask> addedEntries) {
        // Deletions run before insertions, so a path present in both lists ends up stored with the
        // added entry's data.
        if (deletedEntrys != null) {
            Iterator deletedIterator = deletedEntrys.iterator();

            while(deletedIterator.hasNext()) {
                DownloadTask entry = (DownloadTask)deletedIterator.next();
                // Uses the exact-path delete, so directories are not expanded here as they are in
                // deleteFileEntries, and the matching FileEntry rows are removed too.
                this.deleteFilesByPath(entry.getPath());
            }
        }

        if (addedEntries != null && addedEntries.size() > 0) {
            Iterator addedIterator = addedEntries.iterator();

            while(addedIterator.hasNext()) {
                DownloadTask entry = (DownloadTask)addedIterator.next();

                try {
                    this.daoSession.insertOrReplace(entry);
                } catch (Exception e) {
                    // Failed inserts in this path are logged at debug level with the entry's text,
                    // not at error level as in saveFilesInternal.
                    AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage() + entry.toString());
                }
            }
        }

    }

    /**
     * Exact path only; rows for files inside a directory given as path are left alone, which
     * deleteFilesUnderDir covers.
     */
    public synchronized void deleteFilesByPath(String path) {
        try {
            // Both tables are cleared for the same path: DownloadTask by Path and FileEntry by
            // Path. If the first delete throws, the second is skipped.
            this.daoSession.queryBuilder(DownloadTask.class).where(FileInfoDao.Properties.Path.eq((Object) path)).buildDelete().executeDeleteWithoutDetachingEntities();
            this.daoSession.queryBuilder(FileEntry.class).where(DownloadFileinfoDao.Properties.Path.eq((Object) path)).buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    /**
     * For path /a/b the pattern is /a/b/%, matching /a/b/c.mp4 and /a/b/x/y but neither /a/b
     * itself nor /a/bc. Only the DownloadTask table is touched.
     */
    public synchronized void deleteFilesUnderDir(String path) {
        try {
            // matches every entry whose path lies below the directory
            this.daoSession.queryBuilder(DownloadTask.class).where(FileInfoDao.Properties.Path.like(path + "/%")).buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    /**
     * Removes every DownloadTask row of the given Type in one statement; errors are logged at
     * debug level and swallowed.
     */
    public synchronized void deleteFilesByType(int type) {
        try {
            this.daoSession.queryBuilder(DownloadTask.class).where(FileInfoDao.Properties.Type.eq(type)).buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    /**
     * Removes rows whose Extra equals key exactly, mirroring queryFilesByKey.
     */
    public synchronized void deleteFileByKey(String key) {
        try {
            this.daoSession.queryBuilder(DownloadTask.class).where(FileInfoDao.Properties.Extra.eq((Object) key)).buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    /**
     * Counts rows with an exact Path match instead of loading them; a query error is reported as
     * not present.
     */
    public synchronized boolean hasFile(String path) {
        try {
            QueryBuilder<DownloadTask> builder = this.daoSession.queryBuilder(DownloadTask.class);
            builder.where(FileInfoDao.Properties.Path.eq((Object) path));
            long count = builder.count();
            return count > 0L;
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            return false;
        }
    }

    /**
     * The count and the fetch both run under the instance monitor, so no synchronized writer runs
     * between them. If more than one row shares the path, unique() throws and the catch returns
     * null.
     */
    public synchronized DownloadTask getFile(String path) {
        if (this.hasFile(path)) {
            try {
                QueryBuilder<DownloadTask> builder = this.daoSession.queryBuilder(DownloadTask.class);
                builder.where(FileInfoDao.Properties.Path.eq((Object) path));
                return builder.unique();
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Keeps only Type 5 rows whose ModifyTime is strictly above 0, so rows holding 0 are excluded.
     */
    public synchronized List<DownloadTask> queryUnsyncedFiles() {
        try {
            QueryBuilder<DownloadTask> builder = this.daoSession.queryBuilder(DownloadTask.class);
            builder.where(FileInfoDao.Properties.Type.eq(5));
            builder.where(FileInfoDao.Properties.ModifyTime.gt(0));
            return builder.list();
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
            return new ArrayList();
        }
    }

    public void saveWebMarks(final List<ItemInfo> webMarks) {
        // webMarkLock is taken before the transaction is opened. A null list throws
        // inside the transaction.
        synchronized(this.webMarkLock) {
            this.daoSession.runInTx(() -> FileDbManager.this.saveWebMarksInternal(webMarks));
        }
    }

    private void saveWebMarksInternal(List<ItemInfo> webMarks) {
        // Taking webMarkLock again succeeds because runInTx runs this body on the thread that
        // already holds it, and Java monitors are reentrant.
        synchronized(this.webMarkLock) {
            Iterator iterator = webMarks.iterator();

            while(iterator.hasNext()) {
                ItemInfo webMark = (ItemInfo)iterator.next();

                try {
                    this.daoSession.insertOrReplace(webMark);
                } catch (Exception e) {
                    AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
                }
            }

        }
    }

    /**
     * Rows of Type 100 survive the delete and all others are removed before the new list is saved.
     * The delete and the save take webMarkLock separately and use separate transactions, so
     * another thread holding the lock can see the table between the two steps.
     */
    public void replaceWebMarks(List<ItemInfo> webMarks) {
        synchronized(this.webMarkLock) {
            try {
                this.daoSession.queryBuilder(ItemInfo.class).where(WebMarkDao.Properties.Type.notEq(100)).buildDelete().executeDeleteWithoutDetachingEntities();
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            }
        }

        this.saveWebMarks(webMarks);
    }

    public void saveWebMark(final ItemInfo webMark) {
        synchronized(this.webMarkLock) {
            this.daoSession.runInTx(() -> FileDbManager.this.saveWebMarkInternal(webMark));
        }
    }

    private void saveWebMarkInternal(ItemInfo webMark) {
        synchronized(this.webMarkLock) {
            try {
                this.daoSession.insertOrReplace(webMark);
            } catch (Exception e) {
                AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
            }
        }
    }

    public List<ItemInfo> queryWebMarks() {
        synchronized(this.webMarkLock) {
            try {
                QueryBuilder<ItemInfo> builder = this.daoSession.queryBuilder(ItemInfo.class);
                // Sorted by Type first, then by Id within the same Type.
                return builder.orderAsc(WebMarkDao.Properties.Type, WebMarkDao.Properties.Id).list();
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
                return new ArrayList();
            }
        }
    }

    public synchronized void saveDownloadFile(final FileEntry info) {
        // Holds the instance monitor, unlike saveDownloadFiles, which relies on downloadLock
        // alone.
        this.daoSession.runInTx(() -> FileDbManager.this.saveDownloadFileInternal(info));
    }

    private void saveDownloadFileInternal(FileEntry info) {
        try {
            this.daoSession.insertOrReplace(info);
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    public void saveDownloadFiles(final List<FileEntry> infos) {
        // downloadLock is taken only inside the transaction and the instance monitor is not held,
        // so this can overlap with the synchronized FileEntry methods.
        this.daoSession.runInTx(() -> FileDbManager.this.saveDownloadFilesInternal(infos));
    }

    private void saveDownloadFilesInternal(List<FileEntry> infos) {
        synchronized(this.downloadLock) {
            Iterator infoIterator = infos.iterator();

            while(infoIterator.hasNext()) {
                FileEntry info = (FileEntry)infoIterator.next();

                try {
                    this.daoSession.insertOrReplace(info);
                } catch (Exception e) {
                    AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
                }
            }

        }
    }

    public synchronized List<FileEntry> queryDownloadFilesByStatus(int status) {
        try {
            QueryBuilder<FileEntry> builder = this.daoSession.queryBuilder(FileEntry.class);
            builder.where(DownloadFileinfoDao.Properties.Status.eq(status));
            return builder.list();
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            AlogLogger.debug("AMB_DB_FileDbManager", "getDownLoadFile Error");
            return new ArrayList();
        }
    }

    public synchronized List<FileEntry> queryDownloadFilesByStatuses(List<Integer> statuses) {
        try {
            QueryBuilder<FileEntry> builder = this.daoSession.queryBuilder(FileEntry.class);
            // Matches rows whose Status equals any value in statuses.
            builder.where(DownloadFileinfoDao.Properties.Status.in(statuses));
            return builder.list();
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            AlogLogger.debug("AMB_DB_FileDbManager", "getDownLoadFile Error");
            return new ArrayList();
        }
    }

    public synchronized List<FileEntry> queryDownloadFilesByPathAndStatus(String path, int status) {
        try {
            QueryBuilder<FileEntry> builder = this.daoSession.queryBuilder(FileEntry.class);
            // Both conditions must hold: the Status equals status and the Path equals path
            // exactly.
            builder.where(DownloadFileinfoDao.Properties.Status.eq(status));
            builder.where(DownloadFileinfoDao.Properties.Path.eq((Object) path));
            return builder.list();
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            AlogLogger.debug("AMB_DB_FileDbManager", "getDownLoadFile Error");
            return new ArrayList();
        }
    }

    public void deleteWebMarksByUrl(String url) {
        synchronized(this.webMarkLock) {
            try {
                this.daoSession.queryBuilder(ItemInfo.class).where(WebMarkDao.Properties.Url.in(this.buildUrlVariants(url))).buildDelete().executeDeleteWithoutDetachingEntities();
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            }

        }
    }

    public boolean hasWebMarkForUrl(String url) {
        synchronized(this.webMarkLock) {
            try {
                // Variants are tried one at a time in list order and the loop returns at the first
                // hit, so at most six queries run.
                List<String> variants = this.buildUrlVariants(url);
                Iterator iterator = variants.iterator();

                while(iterator.hasNext()) {
                    String variant = (String)iterator.next();
                    QueryBuilder<ItemInfo> builder = this.daoSession.queryBuilder(ItemInfo.class);
                    builder.where(WebMarkDao.Properties.Url.eq((Object) variant));
                    if (builder.list().size() > 0) {
                        return true;
                    }
                }
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
                return false;
            }

            return false;
        }
    }

    /**
     * Compares the Url exactly, without the variants, and ignores marks of Type 100, so a mark
     * stored only as Type 100 gives false.
     */
    public boolean hasPendingWebMark(String url) {
        synchronized(this.webMarkLock) {
            try {
                QueryBuilder<ItemInfo> builder = this.daoSession.queryBuilder(ItemInfo.class);
                builder.where(WebMarkDao.Properties.Url.eq((Object) url));
                builder.where(WebMarkDao.Properties.Type.notEq(100));
                return builder.list().size() > 0;
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
                return false;
            }
        }
    }

    /**
     * The url argument is compared with the FileEntry Path column, as in hasDownloadFile and
     * getDownloadFile.
     */
    public synchronized void deleteDownloadFilesByUrl(String url) {
        try {
            this.daoSession.queryBuilder(FileEntry.class).where(DownloadFileinfoDao.Properties.Path.eq((Object) url)).buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    public synchronized void deleteDownloadFilesByName(String filename) {
        try {
            this.daoSession.queryBuilder(FileEntry.class).where(DownloadFileinfoDao.Properties.FileName.eq((Object) filename)).buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    public synchronized boolean hasDownloadFile(String url) {
        try {
            QueryBuilder<FileEntry> builder = this.daoSession.queryBuilder(FileEntry.class);
            builder.where(DownloadFileinfoDao.Properties.Path.eq((Object) url));
            // Loads the matching rows only to test the size of the list.
            return builder.list().size() > 0;
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            return false;
        }
    }

    public synchronized FileEntry getDownloadFile(String url) {
        try {
            QueryBuilder<FileEntry> builder = this.daoSession.queryBuilder(FileEntry.class);
            builder.where(DownloadFileinfoDao.Properties.Path.eq((Object) url));
            // unique() yields null when no row matches; more than one match throws and is caught,
            // which also yields null.
            return builder.unique();
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            return null;
        }
    }

    /**
     * Reads a flag from AppPreferences and touches no table, yet still takes the instance monitor.
     */
    public synchronized boolean hasNewDownloads() {
        return AppPreferences.getInstance().isDownloadRedshot();
    }

    // the url with and without scheme and trailing slash
    private List<String> buildUrlVariants(String url) {
        if (url.startsWith("http://")) {
            url = url.substring(7);
        } else if (url.startsWith("https://")) {
            url = url.substring(8);
        }

        // Only one trailing slash is removed, so a.com// becomes a.com/ and its variants end in /
        // and //.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        List<String> list = new ArrayList();
        list.add(url);
        list.add(url + "/");
        list.add("http://" + url);
        list.add("http://" + url + "/");
        list.add("https://" + url);
        list.add("https://" + url + "/");
        return list;
    }

    /**
     * Returns null on failure, unlike most list queries here, so callers have to check for null as
     * well as for an empty list.
     */
    public List<CardData> queryVideoCards() {
        synchronized(this.videoCardLock) {
            try {
                QueryBuilder<CardData> builder = this.daoSession.queryBuilder(CardData.class);
                return builder.list();
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
                return null;
            }
        }
    }

    public boolean hasVideoCards() {
        synchronized(this.videoCardLock) {
            try {
                QueryBuilder<CardData> builder = this.daoSession.queryBuilder(CardData.class);
                // Loads every card just to test whether the list is non-empty.
                return builder.list().size() > 0;
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
                return false;
            }
        }
    }

    public void saveVideoCard(final CardData card) {
        synchronized(this.videoCardLock) {
            // Same pattern as saveWebMark: the lock is held around the transaction and taken
            // again, reentrantly, inside it.
            this.daoSession.runInTx(() -> FileDbManager.this.saveVideoCardInternal(card));
        }
    }

    private void saveVideoCardInternal(CardData card) {
        synchronized(this.videoCardLock) {
            try {
                this.daoSession.insertOrReplace(card);
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            }

        }
    }

    public boolean hasVideoCard(String directory) {
        synchronized(this.videoCardLock) {
            try {
                QueryBuilder<CardData> builder = this.daoSession.queryBuilder(CardData.class);
                // Exact Directory match; deleteVideoCard uses the same condition for removal.
                builder.where(VideoCardInfoDao.Properties.Directory.eq((Object) directory));
                return builder.list().size() > 0;
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
                return false;
            }
        }
    }

    public boolean hasVideoCardOfType(int type) {
        synchronized(this.videoCardLock) {
            try {
                QueryBuilder<CardData> builder = this.daoSession.queryBuilder(CardData.class);
                // True when at least one card has exactly this Type.
                builder.where(VideoCardInfoDao.Properties.Type.eq(type));
                return builder.list().size() > 0;
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
                return false;
            }
        }
    }

    public void deleteVideoCard(String directory) {
        synchronized(this.videoCardLock) {
            try {
                this.daoSession.queryBuilder(CardData.class).where(VideoCardInfoDao.Properties.Directory.eq((Object) directory)).buildDelete().executeDeleteWithoutDetachingEntities();
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            }

        }
    }

    public void saveSearchKey(final HistoryItem info) {
        // Search history writes take no lock at all; insertOrReplace overwrites a row with the
        // same primary key.
        this.daoSession.runInTx(() -> FileDbManager.this.saveSearchKeyInternal(info));
    }

    private void saveSearchKeyInternal(HistoryItem info) {
        try {
            this.daoSession.insertOrReplace(info);
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    public void clearSearchKeys() {
        // deleteAll removes every HistoryItem row, run inside a transaction like the other writes.
        this.daoSession.runInTx(this::clearSearchKeysInternal);
    }

    private void clearSearchKeysInternal() {
        try {
            this.daoSession.deleteAll(HistoryItem.class);
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    public void deleteSearchKey(final HistoryItem info) {
        this.daoSession.runInTx(() -> FileDbManager.this.deleteSearchKeyInternal(info));
    }

    private void deleteSearchKeyInternal(HistoryItem info) {
        try {
            // Deletes by the entity's key, so the passed item has to carry the key of a stored row
            // to remove anything.
            this.daoSession.delete(info);
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    public List<HistoryItem> querySearchKeys(String key) {
        try {
            QueryBuilder<HistoryItem> builder = this.daoSession.queryBuilder(HistoryItem.class);
            List<HistoryItem> result;
            // An empty or null key returns the whole history; otherwise Key must contain the text,
            // with % and _ in it acting as wildcards. Both branches sort newest Time first.
            if (TextUtils.isEmpty(key)) {
                result = builder.orderDesc(SearchKeyDao.Properties.Time).list();
            } else {
                builder.orderDesc(SearchKeyDao.Properties.Time);
                result = builder.where(SearchKeyDao.Properties.Key.like("%" + key + "%")).list();
            }

            // Caps at 20 for the full history and 7 for matches. Example: 25 stored keys and an
            // empty key return the 20 newest; 10 matches for abc return the 7 newest. subList
            // returns a view backed by the fetched list.
            int maxSize = TextUtils.isEmpty(key) ? 20 : 7;
            if (result != null && result.size() > maxSize) {
                result = result.subList(0, maxSize);
            }

            return result;
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            // Null on failure, so callers must handle null as well as an empty list.
            return null;
        }
    }

    public synchronized void saveVideoNote(final VideoInfo note) {
        // Holds the instance monitor rather than videoNoteLock, so it does not exclude
        // saveVideoNotes or the note deletes.
        this.daoSession.runInTx(() -> FileDbManager.this.saveVideoNoteInternal(note));
    }

    private void saveVideoNoteInternal(VideoInfo note) {
        try {
            this.daoSession.insertOrReplace(note);
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    public void saveVideoNotes(final List<VideoInfo> notes) {
        synchronized(this.videoNoteLock) {
            this.daoSession.runInTx(() -> FileDbManager.this.saveVideoNotesInternal(notes));
        }
    }

    private void saveVideoNotesInternal(List<VideoInfo> notes) {
        // Reentrant second take of videoNoteLock, already held by saveVideoNotes on this same
        // thread.
        synchronized(this.videoNoteLock) {
            Iterator iterator = notes.iterator();

            while(iterator.hasNext()) {
                VideoInfo note = (VideoInfo)iterator.next();

                try {
                    this.daoSession.insertOrReplace(note);
                } catch (Exception e) {
                    AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
                }
            }

        }
    }

    public synchronized List<VideoInfo> queryAllVideoNotes() {
        try {
            QueryBuilder<VideoInfo> builder = this.daoSession.queryBuilder(VideoInfo.class);
            // All notes, newest Time first.
            builder.orderDesc(VideoNoteInfoDao.Properties.Time);
            return builder.list();
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            return new ArrayList();
        }
    }

    public synchronized VideoInfo getVideoNoteByKey(String key) {
        try {
            QueryBuilder<VideoInfo> builder = this.daoSession.queryBuilder(VideoInfo.class);
            builder.where(VideoNoteInfoDao.Properties.Key.eq((Object) key));
            List<VideoInfo> result = builder.list();
            // Returns the first row with this Key, or null when there is none; no ordering is set,
            // so which row comes first among several is not fixed.
            return CollectionUtils.isEmpty(result) ? null : result.get(0);
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            return null;
        }
    }

    public synchronized List<VideoInfo> queryVideoNotesByParent(String path) {
        try {
            QueryBuilder<VideoInfo> builder = this.daoSession.queryBuilder(VideoInfo.class);
            builder.where(VideoNoteInfoDao.Properties.Path.eq((Object) path));
            // Notes whose Path equals path, newest Time first; queryVideoNotesSorted uses the same
            // filter ordered by Position instead.
            builder.orderDesc(VideoNoteInfoDao.Properties.Time);
            return builder.list();
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            return new ArrayList();
        }
    }

    public synchronized List<VideoInfo> queryVideoNotesSorted(String path) {
        try {
            QueryBuilder<VideoInfo> builder = this.daoSession.queryBuilder(VideoInfo.class);
            builder.where(VideoNoteInfoDao.Properties.Path.eq((Object) path));
            // Ascending Position, so notes come back in the order of their positions rather than
            // by time.
            builder.orderAsc(VideoNoteInfoDao.Properties.Position);
            return builder.list();
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            return new ArrayList();
        }
    }

    public void deleteVideoNoteByKey(String key) {
        // Runs under videoNoteLock, not the instance monitor, so it can overlap with the
        // synchronized note queries and with saveVideoNote.
        synchronized(this.videoNoteLock) {
            try {
                QueryBuilder<VideoInfo> builder = this.daoSession.queryBuilder(VideoInfo.class);
                builder.where(VideoNoteInfoDao.Properties.Key.eq((Object) key));
                builder.buildDelete().executeDeleteWithoutDetachingEntities();
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            }

        }
    }

    public void deleteVideoNotesByParent(String path) {
        // Removes every note whose Path equals path in one statement.
        synchronized(this.videoNoteLock) {
            try {
                QueryBuilder<VideoInfo> builder = this.daoSession.queryBuilder(VideoInfo.class);
                builder.where(VideoNoteInfoDao.Properties.Path.eq((Object) path));
                builder.buildDelete().executeDeleteWithoutDetachingEntities();
            } catch (Exception e) {
                AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            }

        }
    }

    public synchronized void saveNewFile(final DownloadTask info) {
        // Same disk check as saveFile, followed by a lookup so a path that already has a row is
        // never overwritten. The lookup and the insert both hold the instance monitor, so no
        // synchronized writer adds the same path between them.
        if (info != null && info.getPath() != null && !(new File(info.getPath())).exists()) {
            return;
        }

        if (this.hasFile(info.getPath())) {
            return;
        }

        this.daoSession.runInTx(() -> FileDbManager.this.saveNewFileInternal(info));
    }

    private void saveNewFileInternal(DownloadTask info) {
        try {
            this.daoSession.insertOrReplace(info);
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    public synchronized PlayRecord getVideoNoteGroup(String path) {
        try {
            QueryBuilder<PlayRecord> builder = this.daoSession.queryBuilder(PlayRecord.class);
            // Matches the Cover column against path and returns the first row, or null when none
            // match or the query fails.
            builder.where(VideoNoteGroupInfoDao.Properties.Cover.eq((Object) path));
            List<PlayRecord> result = builder.list();
            return CollectionUtils.isEmpty(result) ? null : result.get(0);
        } catch (Exception e) {
            AlogLogger.debug("AMB_DB_FileDbManager", e.getMessage());
            return null;
        }
    }

    public synchronized void saveVideoNoteGroup(final PlayRecord info) {
        // insertOrReplace overwrites any stored group with the same primary key.
        this.daoSession.runInTx(() -> FileDbManager.this.saveVideoNoteGroupInternal(info));
    }

    private void saveVideoNoteGroupInternal(PlayRecord info) {
        try {
            this.daoSession.insertOrReplace(info);
        } catch (Exception e) {
            AlogLogger.error("AMB_DB_FileDbManager", e.getMessage());
        }

    }

    private static class SingletonHolder {
        /**
         * Created once, when the holder class is first initialised by getInstance.
         */
        private static FileDbManager instance = new FileDbManager();

    }
}
