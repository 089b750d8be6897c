package com.iqiyi.amoeba.common.config.bean;

/**
 * A library file for 32-bit ARM: the fields of Arm64V8a (name, url, MD5).
 */
public class ArmeabiV7a extends Arm64V8a {
}
