/*
 * Maps the levels returned by PrivacyChecker.checkCondition to readable names for logging. Any
 * value outside 1 to 4 maps to "UNKOWN".
 */
package com.velreren.baselib.privacy;

/**
 * 一些名称常量定义
 */
public final class PrivacyConstants {
    public static final class LevelNames {
        public static String getLevelName(int level) {
            // This initial value is what the default branch returns.
            String name = "UNKOWN";
            switch (level) {
                case 1:
                    name = "DEFAULT";
                    break;
                case 2:
                    name = "LICENCE";
                    break;
                case 3:
                    name = "DIRECT";
                    break;
                case 4:
                    name = "CACHE";
                    break;
                default:
                    break;
            }
            return name;
        }
    }
}
