/*
 * Collects playback parameters into one shared map and posts that map as start, end, user-action
 * and play-event pingbacks through QosReporter. The setters add or overwrite keys, and each report
 * sends the whole map, so values from earlier calls ride along on later events until replaced. The
 * constructor's ps2 to ps4 values are copied into s2 to s4 on the first setPlayTime or
 * reportStartPlay, after which s2 and s3 become TrackingKeys.bfq.
 */
package com.iqiyi.amoeba.player.session;

import android.text.TextUtils;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import com.iqiyi.amoeba.player.util.PlayerUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StatsReporter {

    String fromPage = "";
    String fromTag = "";
    PlayInfo playInfo = null;
    Map<String, String> params = new HashMap<>();

    public StatsReporter(String ps2, String ps3, String ps4) {
        params.put("ps2", ps2);
        params.put("ps3", ps3);
        params.put("ps4", ps4);
    }

    public void setS4(int ps4) {
        params.put("s4", Integer.toString(ps4));
    }

    public void setVersionId(String list_time) {
        // ve is the MD5 of the user id, list_time, the current time in seconds and a random
        // six-digit number: (Math.random() * 9 + 1) * 100000 ranges from 100000 up to but not
        // including 1000000, so the cast gives 100000 to 999999.
        String seed = PrefsHolder.getInstance().getUserId() + list_time
                + Long.toString(System.currentTimeMillis() / 1000)
                + Long.toString((int) ((Math.random() * 9 + 1) * 100000));
        String ve = FileUtils3.md5(seed);
        params.put("ve", ve);
    }

    public void setReferer(String fromPage, String fromTag) {
        this.fromPage = fromPage;
        this.fromTag = fromTag;
    }

    public void setPlayInfo(PlayInfo playInfo) {
        // For network paths, filefmt uses fromTag and the extension of fromPage, so setReferer
        // must be called first; local paths use their own extension. filesize is added only when
        // the path is an existing file, and width and height are blank for non-video items.
        this.playInfo = playInfo;
        params.put("r", playInfo.path);
        params.put("pt", Integer.toString(playInfo.pos));
        params.put("ctp", playInfo.isVideo ? "-1" : "13");
        params.put("vre_w", playInfo.isVideo ? Integer.toString(playInfo.width) : "");
        params.put("vre_h", playInfo.isVideo ? Integer.toString(playInfo.height) : "");
        params.put("duration", Long.toString(playInfo.duration));
        if (PlayLauncher.isNetworkUrl(playInfo.path)) {
            params.put("filefmt", "nw_" + fromTag + "_" + FileUtils3.getFileExtension(fromPage));
        } else {
            params.put("filefmt", FileUtils3.getFileExtension(playInfo.path));
        }
        try {
            if (playInfo != null) {
                File file = new File(playInfo.path);
                if (file.exists()) {
                    params.put("filesize", Long.toString(file.length()));
                }
            }

        } catch (Exception e) {
            AlogLogger.error("PostHelp", "Exception message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setPlayerVersion(String version) {
        params.put("pumav", version);
    }

    public void setPlayTime(int pos) {
        boolean autoPlay = false;
        // On the first call s2 to s4 take the constructor's ps values, and s2 and s3 are then
        // switched to bfq, so later events carry bfq.
        if (!params.containsKey("s2")) {
            autoPlay = true;
            params.put("s2", params.get("ps2"));
            params.put("s3", params.get("ps3"));
            params.put("s4", params.get("ps4"));
        }

        params.put("pt", Integer.toString(pos / 1000));
        if (autoPlay) {
            params.put("s2", TrackingKeys.bfq);
            params.put("s3", TrackingKeys.bfq);
        }
    }

    public void setDragFrom(int from) {
        params.put("drgfr", Integer.toString(from));
    }

    public void setDragTo(int to) {
        params.put("drgto", Integer.toString(to));
    }

    public void reportStartPlay(int pos) {
        boolean autoPlay = false;
        if (!params.containsKey("s2")) {
            autoPlay = true;
            params.put("s2", params.get("ps2"));
            params.put("s3", params.get("ps3"));
            params.put("s4", params.get("ps4"));
        }
        // pos is in milliseconds and is stored as whole seconds: 65432 becomes "65".
        params.put("pt", Integer.toString(pos / 1000));
        QosReporter.getInstance().postEvent(QosReporter.PingbackEvent.STARTPLAY, params);
        // The start pingback has already been sent with the ps values before s2 and s3 switch to
        // bfq.
        if (autoPlay) {
            params.put("s2", TrackingKeys.bfq);
            params.put("s3", TrackingKeys.bfq);
        }
    }

    public void reportEndPlay(long tm, int pos, String endtp) {
        params.put("endtp", endtp);
        params.put("tm", Long.toString(tm));
        // Unlike the other reports, pos is stored as passed, without dividing by 1000.
        params.put("pt", Integer.toString(pos));
        QosReporter.getInstance().postEvent(QosReporter.PingbackEvent.ENDPLAY, params);
    }

    public void reportUserAction(String action, int pos) {
        params.put("a", action);
        params.put("pt", Integer.toString(pos / 1000));
        QosReporter.getInstance().postEvent(QosReporter.PingbackEvent.USERACTION, params);
        // After a drag is reported, the drag endpoints are blanked so later events do not repeat
        // them.
        if (TextUtils.equals(action, TrackingKeys.drag)) {
            params.put("drgfr", "");
            params.put("drgto", "");
        }
    }

    public void reportPlayEvent(String fa, int pos) {
        params.put("fa", fa);
        params.put("pt", Integer.toString(pos / 1000));
        QosReporter.getInstance().postEvent(QosReporter.PingbackEvent.PLAYEVENT, params);
    }
}
