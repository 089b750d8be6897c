/*
 * Shows the notes handed in by the host activity as a vertical list, using NoteListAdapter in
 * MODE_SOURCE, with a progress bar until data arrives and an empty view for an empty list.
 * showNotes binds the notes and sets the tap, delete and play listeners each time it runs. A tap
 * opens NoteEditActivity with the note attached. Delete asks for confirmation, removes the note
 * from the database by its extra key, updates the list and asks VideoNoteListActivity to reload.
 * Play treats the note's title as a file path: a missing file shows an error and marks the note,
 * an encrypted file only shows a toast, and any other file opens the player.
 */
package com.iqiyi.amoeba.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.VideoInfo;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.player.R;

import java.io.File;
import java.util.List;

public class VideoNoteListFragment extends BaseFragment {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    TextView emptyText;
    View emptyView;
    Context context;
    NoteListAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_common_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyler);
        LinearLayoutManager linearLayoutManager = new NoBugLinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        progressBar = view.findViewById(R.id.pb);
        // The bar stays visible from view creation until showNotes hides it.
        progressBar.setVisibility(View.VISIBLE);
        emptyView = view.findViewById(R.id.empty_view);
        emptyText = (TextView) view.findViewById(R.id.tv_empty);
        emptyText.setText(getString(R.string.hint_download_no_data));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // showNotes builds the same adapter itself if it runs before this.
        adapter = new NoteListAdapter(getActivity(), NoteListAdapter.MODE_SOURCE);
    }

    /**
     * Does nothing while getActivity() gives null. The progress bar hides on the first call with data.
     */
    public void showNotes(List<VideoInfo> notes) {
        if (getActivity() == null) {
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // The empty view is shown when the list is empty, but the adapter is still bound.
        emptyView.setVisibility(CollectionUtils.isEmpty(notes) ? View.VISIBLE : View.GONE);
        if (adapter == null) {
            adapter = new NoteListAdapter(getActivity(), NoteListAdapter.MODE_SOURCE);
        }
        adapter.setNotes(notes);
        // Listeners are set again on every call, so the latest showNotes wins.
        adapter.setItemClickListener((note, position) -> editNote(note, position));
        adapter.setActionListener(new NoteListAdapter.NoteActionListener() {
            @Override
            public void onDelete(VideoInfo note, int position) {
                if (getActivity() != null) {
                    // onDeleteClick runs only after the user confirms.
                    NoteUtil.showDeleteConfirm(getActivity(), (v) -> onDeleteClick(note, position, v), false);
                }
                QosReporter.getInstance().postItemClick(TrackingKeys.notelistNear, "", TrackingKeys.notelistNearNote, TrackingKeys.notelistNearDelect);
            }

            private void onDeleteClick(VideoInfo note, int position, View v) {
                // The note's extra field is the key its database row is deleted by.
                FileDbManager.getInstance().deleteVideoNoteByKey(note.extra);
                adapter.notes.remove(note);

                adapter.notifyItemRemoved(position);
                // This rebinds the rows below the removed one; with 4 notes and position 1
                // removed, 3 remain and 2 rows from position 1 are rebound.
                adapter.notifyItemRangeChanged(position, adapter.notes.size() - position);
                if (getActivity() != null) {
                    ToastUtil.showLongToast(getActivity(), getString(R.string.note_deleted));
                }
                ((VideoNoteListActivity)getActivity()).reloadNotes();

                // Removing the last note brings back the empty view.
                if (adapter.notes.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlay(VideoInfo note, int position) {
                if(getActivity() == null) {
                    return;
                }

                // The title holds the video's file path, which is checked on disk.
                if (!new File(note.title).exists()) {
                    NoteUtil.showRelatedErrorDialog(getActivity());
                    // The flag is saved to the database and the row is redrawn, so the change
                    // stays after a reload.
                    note.free = true;
                    FileDbManager.getInstance().saveVideoNote(note);
                    adapter.notifyItemChanged(position);
                } else {
                    // A file ending in ".amoeba_encrypt" is never opened here, only reported with
                    // a toast.
                    if(note.getTitle().endsWith(".amoeba_encrypt")) {
                        ToastUtil.showLongToast(getActivity(), getString(R.string.note_video_encrypted));
                    } else {
                        QosReporter.getInstance().postItemClick(TrackingKeys.notelistNear, "", TrackingKeys.notelistNearNote, TrackingKeys.notelistNearPlay);
                        // The player gets the file path and the duration narrowed to int.
                        NoteUtil.openPlayer(getActivity(), note.getTitle(), (int)note.getDuration());
                    }
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    private void editNote(VideoInfo note, int position) {
        Intent intent = new Intent(getActivity(), NoteEditActivity.class);
        Bundle bundle = new Bundle();
        // The whole note goes to NoteEditActivity as a Serializable under "note".
        bundle.putSerializable("note", note);
        intent.putExtras(bundle);
        // Started from the activity, so result code 100 goes to the activity's onActivityResult.
        getActivity().startActivityForResult(intent, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
