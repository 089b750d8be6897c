/*
 * Serves as the app module's top-level data-binding mapper: it has no layouts of its own, so its
 * lookups find nothing and return null or 0. Actual bindings come from the two dependency mappers
 * it returns, which the data-binding library queries in turn.
 */
package com.iqiyi.amoeba;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.iqiyi.amoeba.player.PlayerDataBinderMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Top-level DataBinding mapper for the app module.
 *
 * The module has no bound layouts of its own; it only collects the mappers
 * of its dependencies.
 */
public class AppDataBinderMapper extends DataBinderMapper {
    /**
     * The table is empty, so get returns the default 0 for every id.
     */
    private static final SparseIntArray LAYOUT_IDS = new SparseIntArray(0);

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // With the empty table, the tag check never throws and null is always returned.
        if (LAYOUT_IDS.get(layoutId) > 0 && view.getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // A null or empty view array also returns null.
        if (views != null && views.length != 0) {
            if (LAYOUT_IDS.get(layoutId) > 0 && views[0].getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
            return null;
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        int result = 0;
        // A null tag, or any tag not found in the empty KEYS map, gives 0.
        if (tag == null) {
            return 0;
        }
        Integer id = LayoutKeys.KEYS.get(tag);
        return id != null ? id.intValue() : result;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The library's base adapters mapper and the player module's mapper are the only places
        // where bindings are resolved.
        ArrayList<DataBinderMapper> list = new ArrayList<>(2);
        list.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        list.add(new PlayerDataBinderMapper());
        return list;
    }

    /** Layout tag to layout id lookup; empty for this module. */
    private static class LayoutKeys {
        /**
         * Left empty, so getLayoutId finds no tag.
         */
        static final HashMap<String, Integer> KEYS = new HashMap<>(0);
    }
}
