/*
 * Runs a two-tab notes screen: one tab lists recent notes, the other lists the same notes grouped
 * by their source video. Notes are loaded on a TaskExecutor task, which queries every note, groups
 * them by source display name, and reads or writes a stored name record for each group. It then
 * sorts the groups and passes both lists on the UI thread to the two fragments. The first load
 * starts half a second after creation, and another runs whenever a started activity returns result
 * code 102. The pager adapter keeps the two fragment fields pointing at the fragments it actually
 * shows.
 */
package com.iqiyi.amoeba.note;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.iqiyi.amoeba.common.comparator.GroupComparator;
import com.iqiyi.amoeba.common.data.PlayRecord;
import com.iqiyi.amoeba.common.data.VideoAlbum;
import com.iqiyi.amoeba.common.data.VideoInfo;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.player.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoNoteListActivity extends PausableActivity {

    /**
     * showData writes to these fields, so instantiateItem swaps in any fragments the fragment
     * manager restores.
     */
    private VideoNoteListFragment recentFragment;
    private GroupNoteListFragment sourceFragment;
    public ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_notes);
        recentFragment = new VideoNoteListFragment();
        sourceFragment = new GroupNoteListFragment();
        setupViews();
        // The Handler is created on the main thread in onCreate, so the first reload starts there
        // 500ms later and then moves its work off the UI thread.
        new Handler().postDelayed(() -> refreshAfterDelay(), 500);
    }

    private void refreshAfterDelay() {
        reloadNotes();
    }

    @Override
    public String getPageTitle() {
        return TrackingKeys.rpageXzlb;
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.tv_page_title)).setText(getString(R.string.note_list));
        findViewById(R.id.button_back).setOnClickListener(this::onBackClick);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new NotePagerAdapter(getSupportFragmentManager()));
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The tabs are created from the adapter's page titles, with recent notes first.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page change reports a show event for the page that becomes visible.
                if (position == 0) {
                    QosReporter.getInstance().postItemShow(TrackingKeys.rpageNoteRecents, "", TrackingKeys.blockNoteRecents);
                } else {
                    QosReporter.getInstance().postItemShow(TrackingKeys.rpageNoteSource, "", TrackingKeys.blockNoteSource);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public int getPageMode() {
        return 1;
    }

    public void reloadNotes() {
        // The suffix string is read on the UI thread and added to the end of every group key.
        String suffix = getString(R.string.note_source_sniff);
        TaskExecutor.execute(() -> buildGroups(suffix));
    }

    /**
     * Runs on a TaskExecutor task, so the database queries and the grouping stay off the UI
     * thread.
     */
    private void buildGroups(String suffix) {
        List<VideoInfo> notes = FileDbManager.getInstance().queryAllVideoNotes();
        List<VideoAlbum> groups = new ArrayList<>();

        // Group the notes by the display name of their source video
        Map<String, List<VideoInfo>> map = new HashMap<>();

        for (VideoInfo videoInfo : notes) {
            // Notes whose titles give the same display name end up in one group, even when they
            // come from different paths.
            String name = NoteUtil.getDisplayName(videoInfo.getTitle()) + suffix;
            List<VideoInfo> videos = map.get(name);
            if (videos == null) {
                videos = new ArrayList<>();
            }
            videos.add(videoInfo);
            map.put(name, videos);
        }

        for (String key : map.keySet()) {
            VideoAlbum group = new VideoAlbum();
            group.title = key;
            group.videos = map.get(key);
            // The group is keyed in storage by the title field of its first note.
            group.url = group.videos.get(0).title;

            // A stored group name, if any, overrides the generated one
            PlayRecord record = FileDbManager.getInstance().getVideoNoteGroup(group.url);
            if (record == null) {
                record = new PlayRecord();
                record.cover = group.url;
                record.path = key;
                FileDbManager.getInstance().saveVideoNoteGroup(record);
            } else if (!TextUtils.isEmpty(record.path)) {
                group.title = record.path;
            } else {
                record.path = key;
                FileDbManager.getInstance().saveVideoNoteGroup(record);
            }

            groups.add(group);
        }

        // The groups are ordered by GroupComparator before display, while notes keep their query
        // order.
        Collections.sort(groups, new GroupComparator());

        // The fragments change views, so the results are handed back to the UI thread.
        runOnUiThread(() -> showData(notes, groups));
    }

    private void showData(List<VideoInfo> notes, List<VideoAlbum> groups) {
        recentFragment.showNotes(notes);
        sourceFragment.showGroups(groups);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code with result code 102 triggers a reload, including the player launched
        // with request code 101.
        if (resultCode == 102) {
            reloadNotes();
        }
    }

    /**
     * Two pages backed by the fragment instances created in onCreate or restored by the fragment
     * manager. Any position other than 1 yields the recent-notes fragment.
     */
    class NotePagerAdapter extends FragmentPagerAdapter {

        String[] titles;

        NotePagerAdapter(FragmentManager fm) {
            super(fm);
            titles = new String[]{getString(R.string.note_recents), getString(R.string.note_source)};
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the recent-notes fragment and position 1 the group fragment.
            if (position != 1) {
                return recentFragment;
            }
            return sourceFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the superclass can return a fragment the manager restored rather
            // than calling getItem, so the field is set to that instance. The cast holds because
            // position 1 always holds the group fragment.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position != 1) {
                recentFragment = (VideoNoteListFragment) fragment;
            } else {
                sourceFragment = (GroupNoteListFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only positions 0 and 1 occur, since getCount returns 2.
            return titles[position];
        }
    }
}
