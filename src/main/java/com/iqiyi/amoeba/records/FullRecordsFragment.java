/*
 * Turns a list of TransferFileList records into a flat list of ChatItem rows and shows them in a
 * RecyclerView through RecordsAdapter, or shows an empty view when there are none. setRecords may
 * be called before the view exists; it stores the list, and onViewCreated later builds rows from
 * it. The showAsChat argument chooses left/right chat layouts or centered ones, and it also
 * decides whether a device link opens ConnectedDetailActivity. Adapter callbacks open images or
 * media, delete one record after confirmation, and then reload all records from
 * TransferRecordManager.
 */
package com.iqiyi.amoeba.records;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.filepicker.launch.MediaLauncher;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;
import com.iqiyi.amoeba.sdk.persistent.TransferFile;
import com.iqiyi.amoeba.sdk.persistent.TransferFileList;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.transmit.FileTypeParser;
import com.iqiyi.amoeba.ui.FileType;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;

public class FullRecordsFragment extends BaseFragment {
  private RecyclerView recyclerView;
  private View emptyView;
  /**
   * Restored from the argument bundle in onCreate, so a recreated fragment keeps its mode.
   */
  private boolean showAsChat = false;
  /**
   * May be null after setRecords(null); buildItems and removeRecord treat that as empty.
   */
  private List<TransferFileList> records = new ArrayList<>();
  /**
   * The flattened rows handed to RecordsAdapter through setItems; each ChatItem carries the index
   * of the record it came from.
   */
  private List<ChatItem> items = new ArrayList<>();

