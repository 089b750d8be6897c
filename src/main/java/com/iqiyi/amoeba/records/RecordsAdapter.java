/*
 * Feeds a RecyclerView with transfer history built from ChatItem entries: date headers, peer rows
 * saying who sent files to whom, text messages and file rows, plus one trailing footer whenever
 * the list is non-empty. Each item's ChatItemType code doubles as its view type, which picks a
 * layout and holder in onCreateViewHolder. Peer and file rows post a tracking event and then hand
 * clicks to the ItemActionListener. For file rows, onBindViewHolder starts a LoadItemInfoTask that
 * draws the icon by file type at once, checks in the background whether the file is still usable,
 * then fills in duration or artist text and dims rows that are not.
 */
package com.iqiyi.amoeba.records;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.avatar.AvatarManager;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.ClickThrottleListener;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.filepicker.adapter.image.ApkIconLoader;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;
import com.iqiyi.amoeba.sdk.persistent.TransferFile;
import com.iqiyi.amoeba.transmit.FileTypeParser;
import com.iqiyi.wlanplay.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class RecordsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the delete, peer-row and file-row actions raised from bound rows, and is set
     * through setActionListener.
     */
    public interface ItemActionListener {
        void onDeleteClick(View view, int position);
        void onLinkClick(String peerId);
        void onItemClick(View view,  TransferFile transferFile);
    }

    private ApkIconLoader thumbnailLoader;
    /**
     * Shared by every image thumbnail load, so each shows the same placeholder until Glide
     * finishes.
     */
    private RequestOptions placeholderOptions = new RequestOptions()
            .placeholder(R.drawable.friends_sends_pictures_no);

    private Context context;
    private List<ChatItem> items;
    /**
     * Passed to each PeerViewHolder when it is created, to show or hide its delete button.
     */
    private boolean showDelete;
    private ItemActionListener listener;

    /**
     * The list is kept by reference, not copied, and one ApkIconLoader is created per adapter for
     * all APK icons.
     */
    public RecordsAdapter(Context context, boolean showDelete, List<ChatItem> items) {
        this.context = context;
        this.items = items;
        this.showDelete = showDelete;
        this.thumbnailLoader = new ApkIconLoader(context);
    }

    public void setActionListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list reference and redraws every row. Later changes made to the same list
     * object are not shown until another notify call.
     */
    public void setItems(List<ChatItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Reserves one extra position after the data for the footer, but only when there is data.
        // Three items give a count of 4, while an empty list gives 0 and no footer.
        return CollectionUtils.size(items) == 0 ? 0 : CollectionUtils.size(items) + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // we add a "NO_MORE" entry at the last position
        if (position == getItemCount() - 1) {
            // This is the footer's view type, matched again in onCreateViewHolder. It has to
            // differ from every ChatItemType code, or that type would be built as a footer.
            return 4097;
        } else {
            return items.get(position).getType().getCode();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 4097) {
            final View view = LayoutInflater.from(context).inflate(R.layout.file_selector_item_no_more, parent, false);
            return new NoMoreViewHolder(view);
        }

        // Every other view type is a ChatItemType code from getItemViewType, turned back into the
        // enum to pick a layout.
        ChatItemType type = ChatItemType.fromCode(viewType);
        switch (type) {
            case DATE: {
                final View view = LayoutInflater.from(context).inflate(R.layout.item_records_date, parent, false);
                return new DateViewHolder(view);
            }

            case PEER_RIGHT: {
                final View view = LayoutInflater.from(context).inflate(R.layout.item_records_peer_right, parent, false);
                return new PeerViewHolder(view, showDelete);
            }

            case PEER_LEFT_RECEIVER:
            // Both left peer types share one layout, and onBindViewHolder tells them apart by view
            // type.
            case PEER_LEFT_SENDER: {
                final View view = LayoutInflater.from(context).inflate(R.layout.item_records_peer_left, parent, false);
                return new PeerViewHolder(view, showDelete);
            }

            case MESSAGE_RIGHT: {
                final View view = LayoutInflater.from(context).inflate(R.layout.item_records_message_right, parent, false);
                return new MessageViewHolder(view);
            }

            case MESSAGE_LEFT: {
                final View view = LayoutInflater.from(context).inflate(R.layout.item_records_message_left, parent, false);
                return new MessageViewHolder(view);
            }

            case MESSAGE_CENTERED: {
                final View view = LayoutInflater.from(context).inflate(R.layout.item_records_message_centered, parent, false);
                return new MessageViewHolder(view);
            }

            case FILE_RECTANGLE_RIGHT: {
                final View view = LayoutInflater.from(context).inflate(R.layout.item_records_video_image_right, parent, false);
                return new FileViewHolder(view);
            }

            case FILE_RECTANGLE_LEFT: {
                final View view = LayoutInflater.from(context).inflate(R.layout.item_records_video_image_left, parent, false);
                return new FileViewHolder(view);
            }

            case FILE_RECTANGLE_CENTERED: {
                final View view = LayoutInflater.from(context).inflate(R.layout.item_records_video_image_centered, parent, false);
                return new FileViewHolder(view);
            }

            case FILE_SQUARE_LEFT: {
                final View view = LayoutInflater.from(context).inflate(R.layout.item_records_common_file_left, parent, false);
                return new FileViewHolder(view);
            }

            case FILE_SQUARE_CENTERED: {
                final View view = LayoutInflater.from(context).inflate(R.layout.item_records_common_file_centered, parent, false);
                return new FileViewHolder(view);
            }

            // Any type without its own case gets the right-aligned common-file layout and a
            // FileViewHolder.
            default: {
                final View view = LayoutInflater.from(context).inflate(R.layout.item_records_common_file_right, parent, false);
                return new FileViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NoMoreViewHolder) {
            // The footer has no backing item: its position equals items.size(), so reading items
            // here would be out of range.
            return;
        }
        ChatItem item = items.get(position);

        if (holder instanceof DateViewHolder) {
            DateViewHolder dateViewHolder = (DateViewHolder) holder;
            dateViewHolder.dateView.setText((String) item.getContent());

        } else if (holder instanceof PeerViewHolder) {
            // A peer row with null content is left showing whatever the recycled view last held.
            final TransferRecord record = (TransferRecord) item.getContent();
            if (record == null) {
                return;
            }

            // Only PEER_LEFT_RECEIVER counts as left here, so a PEER_LEFT_SENDER row uses the left
            // layout but the right-side wording and the local avatar.
            boolean isLeft = getItemViewType(position) == ChatItemType.PEER_LEFT_RECEIVER.getCode();

            int deviceType = 0;
            if (isLeft) {
                if (record.getPeer().getDeviceType() != null) {
                    // The device type arrives as an object and is narrowed through Number, so any
                    // boxed numeric type works. A null value leaves deviceType at 0.
                    deviceType = ((Number)record.getPeer().getDeviceType()).intValue();
                }
            } else {
                deviceType = AppPreferences.getInstance().getAvatarId();
            }
            String record_name = record.getName();
            String txt;
            // The record name picks the wording and avatar. "web" gets the web-share text and a
            // fixed web-share icon, "share" gets the share-zone text, and anything else gets the
            // plain from/to text with the peer's device name.
            if  (StringUtil.isEqual(record_name, "web")) {
                txt = isLeft ?
                        context.getString(R.string.records_to_me_by_web_share) :
                        context.getString(R.string.records_from_me_by_web_share);
                ((PeerViewHolder) holder).avatar.setImageResource(R.drawable.webshare_device);
            } else if (StringUtil.isEqual(record_name, "share")) {
                txt = isLeft ?
                        context.getString(R.string.records_to_me_by_share_zone, record.getPeer().getDeviceName()) :
                        context.getString(R.string.records_from_me_by_share_zone, record.getPeer().getDeviceName()) ;
                ((PeerViewHolder) holder).avatar.setImageResource(AvatarManager.getInstance().getAvatarResId(deviceType));
            } else {
                txt = isLeft ?
                        context.getString(R.string.records_to_me, record.getPeer().getDeviceName()) :
                        context.getString(R.string.records_from_me, record.getPeer().getDeviceName()) ;
                ((PeerViewHolder) holder).avatar.setImageResource(AvatarManager.getInstance().getAvatarResId(deviceType));
            }
            ((PeerViewHolder) holder).fromToView.setText(Html.fromHtml(txt));
            ((PeerViewHolder) holder).fileInfoView.setText(
                    context.getResources().getQuantityString(R.plurals.records_file_count_size, record.getStatus(), record.getStatus(), MediaFileUtils.formatFileSize(record.getTimestamp())));
            ((PeerViewHolder) holder).deleteButton.setOnClickListener(v -> {
                onItemActionClick(holder, position, v);
            });
            // Clicks on the whole peer row go through ClickThrottleListener before reporting the
            // peer and passing its device id to the listener.
            holder.itemView.setOnClickListener(new ClickThrottleListener(v -> {
                onShareLinkClick(record, v);
            }));

        } else if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).messageView.setText(context.getString(R.string.message_sent_with, item.getContent()));

        } else if (holder instanceof FileViewHolder) {
            // The content is cast to TransferFile without a check, so a file view type must always
            // carry a TransferFile.
            final TransferFile file = (TransferFile) item.getContent();

            ((FileViewHolder) holder).nameView.setText(file.getFileName());
            ((FileViewHolder) holder).sizeView.setText(MediaFileUtils.formatFileSize(file.getByteCount()));

            holder.itemView.setOnClickListener(new ClickThrottleListener(v -> {
                onFileClick(holder, file, v);
            }));
            FileViewHolder fileHolder = (FileViewHolder) holder;
            // Holders are recycled, so the task started for the file shown earlier is cancelled
            // first. A cancelled AsyncTask never reaches onPostExecute, so its result cannot
            // overwrite this row, and cancel(false) lets background work that is already running
            // finish uninterrupted.
            if (fileHolder.infoTask != null) {
                fileHolder.infoTask.cancel(false);
            }
            fileHolder.infoTask = new LoadItemInfoTask(this, holder, file);
            // Runs on DownloadManager's executor rather than AsyncTask's default serial one.
            fileHolder.infoTask.executeOnExecutor(DownloadManager.executor);
        }

    }

    /**
     * Reports the delete click, then passes the row's view and adapter position to the listener.
     */
    private void onItemActionClick(RecyclerView.ViewHolder holder, int position, View view) {
        QosReporter.getInstance().postItemClick(TrackingKeys.recordsListPage, "", PrefsHolder.getInstance().getS3(), TrackingKeys.recordsDeleteClick);
        listener.onDeleteClick(holder.itemView, position);
    }

    private void onShareLinkClick(TransferRecord record, View view) {
        if (listener != null) {
            QosReporter.getInstance().postItemClick(TrackingKeys.recordsListPage, "", PrefsHolder.getInstance().getS3(), TrackingKeys.recordsPeerClick);
            listener.onLinkClick(record.getPeer().getDeviceId());
        }
    }

    private void onFileClick(RecyclerView.ViewHolder holder, TransferFile file, View view) {
        if (listener != null) {
            QosReporter.getInstance().postItemClick(TrackingKeys.recordsListPage, "", PrefsHolder.getInstance().getS3(), TrackingKeys.recordsFileClick);
            listener.onItemClick(holder.itemView, file);
        }
    }

    /**
     * Builds the APK row label from the package's version name. With no version the plain file
     * name is returned; otherwise it returns the text before the last dot plus the version, so
     * "demo.apk" with version "2.1" becomes "demo 2.1".
     */
    private String buildFileLabel(TransferFile file) {
        String version = MediaFileUtils.getApkVersionName(context, file.getFilePath());
        if (StringUtil.isBlank(version)) {
            return file.getFileName();
        }

        String fileNameWithoutExtension = null;
        if (!StringUtil.isBlank(file.getFileName())) {
            int pos = file.getFileName().lastIndexOf('.');
            if (pos > -1 && pos < file.getFileName().length()) {
                fileNameWithoutExtension = file.getFileName().substring(0, pos);
            }
        }
        return fileNameWithoutExtension + " " + version;
    }

    /**
     * Holds the result of the background check: whether the row should be clickable and, for video
     * and audio, the matching database record, which can be null.
     */
    static class ItemInfo {
        boolean enabled;
        DownloadTask file;
    }

    static class LoadItemInfoTask extends AsyncTask<String, Void, ItemInfo> {
        /**
         * Weak references keep a pending task from holding the adapter, its context or a recycled
         * row in memory.
         */
        WeakReference<RecordsAdapter> adapterRef;
        WeakReference<RecyclerView.ViewHolder> holderRef;
        TransferFile item;

        public LoadItemInfoTask(RecordsAdapter adapter, RecyclerView.ViewHolder holder, TransferFile item) {
            this.adapterRef = new WeakReference<>(adapter);
            this.holderRef = new WeakReference<>(holder);
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            RecyclerView.ViewHolder holder = holderRef.get();
            RecordsAdapter adapter = adapterRef.get();
            if (holder == null || adapter.context == null) {
                return;
            }

            switch (FileTypeParser.parseFileType(item.getFileTitle())) {
                case APP: {
                    ((FileViewHolder) holder).playIcon.setVisibility(View.INVISIBLE);
                    ((FileViewHolder) holder).extraView.setVisibility(View.VISIBLE);

                    ((FileViewHolder) holder).nameView.setText(adapter.buildFileLabel(item));
                    // The icon, installed state and label for APKs are all resolved here on the
                    // main thread.
                    adapter.thumbnailLoader.loadApkIcon(item.getFilePath(), ((FileViewHolder) holder).icon);
                    boolean installed = MediaFileUtils.isApkInstalled(adapter.context, item.getFilePath());
                    ((FileViewHolder) holder).extraView.setText(installed ? R.string.records_app_installed : R.string.records_app_uninstall);
                    break;
                }

                case IMAGE: {
                    ((FileViewHolder) holder).playIcon.setVisibility(View.INVISIBLE);
                    ((FileViewHolder) holder).extraView.setVisibility(View.INVISIBLE);

                    // Glide loads the image from the file path asynchronously, with the shared
                    // placeholder and a cross-fade.
                    Glide.with(adapter.context)
                            .load(item.getFilePath())
                            .apply(adapter.placeholderOptions)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(((FileViewHolder) holder).icon);
                    break;
                }

                case VIDEO: {
                    ((FileViewHolder) holder).playIcon.setVisibility(View.VISIBLE);
                    ((FileViewHolder) holder).extraView.setVisibility(View.VISIBLE);

                    MediaHelper.loadThumbnail(adapter.context, item.getFilePath(), ((FileViewHolder) holder).icon);
                    break;
                }

                case AUDIO: {
                    ((FileViewHolder) holder).playIcon.setVisibility(View.GONE);
                    ((FileViewHolder) holder).extraView.setVisibility(View.VISIBLE);

                    ((FileViewHolder) holder).icon.setImageResource(R.drawable.icon_mp3);
                    break;
                }

                case FOLDER:
                    ((FileViewHolder) holder).playIcon.setVisibility(View.INVISIBLE);
                    ((FileViewHolder) holder).extraView.setVisibility(View.INVISIBLE);

                    ((FileViewHolder) holder).icon.setImageResource(R.drawable.ic_type_folder_square);
                    break;

                default:
                    ((FileViewHolder) holder).playIcon.setVisibility(View.INVISIBLE);
                    ((FileViewHolder) holder).extraView.setVisibility(View.INVISIBLE);

                    ((FileViewHolder) holder).icon.setImageResource(R.drawable.ic_type_file_square);
                    break;
            }
        }

        @Override
        protected ItemInfo doInBackground(String... strings) {
            // Runs on the executor thread. If the adapter is already gone, null is returned.
            RecordsAdapter adapter = adapterRef.get();
            if (adapter == null || adapter.context == null) {
                return null;
            }

            ItemInfo info = new ItemInfo();
            // Decides usability by type: an APK counts if it is installed or still known to
            // FileDbManager, a folder if its path is a directory, and any other file if
            // FileDbManager has it. Video and audio also fetch the record used for duration or
            // artist text.
            switch (FileTypeParser.parseFileType(item.getFileTitle())) {
                case APP:
                    info.enabled = MediaFileUtils.isApkInstalled(adapter.context, item.getFilePath()) || FileDbManager.getInstance().hasFile(item.getFilePath());
                    break;

                case FOLDER:
                    info.enabled = MediaFileUtils.isDirectoryPath(item.getFilePath());
                    break;

                case VIDEO:
                case AUDIO:
                    info.file = FileDbManager.getInstance().getFile(item.getFilePath());
                    info.enabled = FileDbManager.getInstance().hasFile(item.getFilePath());
                    break;

                case IMAGE:
                default:
                    info.enabled = FileDbManager.getInstance().hasFile(item.getFilePath());
                    break;
            }
            return info;
        }

        @Override
        protected void onPostExecute(ItemInfo info) {
            updateViewWithInfo(info);
        }

        /**
         * Applied on the main thread after doInBackground: video rows show the record's formatted
         * duration, and audio rows show its getUrl text or the unknown-singer string.
         */
        protected void updateViewWithInfo(ItemInfo info) {
            RecyclerView.ViewHolder holder = holderRef.get();
            RecordsAdapter adapter = adapterRef.get();
            if (holder == null || adapter.context == null) {
                return;
            }

            switch (FileTypeParser.parseFileType(item.getFileTitle())) {
                case VIDEO:
                    if (info.file != null) {
                        ((FileViewHolder) holder).extraView.setText(MediaFileUtils.formatDuration(info.file.getDurationText()));
                    }
                    break;

                case AUDIO:
                    if (info.file != null) {
                        ((FileViewHolder) holder).extraView.setText(StringUtil.isBlank(info.file.getUrl()) ? adapter.context.getString(R.string.singer_unknown) : info.file.getUrl());
                    } else{
                        ((FileViewHolder) holder).extraView.setText(adapter.context.getString(R.string.singer_unknown));
                    }
                    break;

                default:
                    break;
            }

            // Unusable rows are disabled, so the row's click listener does not fire, and they are
            // drawn at 0.35 alpha. Usable rows are reset to full opacity, which matters because
            // holders are reused.
            holder.itemView.setEnabled(info.enabled);
            holder.itemView.setAlpha(info.enabled ? 1.0f : 0.35f);
        }
    }

    /**
     * Date header rows; the bound content is used directly as the date text.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;

        DateViewHolder(View itemView) {
            super(itemView);

            dateView = itemView.findViewById(R.id.tv_date);
        }
    }

    /**
     * Rows describing one transfer between this device and a peer. The delete button's visibility
     * is fixed when the holder is created.
     */
    class PeerViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar, deleteButton;
        TextView fromToView, fileInfoView;

        private PeerViewHolder(View itemView, boolean showDeleteButton) {
            super(itemView);

            avatar = itemView.findViewById(R.id.avatar);
            fromToView = itemView.findViewById(R.id.from_to);
            fileInfoView = itemView.findViewById(R.id.file_info);
            deleteButton = itemView.findViewById(R.id.avatar_del);
            deleteButton.setVisibility(showDeleteButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shared by the right, left and centered message layouts, and the content is inserted into the
     * message_sent_with string.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageView;

        private MessageViewHolder(View itemView) {
            super(itemView);

            messageView = itemView.findViewById(R.id.tv_message);
        }
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView icon, playIcon;
        TextView nameView, sizeView, extraView;
        /**
         * The load task last started for this holder, kept so the next bind can cancel it.
         */
        LoadItemInfoTask infoTask;

        private FileViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.iv_shortcut);
            playIcon = itemView.findViewById(R.id.player_video2_start);
            nameView = itemView.findViewById(R.id.tv_name);
            sizeView = itemView.findViewById(R.id.tv_size);
            extraView = itemView.findViewById(R.id.tv_additional_info);
        }
    }

    /**
     * Footer holder with no bound data.
     */
    class NoMoreViewHolder extends RecyclerView.ViewHolder {
        NoMoreViewHolder(View view) {
            super(view);
        }
    }
}
