/*
 * Shows the shared playlist held in PlaybackControls as a RecyclerView, reading playList on every
 * count and bind instead of keeping its own copy. Each row highlights the entry whose path matches
 * the current file, a tap on a row makes that entry the current file, and the delete button
 * removes the entry from the list. Deleting the entry that is playing also picks the next current
 * file, in order or at random in shuffle mode, before the list is published again.
 */
package com.iqiyi.amoeba.player.a;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.player.binding.PlaylistItemBinding;
import com.iqiyi.amoeba.player.viewmodel.PlaybackControls;

import java.util.ArrayList;
import java.util.Random;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    @SuppressLint("LongLogTag")
    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AlogLogger.debug("AMB_PLAY_BottomPlayListRecyclerViewAdapterLog", "onCreateViewHolder: ");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_bottommenu_item, parent, false);
        return new PlaylistViewHolder(view, parent.getContext());
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onBindViewHolder(PlaylistViewHolder holder, int position) {
        AlogLogger.debug("AMB_PLAY_BottomPlayListRecyclerViewAdapterLog", "onBindViewHolder: ");
        int size = PlaybackControls.playList.getValue().size();
        DownloadTask item = PlaybackControls.playList.getValue().get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        // A null playlist is shown as an empty list instead of failing.
        if (PlaybackControls.playList.getValue() != null) {
            return PlaybackControls.playList.getValue().size();
        }
        return 0;
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder {

        private PlaylistItemBinding binding;
        private Context context;

        public PlaylistViewHolder(View itemView, Context context) {
            super(itemView);
            // Binds the generated PlaylistItemBinding to the inflated row, so bind can reach the
            // row's views as fields.
            binding = (PlaylistItemBinding) DataBindingUtil.bind(itemView.getRootView());
            this.context = context;
        }

        /**
         * The task is set on the binding before the null check, so a null task is still passed to
         * the binding before the method returns.
         */
        public void bind(final DownloadTask task) {
            binding.setTask(task);
            if (task == null) {
                return;
            }
            String currentTaskKey = "";
            if (PlaybackControls.currentFile.getValue() != null) {
                currentTaskKey = PlaybackControls.currentFile.getValue().getPath();
            }
            // Paths are compared ignoring case. The matching row gets the playing icon and blue
            // title and artist text, and every other row hides the icon and uses white text. Both
            // states must be set here because holders are reused for other entries.
            if (currentTaskKey.equalsIgnoreCase(task.getPath())) {
                binding.playingIcon.setVisibility(View.VISIBLE);
                binding.titleText.setTextColor(ContextCompat.getColor(context, R.color.blue_standard));
                binding.artistText.setTextColor(ContextCompat.getColor(context, R.color.blue_standard));
            } else {
                binding.playingIcon.setVisibility(View.GONE);
                binding.titleText.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
                binding.artistText.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
            }
            if (task != null) {
                // The artist line is shown only when the task's URL is non-empty; INVISIBLE keeps
                // the line's space in the row, where GONE would not.
                String artistName = task.getUrl();
                if (null != artistName && !artistName.isEmpty()) {
                    binding.artistText.setVisibility(View.VISIBLE);
                } else {
                    binding.artistText.setVisibility(View.INVISIBLE);
                }
            }
            // Applies the binding changes at once, so a recycled row does not briefly show the
            // previous task.
            binding.executePendingBindings();
            binding.getRoot().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlogLogger.debug("AMB_PLAY_BottomPlayListRecyclerViewAdapterLog", "play list, click file to play");
                    // autoPlay is cleared before currentFile changes, so it is already false when
                    // the new value is published.
                    PlaybackControls.autoPlay = false;
                    PlaybackControls.currentFile.setValue(task);
                }
            });
            binding.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadTask currentTask = PlaybackControls.currentFile.getValue();
                    ArrayList<DownloadTask> tasks = PlaybackControls.playList.getValue();
                    if (null == task || null == currentTask) {
                        return;
                    }
                    // Deleting the playing entry needs a successor; any other entry is simply
                    // removed in the else branch.
                    if (task.getPath().equalsIgnoreCase(currentTask.getPath())) {
                        AlogLogger.debug("AMB_PLAY_BottomPlayListRecyclerViewAdapterLog", "play list, delete current playing file: " + task.getPath());
                        int listSize = 0;
                        int newPlayIndex = -1;
                        boolean updateCurrentTask = false;
                        if (null != tasks && tasks.size() > 0) {
                            // Finds the first entry whose path matches and computes newPlayIndex
                            // against the list as it is before removal. If no entry matches,
                            // updateCurrentTask stays false and nothing changes.
                            for (int i = 0; i < tasks.size(); i++) {
                                DownloadTask list = tasks.get(i);
                                listSize = tasks.size();
                                if (list != null && list.getPath().equalsIgnoreCase(task.getPath())) {
                                    // repeat mode 2 is shuffle
                                    if ((PlaybackControls.repeatMode.getValue().intValue() == 2)
                                            && PlaybackControls.shuffleEnabled.getValue()) {
                                        // In shuffle, nextInt(listSize) + 1 gives 1 to listSize,
                                        // so index 0 is reached only by wrapping. A draw equal to
                                        // i, or a wrapping draw when i is 0, moves to i + 1, so
                                        // the deleted entry is not picked again. For example, with
                                        // four entries and i = 1, a draw of 1 becomes 2 and a draw
                                        // of 4 wraps to index 0.
                                        Random random = new Random();
                                        newPlayIndex = random.nextInt(listSize) + 1;
                                        if (newPlayIndex == i || (i == 0 && newPlayIndex >= listSize)) {
                                            newPlayIndex = i + 1;
                                        }
                                    } else {
                                        newPlayIndex = i + 1;
                                    }
                                    updateCurrentTask = true;
                                    break;
                                }
                            }
                        } else {
                            return;
                        }

                        if (updateCurrentTask) {
                            // A one-entry list becomes empty, and the current file is cleared.
                            if (listSize == 1) {
                                tasks.remove(task);
                                PlaybackControls.playList.setValue(tasks);
                                PlaybackControls.currentFile.setValue(null);
                            } else if (listSize > 1) {
                                // Picks the successor by its old index before the deleted entry is
                                // removed, and an index at or past the end wraps to the first
                                // entry. With three entries, deleting index 2 gives newPlayIndex
                                // 3, so index 0 plays, while deleting index 0 gives 1, the next
                                // entry.
                                if (newPlayIndex > 0 && newPlayIndex < listSize) {
                                    currentTask = tasks.get(newPlayIndex);
                                } else if (newPlayIndex >= listSize || listSize == 1) {
                                    currentTask = tasks.get(0);
                                }
                                tasks.remove(task);
                                PlaybackControls.playList.setValue(tasks);
                                PlaybackControls.currentFile.setValue(currentTask);
                            }
                        }
                    } else {
                        if (null != tasks) {
                            AlogLogger.debug("AMB_PLAY_BottomPlayListRecyclerViewAdapterLog", "play list, delete list file: " + task.getPath());
                            tasks.remove(task);
                            // The same list is set again so that observers of playList see the
                            // removal.
                            PlaybackControls.playList.setValue(tasks);
                        } else {
                            AlogLogger.debug("AMB_PLAY_BottomPlayListRecyclerViewAdapterLog", "play list, delete file: but playList is null.");
                        }
                    }
                }
            });
        }
    }
}
