/*
 * Shows the notes of one group in a vertical list. onCreate reads the group key from the "key"
 * extra, shows a loading view, and queries the database on a TaskExecutor thread. The sorted list
 * comes back to the UI thread, where showNotes binds it to a NoteListAdapter with click, delete
 * and play handlers. Editing opens NoteEditActivity with request code 100. A returned result code
 * 102 reloads the list and passes 102 on to this activity's own caller, as deleting a note does.
 */
package com.iqiyi.amoeba.note;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.VideoInfo;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.player.R;

import java.io.File;
import java.util.List;

/**
 * 点击某一个笔记组的时候展示那个笔记组的笔记所用的页面
 * 里面有一个Recyler来显示笔记
 */
public class GroupNotesActivity extends PausableActivity {

    RecyclerView recyclerView;
    NoteListAdapter adapter;
    View loadingHolder;
    View emptyView;
    TextView emptyHint;
    TextView pageTitle;

    /**
     * Set only when the intent carries a "key" extra; otherwise it stays null and no load is
     * started.
     */
    String noteKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_group_detail);

        recyclerView = findViewById(R.id.recyler);
        LinearLayoutManager layoutManager = new NoBugLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        loadingHolder = findViewById(R.id.loading_holder);

        emptyView = findViewById(R.id.empty_view);

        // The adapter is created here but attached to the list only in showNotes, after its
        // listeners are set.
        adapter = new NoteListAdapter(this, NoteListAdapter.MODE_RECENT);

        pageTitle = findViewById(R.id.tv_page_title);

        // Without a key there is no query, so showNotes never runs and the loading view is not
        // shown by this code.
        if (getIntent() != null && getIntent().getStringExtra("key") != null) {
            showLoading();
            noteKey = getIntent().getStringExtra("key");
            loadNotes(noteKey);

            //设置title
            pageTitle.setText(getIntent().getStringExtra("title"));
        }

        findViewById(R.id.button_back).setOnClickListener((view) -> onBackClicked(view));

        QosReporter.getInstance().postItemShow(TrackingKeys.notelistSource,
                TrackingKeys.notelistSource, TrackingKeys.notelistSourceNoteqy);

        emptyHint = findViewById(R.id.tv_empty);
        emptyHint.setText(getString(R.string.hint_download_no_data));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * 显示loading的界面
     */
    public void showLoading() {
        // The null guard allows a call before the view is found.
        if (loadingHolder != null) {
            loadingHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 这里主要是取出数据库的内容拿去更新UI
     * 这里只取出原来用户点进这个笔记组的那个笔记组的笔记结果
     */
    private void loadNotes(String noteKey) {
        // 开始读取数据库
        TaskExecutor.execute(() -> queryNotes(noteKey));
    }

    /**
     * Runs on a TaskExecutor thread. The result is passed back through runOnUiThread because views
     * may only be changed on the UI thread.
     */
    private void queryNotes(String noteKey) {
        // 读取笔记数据
        List<VideoInfo> notes = FileDbManager.getInstance().queryVideoNotesSorted(noteKey);
        // 完成，该更新UI了
        runOnUiThread(() -> onNotesQueried(notes));
    }

    private void onNotesQueried(List<VideoInfo> notes) {
        // 更新UI
        showNotes(notes);
    }

    /**
     * 显示结果
     */
    public void showNotes(List<VideoInfo> notes) {
        // Runs after every load, including the reload after an edit. It resets the adapter data,
        // rebinds the listeners and sets the adapter again.
        loadingHolder.setVisibility(View.GONE);
        // The empty view is shown whenever CollectionUtils.isEmpty reports the list as empty.
        emptyView.setVisibility(CollectionUtils.isEmpty(notes) ? View.VISIBLE : View.GONE);

        // 更新数据到点击列表中
        adapter.setNotes(notes);
        // 设置各种按钮的点击事件
        // 查看笔记详情
        adapter.setItemClickListener((note, position) -> editNote(note, position));
        // 删除/播放笔记
        adapter.setActionListener(new NoteListAdapter.NoteActionListener() {
            // 弹出删除笔记的确认框
            @Override
            public void onDelete(VideoInfo note, int position) {
                // deleteNote runs only when the confirm view is clicked; opening the dialog alone
                // changes nothing.
                NoteUtil.showDeleteConfirm(GroupNotesActivity.this, (view) -> deleteNote(note, position, view), false);
                QosReporter.getInstance().postItemClick(TrackingKeys.notelistSource, TrackingKeys.notelistSourceNote,
                        TrackingKeys.notelistSourceNoteqy, TrackingKeys.notelistSourceNoteDelect);
            }

            // 执行删除笔记动作
            private void deleteNote(VideoInfo note, int position, View view) {
                // 删除数据库里面的笔记
                FileDbManager.getInstance().deleteVideoNoteByKey(note.extra);
                // 更新到UI中
                adapter.notes.remove(note);
                // The note is removed by object, then the row at position is removed and the rows
                // after it are rebound so their positions shift. For example, deleting position 1
                // of 5 leaves 4 notes and notifies the range from 1 with count 3.
                adapter.notifyItemRemoved(position);
                adapter.notifyItemRangeChanged(position, adapter.notes.size() - position);
                // 提示成功删除笔记
                ToastUtil.showLongToast(GroupNotesActivity.this, getString(R.string.note_deleted));
                // Result 102 tells the caller that this group's notes changed.
                setResult(102, new Intent());
                if (adapter.notes.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            // 播放笔记动作
            @Override
            public void onPlay(VideoInfo note, int position) {
                // 播放之前先检查文件是否存在
                if (!new File(note.title).exists()) {
                    // When the file at note.title is missing, an error dialog is shown, the note's
                    // free flag is saved as true, the row is redrawn, and no playback starts.
                    NoteUtil.showRelatedErrorDialog(GroupNotesActivity.this);
                    note.free = true;
                    FileDbManager.getInstance().saveVideoNote(note);
                    adapter.notifyItemChanged(position);
                    return;
                }

                // 带加密后缀的视频不进行播放
                if (note.getTitle().endsWith(".amoeba_encrypt")) {
                    // 提示视频加密过程中
                    ToastUtil.showLongToast(GroupNotesActivity.this, getString(R.string.note_video_encrypted));
                } else {
                    // 调用播放器进行播放
                    NoteUtil.openPlayer(GroupNotesActivity.this, note.getTitle(), (int) note.getDuration());
                    // Only a successful player launch, not the encrypted-file branch, is reported
                    // as a play click.
                    QosReporter.getInstance().postItemClick(TrackingKeys.notelistSource, TrackingKeys.notelistSourceNote,
                            TrackingKeys.notelistSourceNoteqy, TrackingKeys.notelistSourceNotePlay);
                }
            }
        });

        // 设置好所有的按钮事件之后就可以设置好数据，展示到屏幕上
        recyclerView.setAdapter(adapter);
    }

    private void editNote(VideoInfo note, int position) {
        Intent intent = new Intent(this, NoteEditActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("note", note);
        intent.putExtras(extras);

        // Request code 100 is not checked in onActivityResult; only the result code decides
        // whether to reload.
        startActivityForResult(intent, 100);
    }

    @Override
    public int getPageMode() {
        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity that sets 102 triggers a fresh query with the stored group key.
        if (resultCode == 102) {
            // 该组的笔记数据库中原来的数据发生了改变，需要将数据库的新数据重新取出来再展示
            loadNotes(noteKey);
            // Passes the change on, so the caller of this page also sees 102.
            setResult(102);
        }
    }
}
