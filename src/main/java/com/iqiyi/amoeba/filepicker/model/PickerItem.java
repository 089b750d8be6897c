/*
 * Plain holder of a title, a path and a type code, all public.
 */
package com.iqiyi.amoeba.filepicker.model;

public class PickerItem {
    public String title;
    public String path;
    public int type;

    public PickerItem(String title, String path, int type) {
        this.title = title;
        this.path = path;
        this.type = type;
    }
}
