/*
 * Groups task items under one id, name, path, type and time.
 */
package com.iqiyi.amoeba.common.data;

import java.util.List;

public class TaskGroup {

    public Long groupId;
    public String name;
    public String path;
    public int type;
    public Long time;
    public List<DownloadTask> items;

}
