/*
 * Holds eight public, non-final two-character string fields, keyA to keyH, that any caller can
 * read or reassign.
 */
package com.velreren.baselib.privacy.config;

public class PrivacyConstants {

    public static String keyA = "sf";
    public static String keyB = "@1";
    public static String keyC = "9&";
    public static String keyD = "0p";
    public static String keyE = "m#";
    public static String keyF = "iI";
    public static String keyG = "j5";
    public static String keyH = "k*";

}
