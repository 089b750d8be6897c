/*
 * Empty parameter type that is passed to download tasks and stored, with no fields.
 */
package com.iqiyi.amoeba.player.download;

public class DownloadParams
{
}
