/*
 * Holds one shared constant, DEFAULT_ID, whose value is 1.
 */
package com.iqiyi.amoeba.player;

/**
 * Constants
 */

public class PlayerConstants {

    public static final int DEFAULT_ID = 1;
}
