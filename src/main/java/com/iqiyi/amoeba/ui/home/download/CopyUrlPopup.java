/*
 * Drops down a non-focusable popup under an anchor with two sections: a copied URL, shown only
 * when it is non-empty, and a RecyclerView of saved history search keys. populate fills both
 * sections, first from the constructor and again from setData. It wraps the caller's
 * HistoryListener so that picking a key also closes the popup. Deleting a key updates
 * FileDbManager and the adapter list together. The clear button asks for confirmation in a
 * PermissionDialog before wiping all keys from the database.
 */
package com.iqiyi.amoeba.ui.home.download;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.HistoryItem;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.ui.PermissionDialog;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.wlanplay.R;

import java.util.List;

public class CopyUrlPopup extends PopupWindow {

  View.OnClickListener contentClickListener;
  private View dropContainer;
  private View copyContainer;
  private View keyContainer;
  private FragmentActivity activity;
  public String url;
  private TextView copyContent;
  private RecyclerView historyKeys;

  /**
   * The same clickListener is attached to the copied-URL text and to the whole content view, so a
   * tap on either reaches the caller.
   */
  public CopyUrlPopup(FragmentActivity activity, String url, List<HistoryItem> historyList, View.OnClickListener clickListener, HistoryAdapter.HistoryListener listener) {
    super(activity);
    this.url = url;
    this.activity = activity;
    this.contentClickListener = clickListener;
    LayoutInflater inflater = (LayoutInflater) activity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View contentView = inflater.inflate(R.layout.layout_popup_copy_url, null);
    dropContainer = contentView.findViewById(R.id.drop_container);
    copyContainer = contentView.findViewById(R.id.copy_container);
    keyContainer = contentView.findViewById(R.id.key_container);
    copyContent = contentView.findViewById(R.id.copy_content);
    copyContent.setOnClickListener(clickListener);
    historyKeys = contentView.findViewById(R.id.history_keys);

    LinearLayoutManager layoutManager = new NoBugLinearLayoutManager(activity);
    layoutManager.setOrientation(RecyclerView.VERTICAL);
    historyKeys.setLayoutManager(layoutManager);

    // setOnClickListener makes the container clickable even with a null listener. Taps on its
    // empty area are then consumed there instead of reaching contentView's click listener.
    copyContainer.setOnClickListener(null);
    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    // Non-focusable, so the window underneath keeps input focus. Outside touches close the popup.
    setFocusable(false);
    setTouchable(true);
    setOutsideTouchable(true);
    setBackgroundDrawable(activity.getResources().getDrawable(R.color.home_bg));
    setContentView(contentView);
    contentView.setOnClickListener(clickListener);
    contentView.findViewById(R.id.key_clear).setOnClickListener(v -> onClearClick(v));

    populate(url, historyList, listener);
    setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  private void onClearClick(View view) {
    confirmClearHistory();
  }

  /**
   * Example: an empty url and a list of three keys hides the copy section and shows the key
   * section with three rows. A non-empty url with an empty list does the reverse.
   */
  private void populate(String url, List<HistoryItem> historyList, HistoryAdapter.HistoryListener listener) {
    if (!TextUtils.isEmpty(url)) {
      copyContent.setText(url);
    }


    copyContainer.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
    keyContainer.setVisibility(CollectionUtils.isEmpty(historyList) ? View.GONE : View.VISIBLE);
    // A new adapter is built on each call with a non-empty list. With an empty list the section is
    // only hidden.
    if (!CollectionUtils.isEmpty(historyList) && activity != null) {
      HistoryAdapter adapter = new HistoryAdapter(activity, historyList);
      adapter.setListener(listener);
      // This wrapper replaces the listener set on the line above, so the caller's listener is
      // reached only through it. Item clicks forward and then dismiss; edits only forward.
      adapter.setListener(new HistoryAdapter.HistoryListener() {
        @Override
        public void onItemClick(View view, int position, String text) {
          if (listener != null) {
            listener.onItemClick(view, position, text);
          }
          dismiss();
        }

        @Override
        public void onEdit(View view, int position, String text) {
          if (listener != null) {
            listener.onEdit(view, position, text);
          }
        }

        @Override
        public void onDelete(View view, int position) {
          // The key is deleted from the database before it is removed from the list, because the
          // deletion reads the item at this position.
          FileDbManager.getInstance().deleteSearchKey(adapter.items.get(position));
          adapter.items.remove(position);
          adapter.notifyItemRemoved(position);
          // Rows after the removed one have shifted down, so they are refreshed. Example: five
          // keys with position 1 deleted leaves four, and the range is (1, 3).
          adapter.notifyItemRangeChanged(position, adapter.items.size() - position);
          // The key section hides once the last key has been deleted.
          keyContainer.setVisibility(adapter.items.size() == 0 ? View.GONE : View.VISIBLE);

        }
      });
      historyKeys.setAdapter(adapter);
    }
  }

  public void setData(String url, List<HistoryItem> historyList, HistoryAdapter.HistoryListener listener) {
    this.url = url;
    populate(url, historyList, listener);
  }



  /**
   * Shows the popup directly under the anchor with both offsets at zero.
   */
  public void showBelow(View anchor) {
    int[] xy = new int[2];
    anchor.getLocationOnScreen(xy);
    showAsDropDown(anchor, 0, -ScreenUtil.dipToPx(activity, 0));

  }


  /**
   * Does nothing without an activity. The dialog cannot be cancelled, so the user must choose. On
   * confirm, all keys are cleared from the database and the section is hidden; the adapter's list
   * is not changed.
   */
  void confirmClearHistory() {
    if (activity == null) {
      return;
    }
    PermissionDialog dialog = PermissionDialog.newInstance(activity.getString(R.string.ensure), activity.getString(R.string.tip_ask_clear_history));
    dialog.setListener(new PermissionDialog.PermissionListener() {
      @Override
      public void onEnsure() {
        FileDbManager.getInstance().clearSearchKeys();
        keyContainer.setVisibility(View.GONE);
      }

      @Override
      public void onCancel() {

      }
    });
    dialog.setCancelable(false);
    dialog.show(activity.getSupportFragmentManager(),  "clear");
  }
}
