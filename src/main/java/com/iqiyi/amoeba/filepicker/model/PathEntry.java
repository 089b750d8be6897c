/*
 * Holds a titled path with a public kind code and an optional extra string; the three-argument
 * constructor leaves extra null.
 */
package com.iqiyi.amoeba.filepicker.model;

public class PathEntry {
    public int kind;
    private String title;
    private String path;
    public String extra;

    public PathEntry(String name, String path, int type) {
        this.title = name;
        this.path = path;
        this.kind = type;
    }

    public PathEntry(String name, String path, int type, String extra) {
        this.title = name;
        this.path = path;
        this.kind = type;
        this.extra = extra;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
