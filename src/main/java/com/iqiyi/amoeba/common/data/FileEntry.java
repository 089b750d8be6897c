/*
 * A plain record of one file's metadata: path, name, type, folder, size, status, several
 * timestamps, an offset and an optional id. It is built by a short, full or empty constructor and
 * then filled through setters or public fields.
 */
package com.iqiyi.amoeba.common.data;

public class FileEntry {
    /**
     * A boxed Long, so it can be null; the short and empty constructors leave it null. It has
     * package access, so other classes in this package can assign it directly.
     */
    Long dbId;
    private String title;
    public String path;
    public String type;
    private long createTime;
    public long size;
    public long modifyTime;
    public String fileName;
    private String folder;
    public int status;
    private long accessTime;
    private long offset;
    private long doneTime;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }



    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    public long getDoneTime() {
        return doneTime;
    }

    public void setDoneTime(long doneTime) {
        this.doneTime = doneTime;
    }

    /**
     * status, path, type, size, modifyTime and fileName are public fields. Their accessors add no
     * logic, so direct assignment has the same effect.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Sets only title, path, folder, status and size. type, fileName and dbId stay null, and every
     * time and offset field stays 0.
     */
    public FileEntry(String title, String path, String folder,int status,long size) {
        this.title = title;
        this.path = path;
        this.status = status;
         this.folder = folder;
        this.size = size;
    }

    /**
     * Assigns every field one-to-one from its parameter, in declaration order.
     */
    public FileEntry(Long dbId, String title, String path, String type, long createTime, long size, long modifyTime, String fileName, String folder, int status, long accessTime, long offset, long doneTime) {
        this.dbId = dbId;
        this.title = title;
        this.path = path;
        this.type = type;
        this.createTime = createTime;
        this.size = size;
        this.modifyTime = modifyTime;
        this.fileName = fileName;
        this.folder = folder;
        this.status = status;
        this.accessTime = accessTime;
        this.offset = offset;
        this.doneTime = doneTime;
    }

    public FileEntry() {
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public Long getDbId() {
        return dbId;
    }

    public void setDbId(Long dbId) {
        this.dbId = dbId;
    }

    /**
     * Path has no setter; it is a public field and can be assigned directly.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * size has no setter; change it through the public field.
     */
    public long getSize() {
        return size;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
