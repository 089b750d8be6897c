/*
 * Binds FileEntry download candidates to rows that show the link, a size line, a status text or a
 * selection checkbox, and an icon chosen by file and media type. Row and checkbox taps both go to
 * one OnItemClickListener with the bound position, and icon taps open PlayerActivity through
 * openPlayer for audio and video files. The entry fields are read in fixed roles: getFolder() is
 * the displayed name used for type detection, getAccessTime() the total size, getDoneTime() the
 * downloaded amount, and status one of the codes listed in onBindViewHolder.
 */
package com.iqiyi.amoeba.ui.home.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.player.tools.MemoryUtils;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private OnItemClickListener itemListener;
  private FileEntry currentItem = null;
  public List<FileEntry> items = new ArrayList<>();
  private Context context;

  public DownloadableAdapter(Context context) {
    this.context = context;
  }

  /**
   * Keeps the given list itself and redraws every row. A null list shows zero rows, because
   * getItemCount checks for it.
   */
  public void setItems(List<FileEntry> data) {
    this.items = data;
    notifyDataSetChanged();
  }


  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.layout_item_downloadable, parent, false);
    return new ItemViewHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The position captured by the click lambdas below is the one at bind time.
    final FileEntry entry = items.get(position);
    String hintInfo = "";
    // Names ending in m3u8 get a hint prefix on both the progress text and the size text.
    if (entry.getFolder().endsWith("m3u8")) {
      hintInfo = context.getString(R.string.tip_about);
    }

    //文件类型
    final int fileType = MediaFileUtils.getFileType(entry.getFolder());
    ItemViewHolder vh = (ItemViewHolder) holder;
    // Holders are reused, so these views are reset before the branches below switch them on.
    vh.icon.setVisibility(View.VISIBLE);
    vh.playButton.setVisibility(View.GONE);
    vh.apkIcon.setVisibility(View.GONE);
    // File type 1 shows the small APK badge in place of the main icon.
    if (fileType == 1) {
      // apk头部有一个小的图标
      vh.apkIcon.setVisibility(View.VISIBLE);
      vh.apkIcon.setScaleType(ImageView.ScaleType.CENTER);
      vh.apkIcon.setImageResource(R.drawable.ic_apk_default);
      vh.icon.setVisibility(View.GONE);
    }

    holder.itemView.setOnClickListener(v -> onRowClick(position, v));
    vh.checkBox.setOnClickListener(v -> onCheckClick(position, v));
    vh.linkText.setText(items.get(position).getFolder());
    // 状态：1 未选中，2 选中，3 下载中，4 暂停，5 等待，7 完成，9 可恢复
    vh.checkBox.setChecked(entry.status == 2);
    boolean showCheckbox = entry.status == 2 || entry.status == 1;
    vh.checkBox.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
    if (entry.status == 7) {
      vh.statusText.setVisibility(View.VISIBLE);
      vh.statusText.setText(R.string.status_download_over);
      vh.checkBox.setVisibility(View.GONE);
    } else if (entry.status == 4) {
      vh.checkBox.setVisibility(View.GONE);
      vh.statusText.setVisibility(View.VISIBLE);
      vh.statusText.setText(R.string.pause);
    } else if (entry.status == 3) {
      // A zero total skips the percentage, which avoids a division by zero.
      if (entry.getAccessTime() != 0) {
        // Example: done 300 of a total of 1200 gives 300 * 100 / 1200 = 25, shown as the progress
        // text, the hint, then "25%".
        int doneSize = (int) (entry.getDoneTime() * 100 / entry.getAccessTime());
        vh.statusText.setText(context.getString(R.string.tip_downloading_progress) + hintInfo + doneSize + "%");
      } else {
        vh.statusText.setText(R.string.tip_downloading_progress);
      }
      vh.checkBox.setVisibility(View.GONE);
      vh.statusText.setVisibility(View.VISIBLE);
    } else if(entry.status == 5) {
      vh.checkBox.setVisibility(View.GONE);
      vh.statusText.setVisibility(View.VISIBLE);
      vh.statusText.setText(R.string.status_download_wait);

    } else if (entry.status == 9) {
      vh.checkBox.setVisibility(View.GONE);
      vh.statusText.setVisibility(View.VISIBLE);
      vh.statusText.setText(R.string.status_download_recoverable);
    } else {
      vh.statusText.setVisibility(View.GONE);
    }
    // The size line shows the total size, prefixed with the m3u8 hint when it applies.
    vh.sizeText.setText(hintInfo + MediaFileUtils.formatFileSize(entry.getAccessTime()));
    vh.sizeText.setVisibility(View.VISIBLE);

    // No checked-change listener stays attached, so check state reaches the caller only through
    // the click listener set above.
    vh.checkBox.setOnCheckedChangeListener(null);

    // 媒体类型：5 视频，4 音频
    if (MediaFileUtils.getMediaType(entry.getFolder()) == 5) {
      vh.playButton.setVisibility(View.VISIBLE);
      MediaHelper.loadScreenshot(context, entry.path, vh.icon);

    } else if (MediaFileUtils.getMediaType(entry.getFolder()) == 4) {
      vh.playButton.setVisibility(View.VISIBLE);
      vh.icon.setImageResource(R.drawable.icon_mp3);
    } else {
      vh.icon.setImageDrawable(vh.defaultIcon);
    }

    // Titles containing youtube.com hide the click-to-play hint, and onPlayClick then never opens
    // the player.
    final boolean isYouTube = (entry.getTitle() != null
        && entry.getTitle().contains("youtube.com"));
    if (isYouTube) {
      vh.clickToPlayImage.setVisibility(View.INVISIBLE);
      vh.clickToPlayText.setVisibility(View.INVISIBLE);
    }
    vh.icon.setOnClickListener(v -> onPlayClick(isYouTube, fileType, entry, v));

  }

  private void onRowClick(int position, View v) {
    if (itemListener != null) {
      itemListener.onItemClick(v, position);
    }
  }

  private void onCheckClick(int position, View v) {
    if (itemListener != null) {
      itemListener.onItemClick(v, position);
    }
  }

  private void onPlayClick(boolean isYouTube, int fileType, FileEntry entry, View v) {
    // Only file types 3 and 4 start playback from the icon.
    if (!isYouTube && (fileType == 4 || fileType == 3)) {
      openPlayer(entry);
    }
  }

  /**
   * 打开播放器
   */
  public void openPlayer(final FileEntry entry) {
    if (entry == null || entry.getFolder() == null) {
      return;
    }
    // 文件类型 3、4 为音视频文件，4 为视频
    final int fileType = MediaFileUtils.getFileType(entry.getFolder());
    boolean isMediaFile = fileType == 4 ||
        fileType == 3;
    if (!isMediaFile) {
      // 如果不是音视频文件，则直接return
      return;
    }
    if (entry.status == 7) {
      Intent intent = new Intent(context, PlayerActivity.class);
      intent.putExtra("file_path", entry.getType());
      intent.putExtra("from", 103);
      intent.putExtra("file_name", entry.getFolder());
      intent.putExtra("intentFromNotice", false);
      context.startActivity(intent);
    } else {
      String title = entry.getTitle();
      if (!TextUtils.isEmpty(title)
          && (title.contains("youtube.com") || title.contains("pan.baidu.com"))) {
        return;
      }

      String url = entry.getPath();
      if (!TextUtils.isEmpty(url)) {
        boolean isHttp = false;
        long fileSize = -1;
        String urlCommited = url.toLowerCase();
        // Only non-m3u8 http URLs get a size check. Example: with 10 GB free the limit is 8 GB, so
        // a 7 GB entry sends from 105 and a 9 GB one sends 104. Otherwise fileSize stays -1 and
        // from is 104.
        if (urlCommited.startsWith("http") && !urlCommited.endsWith("m3u8")) {
          fileSize = entry.getAccessTime();
          long availableSize = MemoryUtils.getAvailableExternalMemorySize(this.context);
          isHttp = fileSize >= 0 && fileSize <= availableSize * 0.8;
        }
        Intent intent = new Intent(this.context, PlayerActivity.class);
        intent.putExtra("http_path", url);
        intent.putExtra("from", isHttp ? 105 : 104);
        intent.putExtra("file_protocol", "HTTP");
        intent.putExtra("file_name", entry.getFolder());
        intent.putExtra("is_video", MediaFileUtils.getFileType(entry.getFolder()) == 4);
        intent.putExtra("intentFromNotice", false);
        intent.putExtra("file_size", fileSize);
        intent.putExtra("pos", String.valueOf(0));
        context.startActivity(intent);
      }
    }
    // Reached after either branch, including an empty path. The early returns above skip this
    // report.
    QosReporter.getInstance()
        .postItemClick(TrackingKeys.rpageSySubxz, "", TrackingKeys.bdwjDownloadlist, TrackingKeys.rseatDownloadableBuiltIn);

  }


  @Override
  public int getItemCount() {
    // Also covers a null list set through setItems.
    if (items == null || items.size() == 0) {
      return 0;
    } else {
      return items.size();
    }
  }


  /**
   * defaultIcon is the drawable the layout gave the icon when the holder was created. Rows that
   * are neither video nor audio get it back.
   */
  public static class ItemViewHolder extends RecyclerView.ViewHolder {
    public TextView linkText, statusText, sizeText;
    public ImageView icon;
    public ImageView apkIcon;

    private final ImageView clickToPlayImage;
    private final TextView clickToPlayText;
    private final Drawable defaultIcon;
    public CheckBox checkBox;
    public View playButton;

    ItemViewHolder(View itemView) {
      super(itemView);
      linkText = itemView.findViewById(R.id.link);
      icon = itemView.findViewById(R.id.icon);
      defaultIcon = icon.getDrawable();
      playButton = itemView.findViewById(R.id.player_video2_start);
      apkIcon = itemView.findViewById(R.id.apk);
      checkBox = itemView.findViewById(R.id.check);
      sizeText = itemView.findViewById(R.id.size);
      statusText = itemView.findViewById(R.id.status);
      clickToPlayImage = itemView.findViewById(R.id.img_click_to_play);
      clickToPlayText = itemView.findViewById(R.id.txt_click_to_play);
    }
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    itemListener = listener;
  }

  public interface OnItemClickListener {
    void onItemClick(View v, int position);
  }
}
