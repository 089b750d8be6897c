/*
 * Groups image paths under a folder id, name and cover path, with a mode that starts at 1.
 */
package com.iqiyi.amoeba.filepicker.model;

import java.util.ArrayList;
import java.util.List;

public class ImageFolder {
    private Integer id;
    private String name;
    private String coverPath;
    private int mode = 1;
    private List<String> paths = new ArrayList<>();

    public ImageFolder(int id, String name, String coverPath){
        this.id = id;
        this.name = name;
        this.coverPath = coverPath;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    /**
     * Returns the live list, so changes made by callers show here, and addPath appends to the same
     * list.
     */
    public List<String> getPaths() {
        return paths;
    }

    public void addPath(String path){
        paths.add(path);
    }
}
