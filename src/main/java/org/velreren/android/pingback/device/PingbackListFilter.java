/*
 * Checks whether a pingback's path and its "t" parameter appear in the comma-separated list from
 * CloudControlManager, and only answers true when MmkvInitializer has not failed.
 */
package org.velreren.android.pingback.device;

import android.text.TextUtils;

import java.util.Arrays;

import org.velreren.android.pingback.CloudControlManager;
import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.internal.storage.MmkvInitializer;

/**
 * 判断将要发送的pingback是否在配置的列表中
 */
public class PingbackListFilter {

    /**
     * 判读对应拼接的字符串在不在List中
     * 1.用path-t拼接.
     * 2.列表不为空,如果path-t字符与List中的某个元素匹配，则说明在list中。
     * 3.MmkvInitializer未失败
     * @param pingback Pingback data.
     * @return If this pingback's path and type are listed.
     */
    public static boolean isInCustomList(Pingback pingback) {
        final String path = pingback.getMsgPath();

        String mmkvList = CloudControlManager.getUseMmkv();
        if (TextUtils.isEmpty(mmkvList))    return false;

        // Path "/act" with t=20 gives "/act-20"; a missing "t" gives "/act-null".
        String uniqueCode=path+"-"+pingback.getParams().get("t");

        // Entries are matched exactly and not trimmed, so the list "a-1, b-2" does not match
        // "b-2".
        return Arrays.asList(mmkvList.split(",")).contains(uniqueCode) && !MmkvInitializer.hasFailed();
    }

}
