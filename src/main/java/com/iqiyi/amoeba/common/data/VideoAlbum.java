/*
 * Serializable holder of a title, a url and a list of VideoInfo.
 */
package com.iqiyi.amoeba.common.data;

import java.io.Serializable;
import java.util.List;

public class VideoAlbum implements Serializable {

    public String url;
    public String title;
    public List<VideoInfo> videos;

    public String getTitle() {
        return title;
    }
}
