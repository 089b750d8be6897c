/*
 * Maps this module's two playlist layouts to their data-binding classes for the androidx data
 * binding runtime. A layout resource id is first turned into a local code through layoutCodes. The
 * root view's tag must then match that layout's tag before the binding object is built.
 * getLayoutId does the reverse lookup, from a tag string to a layout resource id.
 */
package com.iqiyi.amoeba.player;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.iqiyi.amoeba.player.binding.PlaylistDialogBindingImpl;
import com.iqiyi.amoeba.player.binding.PlaylistItemBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayerDataBinderMapper extends DataBinderMapper {
  /**
   * Local codes start at 1 because SparseIntArray returns 0 for a missing key, and 0 is what marks
   * a layout that this mapper does not handle.
   */
  private static final SparseIntArray layoutCodes = new SparseIntArray(2);
  static {
    layoutCodes.put(R.layout.bottom_sheet_play_list_fragment, 1);
    layoutCodes.put(R.layout.playlist_bottommenu_item, 2);
  }

  private static class TagLayoutIdLookup {
    final static HashMap<String, Integer> tagToLayoutId = new HashMap<String, Integer>(2);
    static {
      tagToLayoutId.put("layout/bottom_sheet_play_list_fragment_0", R.layout.bottom_sheet_play_list_fragment);
      tagToLayoutId.put("layout/playlist_bottommenu_item_0", R.layout.playlist_bottommenu_item);
    }
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = layoutCodes.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // The tag is the only check that the view was inflated from the expected layout, so a
      // missing tag throws instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case 1: {
          // The tag must name this layout with the _0 suffix. A tag for any other layout or
          // variant throws rather than returning null.
          if ("layout/bottom_sheet_play_list_fragment_0".equals(tag)) {
            return new PlaylistDialogBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for bottom_sheet_play_list_fragment is invalid. Received: " + tag);
        }
        case 2: {
          if ("layout/playlist_bottommenu_item_0".equals(tag)) {
            return new PlaylistItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for playlist_bottommenu_item is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // For multi-root bindings the first view carries the tag. After that tag is checked, this
    // overload returns null for every layout in this mapper.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutCodes.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null or unknown tag maps to 0, which means no layout.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = TagLayoutIdLookup.tagToLayoutId.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Adds the base adapters mapper so that bindings from that library are looked up as well.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
