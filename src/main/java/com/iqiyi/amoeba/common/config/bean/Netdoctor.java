package com.iqiyi.amoeba.common.config.bean;

/**
 * Network diagnosis library upgrade for app versions min_ver..max_ver of a channel: the fields of Kaku.
 */
public class Netdoctor extends Kaku {
}
