/*
 * Shares one CloudFileInfo across the app through a static public field.
 */
package com.iqiyi.amoeba.player.resource;

import com.iqiyi.amoeba.common.download.CloudFileInfo;

public class PlayerHolder {
    public static CloudFileInfo controller;
}
