/*
 * Shows the note groups handed in by the host activity as a vertical list, with a progress bar
 * until the first data arrives and an empty view when there are no groups. Views are bound in
 * onViewCreated and the adapter is built in onActivityCreated, but showGroups builds the adapter
 * itself if it runs first. Each showGroups call rebinds the data and the tap, delete and rename
 * listeners, then sets the adapter on the list. Tapping a row opens GroupNotesActivity. Delete
 * asks for confirmation, drops the group's notes from the database, removes the row and asks
 * VideoNoteListActivity to reload. Rename writes the new name into the group's stored record.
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

import com.iqiyi.amoeba.common.data.PlayRecord;
import com.iqiyi.amoeba.common.data.VideoAlbum;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.common.widget.RenameDialogFragment;
import com.iqiyi.amoeba.player.R;

import java.util.List;

public class GroupNoteListFragment extends BaseFragment {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    TextView emptyText;
    View emptyView;
    Context context;
    NoteGroupAdapter adapter;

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
        // The id spelling must match the layout resource fragment_common_list.
        recyclerView = view.findViewById(R.id.recyler);
        LinearLayoutManager linearLayoutManager = new NoBugLinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        progressBar = view.findViewById(R.id.pb);
        // The bar stays visible from view creation until showGroups hides it.
        progressBar.setVisibility(View.VISIBLE);
        emptyView = view.findViewById(R.id.empty_view);
        emptyText = (TextView) view.findViewById(R.id.tv_empty);
        // The empty view reuses the download screen's no-data hint text.
        emptyText.setText(getString(R.string.hint_download_no_data));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // showGroups also creates the adapter when this has not run yet, so either order of calls
        // works.
        adapter = new NoteGroupAdapter(getActivity());
    }

    /**
     * Does nothing while getActivity() gives null. The progress bar hides on the first call with data.
     */
    public void showGroups(List<VideoAlbum> groups) {
        if (getActivity() == null) {
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // The empty view is shown when the list is empty and hidden otherwise; the rows are still
        // bound either way.
        emptyView.setVisibility(CollectionUtils.isEmpty(groups) ? View.VISIBLE : View.GONE);
        if (adapter == null) {
            adapter = new NoteGroupAdapter(getActivity());
        }
        adapter.setGroups(groups);
        // Listeners are set again on every call, so a later showGroups replaces the earlier ones.
        adapter.setClickListener((group, position) -> openGroup(group, position));
        adapter.setActionListener(new NoteGroupAdapter.NoteGroupActionListener() {
            @Override
            public void onDelete(VideoAlbum groupName, int position) {
                if(getActivity() != null) {
                    // deleteGroup runs only from the confirm callback, never directly from the row
                    // action.
                    NoteUtil.showDeleteConfirm(getActivity(), (v) -> deleteGroup(groupName, position, v), true);
                }
                // The click is reported even when no activity is attached and no dialog appears.
                QosReporter.getInstance().postItemClick(TrackingKeys.notelistSource, "", TrackingKeys.notelistSourceSply, TrackingKeys.notelistSourceMeunDelect);
            }

            private void deleteGroup(VideoAlbum groupName, int position, View v) {
                // The database rows go first, then the in-memory list, keyed by the group's url.
                FileDbManager.getInstance().deleteVideoNotesByParent(groupName.url);
                // Removal is by object, but the notifications use the position passed in, so both
                // must refer to the same row.
                adapter.groups.remove(groupName);

                adapter.notifyItemRemoved(position);
                // This rebinds the rows after the removed one so their positions stay correct;
                // with 5 groups and position 2 removed, 4 remain and rows 2 to 3 (count 4 - 2 = 2)
                // are rebound.
                adapter.notifyItemRangeChanged(position, adapter.groups.size() - position);

                // Deleting the last group brings back the empty view without another showGroups
                // call.
                if (adapter.groups.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }

                // The toast and the reload run only while getActivity() is non-null.
                if (getActivity() != null) {
                    ToastUtil.showLongToast(getActivity(), getString(R.string.note_deleted));
                    ((VideoNoteListActivity) getActivity()).reloadNotes();
                }
            }

            @Override
            public void onRename(VideoAlbum groupName, int position) {
                // The rename dialog opens prefilled with the group's current title.
                RenameDialogFragment renameDialogFragment = RenameDialogFragment.newInstance(groupName.title);
                renameDialogFragment.setCallback(new RenameDialogFragment.OnRenameListener() {
                    @Override
                    public void onRenamed(String newName) {
                        // The database record is keyed by the group url in cover and takes the new
                        // name in path; the group's stored record is replaced, not joined by a
                        // second. The in-memory title changes first, so the redrawn row shows the
                        // new name.
                        PlayRecord record = FileDbManager.getInstance().getVideoNoteGroup(groupName.url);
                        if (record == null) {
                            record = new PlayRecord();
                        }
                        record.path = newName;
                        record.cover = groupName.url;
                        groupName.title = newName;
                        FileDbManager.getInstance().saveVideoNoteGroup(record);
                        adapter.notifyItemChanged(position);
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
                renameDialogFragment.show(getActivity().getSupportFragmentManager(), "onGroupRename");
                QosReporter.getInstance().postItemClick(TrackingKeys.notelistSource, "", TrackingKeys.notelistSourceSply, TrackingKeys.notelistSourceMeunRename);
            }
        });

        recyclerView.setAdapter(adapter);
    }

    private void openGroup(VideoAlbum group, int position) {
        Intent intent = new Intent(getActivity(), GroupNotesActivity.class);
        // GroupNotesActivity receives the group's url under "key" and its title under "title".
        intent.putExtra("key", group.url);
        intent.putExtra("title", group.title);
        // The request is started from the activity, so result code 100 arrives in the activity,
        // not in this fragment.
        getActivity().startActivityForResult(intent, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
