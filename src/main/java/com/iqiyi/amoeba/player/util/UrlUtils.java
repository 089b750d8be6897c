/*
 * Percent-encodes text segment by segment while keeping "/" separators, for example "a b/c&d"
 * becomes "a%20b/c%26d".
 */
package com.iqiyi.amoeba.player.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class UrlUtils {

    private static String lastPath;
    private static ArrayList<String> pendingList = new ArrayList<>();
    private static String pendingText = "";

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * URL-encodes each path segment, keeping "/" and turning spaces into "%20".
     */
    public static String encodePath(String path) {
        StringBuilder builder = new StringBuilder();
        // With returnDelims true, "/" and " " arrive as separate tokens. Spaces therefore never
        // reach URLEncoder, which would turn them into "+".
        StringTokenizer tok = new StringTokenizer(path, "/ ", true);
        while (tok.hasMoreTokens()) {
            String toke = tok.nextToken();
            if (toke.equals("/")) {
                builder.append("/");
                continue;
            } else if (toke.equals(" ")) {
                builder.append("%20");
                continue;
            }
            try {
                // UTF-8 support is required of every Java platform, so this encoding never raises
                // the exception.
                builder.append(URLEncoder.encode(toke, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        return builder.toString();
    }
}