  public static FullRecordsFragment newInstance(boolean showAsChat) {
    FullRecordsFragment fragment = new FullRecordsFragment();
    Bundle b = new Bundle();
    b.putBoolean("extra_show_as_chat", showAsChat);
    fragment.setArguments(b);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      showAsChat = getArguments().getBoolean("extra_show_as_chat");
    }
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    recyclerView = getView().findViewById(R.id.recycler_view_records);
    emptyView = getView().findViewById(R.id.empty_view);
    ((TextView) getView().findViewById(R.id.tv_empty)).setText(R.string.records_full_records_empty);
    buildItems();
    refreshList();
  }

  @Override protected int getLayoutId() {
    return R.layout.fragment_full_records;
  }

  /**
   * getContext is null before the fragment is attached, so in that case the list is only stored
   * and rows are built later in onViewCreated.
   */
  public void setRecords(List<TransferFileList> fileLists) {
    records = fileLists;
    if (getContext() != null) {
      // rebuild items and refresh recycler view
      buildItems();
      refreshList();
    }
  }

  /**
   * Each record emits rows in a fixed order: a DATE header when its formatted date differs from
   * the previous record's, a peer row, a message row only for a non-blank title, then one file row
   * per file. For example, two records on the same day with 1 and 2 files and no titles give DATE,
   * PEER, FILE, PEER, FILE, FILE.
   */
  private void buildItems() {
    items.clear();
    if (CollectionUtils.isEmpty(records)) {
      return;
    }
    // Holds the last date that got a header. Because only neighbouring records are compared, a
    // date shares one header only when its records are adjacent, which the newest-first sort
    // provides.
    String dateFlag = "";
    for (int i = 0; i < CollectionUtils.size(records); i++) {
      String date = MediaFileUtils.formatDate(records.get(i)
          .getCreatedTime()
          .getTime(), getString(R.string.text_time_format));
      if (!StringUtil.isEqual(date, dateFlag)) {
        items.add(new ChatItem(ChatItemType.DATE, date, i));
        dateFlag = date;
      }

      // 根据状态显示peer view
      boolean isReceive = records.get(i).getIsReceive();
      TransferRecord peer = new TransferRecord(records.get(i).getDevice(),
          records.get(i).getTransferSource(), CollectionUtils.size(records.get(i).getFiles()),
          records.get(i).getTotalBytes());
      items.add(new ChatItem(getPeerViewType(isReceive), peer, i));

      // 只显示非空或非null message view
      if (!StringUtil.isBlank(records.get(i).getTitle())) {
        items.add(new ChatItem(getMessageViewType(isReceive), records.get(i).getTitle(), i));
      }

      // 根据状态显示file view
      for (TransferFile dataFile : records.get(i).getFiles()) {
        items.add(new ChatItem(getFileViewType(dataFile.getFileTitle(), isReceive), dataFile, i));
      }
    }
  }

  /**
   * Received records always use the left receiver peer row; sent ones go right in chat mode and
   * left otherwise.
   */
  private ChatItemType getPeerViewType(boolean isReceive) {
    if (isReceive) {
      return ChatItemType.PEER_LEFT_RECEIVER;
    }
    return showAsChat ? ChatItemType.PEER_RIGHT : ChatItemType.PEER_LEFT_SENDER;
  }

  private ChatItemType getMessageViewType(boolean isReceive) {
    if (showAsChat) {
      return isReceive ? ChatItemType.MESSAGE_LEFT : ChatItemType.MESSAGE_RIGHT;
    } else {
      return ChatItemType.MESSAGE_CENTERED;
    }
  }

  /**
   * The type is parsed from the file title. Images and videos use rectangle layouts and every
   * other type uses square ones; the side follows the direction only in chat mode.
   */
  private ChatItemType getFileViewType(String filePath, boolean isReceive) {
    FileType fileType = FileTypeParser.parseFileType(filePath);
    switch (fileType) {
      case IMAGE:
      case VIDEO:
        if (showAsChat) {
          return isReceive ? ChatItemType.FILE_RECTANGLE_LEFT : ChatItemType.FILE_RECTANGLE_RIGHT;
        } else {
          return ChatItemType.FILE_RECTANGLE_CENTERED;
        }
      default:
        if (showAsChat) {
          return isReceive ? ChatItemType.FILE_SQUARE_LEFT : ChatItemType.FILE_SQUARE_RIGHT;
        } else {
          return ChatItemType.FILE_SQUARE_CENTERED;
        }
    }
  }

  /**
   * While the list is empty, adapter setup is skipped. The adapter and its listener are created on
   * the first non-empty refresh; later refreshes only push items into that same adapter.
   */
  private void refreshList() {
    if (CollectionUtils.isEmpty(items)) {
      emptyView.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
      return;
    } else {
      emptyView.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    }
    if (recyclerView.getAdapter() == null) {
      RecordsAdapter adapter = new RecordsAdapter(getContext(), !showAsChat, items);
      LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
      recyclerView.setLayoutManager(manager);
      adapter.setActionListener(new RecordsAdapter.ItemActionListener() {
        @Override public void onItemClick(View view, TransferFile file) {
          if (file != null) {
            // Only images, videos and audio react. Images open ImagePagerActivity for this file.
            // Video and audio need a DownloadTask in FileDbManager with the same file path and do
            // nothing when none is found.
            switch (FileTypeParser.parseFileType(file.getFileTitle())) {
              case IMAGE: {
                Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                intent.putExtra("from", 103);
                intent.putExtra("file_path", file.getFilePath());
                intent.putExtra("file_name", file.getFileName());
                intent.putExtra("checkboxVisuable", false);
                startActivity(intent);
              }
              break;
              case VIDEO:
              case AUDIO: {
                DownloadTask data = FileDbManager.getInstance().getFile(file.getFilePath());
                if (data != null) {
                  List<DownloadTask> list = new ArrayList<>();
                  list.add(data);
                  MediaLauncher.openVideo(getActivity(), list, data);
                }
              }
              break;
              default:
                break;
            }
          }
        }

        @Override public void onDeleteClick(View view, int position) {
          // Deletion happens only through the dialog's confirm button.
          new AmobaDialog().setMessage(getString(R.string.delete_ask))
              .setPositiveButton(getString(R.string.rating_dialog_button_confirm),
                  () -> removeRecord(position, adapter))
              .setNegativeButton(getString(R.string.netdoctor_stop_diagnosing_dialog_negative), this::noOp)
              .show(getActivity().getSupportFragmentManager(), "DeleteRecordClickDialog");
        }

        private void noOp() {

        }

        // Maps the clicked row back to its record through ChatItem.getPosition, so deleting any
        // row of a record, including its date header, deletes the whole record. Records are then
        // reloaded from listFileLists rather than trimmed locally, and the rows are rebuilt and
        // pushed to the adapter.
        private void removeRecord(int position, RecordsAdapter adapter) {
          if (items != null && items.size() > 0) {
            ChatItem chatItem = items.get(position);
            if (chatItem != null) {
              int index = chatItem.getPosition();
              if (!CollectionUtils.isEmpty(records) && records.size() > 0
                  && index < records.size()) {
                TransferFileList record = records.get(index);
                if (record != null) {
                  record.deleteCascade();
                  records = TransferRecordManager.getInstance().listFileLists();
                  if (items != null) {
                    items.clear();
                  }
                  buildItems();
                  adapter.setItems(items);
                  Toast.makeText(getActivity(), getString(R.string.delete_record), Toast.LENGTH_SHORT).show();
                  // Mirrors refreshList's empty case, because this path updates the adapter
                  // directly instead of calling refreshList.
                  if (CollectionUtils.isEmpty(items)) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    return;
                  }
                }
              }
            }
          }
        }

        // userData becomes the deviceId extra. The request is started on the activity with code
        // 100, so the hosting activity's onActivityResult receives the result.
        @Override public void onLinkClick(String userData) {
          if (!showAsChat) {
            Intent intent = new Intent(getActivity(), ConnectedDetailActivity.class);
            intent.putExtra("deviceId", userData);
            getActivity().startActivityForResult(intent, 100);
          }
        }
      });
      recyclerView.setAdapter(adapter);
    } else {
      RecordsAdapter oldAdapter = (RecordsAdapter) recyclerView.getAdapter();
      oldAdapter.setItems(items);
    }
  }

  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Posts a page-start report each time the fragment becomes visible, using the page alias if
    // one is set and the page name otherwise.
    if (isVisibleToUser) {
      QosReporter.getInstance()
          .postPlayerStart(TrackingKeys.gxqShebFxjl,
              TextUtils.isEmpty(getPageAlias()) ? getPageName(getActivity()) : getPageAlias(),
              getPageTag(getActivity()), PrefsHolder.getInstance().getS4());
    }
  }

  @Override public void onPause() {
    AlogLogger.debug("AMB_TRANS_FullRecords", "setUserVisibleHint fullRecordsFragment pause");
    // Posts the matching time report on every pause.
    QosReporter.getInstance().postTimeQos(TrackingKeys.gxqShebFxjl, getPageTag(getActivity()));
    super.onPause();
  }

  @Override public boolean shouldReportPage() {
    return false;
  }
}
