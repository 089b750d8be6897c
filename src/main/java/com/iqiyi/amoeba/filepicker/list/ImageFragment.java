/*
 * Hosts a photo list, an album folder list and an album grid in one container, and shows one at a
 * time by hiding the others in a single child-fragment transaction. Mode numbers pick the child (1
 * folders, 2 photos, 3 grid); currentMode records the visible child and albumMode the last
 * album-side one, which the album button reopens. showPage finds children by tag or creates them
 * on first use, and registerCallbacks then gives each child the selection, no-data and move
 * listeners. Selection refreshes, reloads and checkbox settings are passed on to whichever
 * children exist.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.listener.EmptyStateListener;
import com.iqiyi.amoeba.filepicker.listener.OnItemMoveListener;

public class ImageFragment extends GenericFileListFragment implements View.OnClickListener, OnItemMoveListener {
    /**
     * Bundle keys for currentMode and albumMode, written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    private static String currentTypeKey = "current_type";
    private static String imageTypeKey = "image_type";

    // 控制是否展示照片与专辑
    private TextView photoButton;
    private TextView albumButton;
    public EmptyStateListener listener;

    private PhotoPickerFragment photoFragment;
    private AlbumGridFragment albumHeaderFragment;
    private AlbumFolderFragment albumFragment;

    /**
     * Starts at 2, so the photo child is shown when there is no saved state.
     */
    private int currentMode = 2; // 1: album, 2: photo, 3: album_header
    /**
     * Holds 1 or 3 after showPage runs, so the album button can reopen the folder list or the
     * grid, whichever was last shown.
     */
    private int albumMode = 1; // 1: album, 3: album_header
    /**
     * Changed only by onShowPage with type 3. onViewCreated passes it as the third argument of
     * showPage, which only reaches AlbumGridFragment.newInstance when the grid is being created.
     */
    private int selectedIndex = 0;
    //设置checkbox是否显示
    public boolean checkboxEnabled = true;

    /**
     * These listeners are read when registerCallbacks runs, so set them before the matching child
     * is first registered.
     */
    private OnFileSelectListener photoCallback;
    private AlbumFolderFragment.FileSelectionListener albumCallback;
    private OnFileSelectListener headerCallback;

    /**
     * Does nothing until showPage has found or created the photo child.
     */
    public void scrollToPendingPosition() {
        if (photoFragment != null) {
            photoFragment.scrollToPendingPosition();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_image;
    }

    /**
     * Stores the three values in the fragment arguments under fixed keys, so they survive
     * recreation of the fragment.
     */
    public static ImageFragment newInstance(boolean isSenderMode, boolean isCheckboxVisible, int pageMode) {
        ImageFragment imageFragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_sender_mode", isSenderMode);
        args.putBoolean("is_checkbox_visible", isCheckboxVisible);
        args.putInt("page_mode", pageMode);
        imageFragment.setArguments(args);
        return imageFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        photoButton = view.findViewById(R.id.btn_photo);
        albumButton = view.findViewById(R.id.btn_album);
        View verticalLine = view.findViewById(R.id.image_vertical_line);
        photoButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);

        // Outside sender mode the photo and album toggles and their divider are hidden, leaving
        // only the child chosen by currentMode.
        if (!senderMode) {
            albumButton.setVisibility(View.GONE);

            photoButton.setVisibility(View.GONE);

            verticalLine.setVisibility(View.GONE);
        }

        // Blue marks the active toggle. Modes 1 and 3 both highlight the album button. Without
        // saved state the colours stay as the layout sets them.
        if (savedInstanceState != null && getContext()!=null) {
            currentMode = savedInstanceState.getInt(currentTypeKey);
            albumMode = savedInstanceState.getInt(imageTypeKey);

            if (currentMode != 2) {
                photoButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                albumButton.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            } else {
                photoButton.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                albumButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            }
        }
        // selectedIndex is the last album header position recorded by onShowPage.
        showPage(currentMode, senderMode, selectedIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both modes are saved, so after recreation the same child is shown and the album button
        // still remembers which album view to open.
        outState.putInt(currentTypeKey, currentMode);
        outState.putInt(imageTypeKey, albumMode);
    }

    @Override
    public void onDataRefresh() {
        refreshSelection();
    }

    @Override
    public void onShowPage(int type, int pos) {
        if (DownloadManager.getInstance().hasFavorite) {
            if (albumFragment != null) {
                albumFragment.loadFolders();
            }

            if (albumHeaderFragment != null) {
                albumHeaderFragment.loadAlbums();
            }

            DownloadManager.getInstance().hasFavorite = false;
        }

        showPage(type, senderMode, pos);
        switch (type) {
            case 1:
                refreshSelection();
                return;

            case 2:
            default:
                return;

            case 3:
                scrollToPosition(pos);
                selectedIndex = pos;
                return;
        }
    }


    @Override
    public void onClick(View v) {
        // The colour lookups below pass getContext(), so a click while it is null does nothing.
        if (getContext() == null) {
            return;
        }
        if (v.getId() == R.id.btn_photo) {
            showPage(2, senderMode, 0);
            photoButton.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            albumButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            PageReporter.reportPageView(photoFragment, true, getActivity());
        } else if (v.getId() == R.id.btn_album) {
            // Same one-time favourite reload as in onShowPage, done before the album child is
            // shown so it shows fresh data.
            if (DownloadManager.getInstance().hasFavorite) {
                if (albumFragment != null) {
                    albumFragment.loadFolders();
                }

                if (albumHeaderFragment != null) {
                    albumHeaderFragment.loadAlbums();
                }

                DownloadManager.getInstance().hasFavorite = false;
            }

            showPage(albumMode, senderMode, 0);

            photoButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            albumButton.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            PageReporter.reportPageView(albumFragment, true, getActivity());
        }
    }

    @Override
    public void refreshSelection() {
        // The folder child has its adapter cleared, while the photo and grid children are asked to
        // refresh their selection.
        if (albumFragment != null) {
            albumFragment.clearAdapter();
        }

        if (photoFragment != null) {
            photoFragment.refreshSelection();
        }

        if (albumHeaderFragment != null) {
            albumHeaderFragment.refreshSelection();
        }
    }

    public void handleBack() {
        // With pageMode 1 only the photo child reloads. In any other mode all three existing
        // children reload.
        if (pageMode == 1) {
            if (photoFragment != null) {
                photoFragment.loadItems();
            }
            return;
        }

        // page_mode不为1时
        if (photoFragment != null) {
            photoFragment.loadItems();
        }
        if (albumFragment != null) {
            albumFragment.loadFolders();
        }
        if (albumHeaderFragment != null) {
            albumHeaderFragment.loadAlbums();
        }
    }

    public void scrollToPosition(int pos) {
        if (albumHeaderFragment!=null){
            AlbumGridFragment.scrollToPosition(albumHeaderFragment.getGridView(), pos);
        }
    }

    /**
     * Wires one child, chosen by mode, to the stored selection callback. Its no-data events are
     * routed through dispatchNoData to this fragment's own listener, and its move events come back
     * to this fragment. If that child does not exist yet, nothing happens.
     */
    private void registerCallbacks(int mode) {
        switch (mode) {
            case 1:
                if (albumFragment != null) {
                    albumFragment.setSelectionListener(albumCallback);
                    albumFragment.setEmptyListener(this::dispatchNoData);
                    albumFragment.setMoveListener(this);
                    return;
                }
                return;
            case 2:
                if (photoFragment != null) {
                    photoFragment.setSelectListener(photoCallback);
                    photoFragment.setNoDataListener(this::dispatchNoData);
                    photoFragment.setMoveListener(this);
                    return;
                }
                return;
            case 3:
                if (albumHeaderFragment != null) {
                    albumHeaderFragment.setSelectListener(headerCallback);
                    albumHeaderFragment.setNoDataListener(this::dispatchNoData);
                    albumHeaderFragment.setMoveListener(this);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Recovers children that the child FragmentManager restored by tag, hides all of them, then
     * shows or adds the child for type and commits. Example: the first call with type 3 finds no
     * grid. It builds one from checkboxVisible, checkboxEnabled and the third argument, adds it
     * under "ImageAlbumHeader", registers it, and sets both modes to 3.
     */
    public void showPage(int type, boolean isSenderMode, int pageMode) {
        FragmentManager fm = getChildFragmentManager();
        if (fm == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();

        // After recreation the manager holds the restored children but these fields start null.
        // The tag lookup refills them and then registers them, and registerCallbacks does nothing
        // when the lookup finds nothing.
        if (albumFragment == null) {
            albumFragment = (AlbumFolderFragment) fm.findFragmentByTag("ImageAlbum");
            registerCallbacks(1);
        }

        if (photoFragment == null) {
            photoFragment = (PhotoPickerFragment) fm.findFragmentByTag("ImagePhoto");
            registerCallbacks(2);
        }

        if (albumHeaderFragment == null) {
            albumHeaderFragment = (AlbumGridFragment) fm.findFragmentByTag("ImageAlbumHeader");
            registerCallbacks(3);
        }

        // Hiding every existing child first leaves exactly one shown. A type outside 1 to 3 leaves
        // them all hidden but still commits.
        hideFragments(ft);
        switch (type) {
            case 1:
                if (albumFragment == null) {
                    albumFragment = AlbumFolderFragment.newInstance();
                    albumFragment.setShowSize(checkboxVisible);
                    albumFragment.setShowThumbnails(checkboxEnabled);

                    // The tag must match the lookup above, or a restored fragment would not be
                    // found and a duplicate would be added.
                    ft.add(R.id.image_content, albumFragment, "ImageAlbum");
                    registerCallbacks(type);
                } else {
                    ft.show(albumFragment);
                }

                // Types 1 and 3 both set currentMode and albumMode.
                currentMode = 1;
                albumMode = 1;
                break;
            case 2:
                if (photoFragment == null) {
                    photoFragment = PhotoPickerFragment.newInstance(isSenderMode, checkboxVisible);
                    ft.add(R.id.image_content, photoFragment, "ImagePhoto");
                    registerCallbacks(type);
                } else {
                    ft.show(photoFragment);
                }

                // Only currentMode changes, so albumMode keeps the album side's last view for the
                // album button.
                currentMode = 2;
                break;
            case 3:
                if (albumHeaderFragment == null) {
                    albumHeaderFragment = AlbumGridFragment.newInstance(checkboxVisible, checkboxEnabled, pageMode);

                    ft.add(R.id.image_content, albumHeaderFragment, "ImageAlbumHeader");

                    registerCallbacks(type);
                } else {
                    ft.show(albumHeaderFragment);
                }

                currentMode = 3;
                albumMode = 3;
                break;
        }
        // commit() schedules the transaction rather than running it, so the added child's view may
        // not exist yet when this method returns.
        ft.commit();
    }

    private void hideFragments(FragmentTransaction ft) {
        if (albumFragment != null) {
            ft.hide(albumFragment);
        }

        if (photoFragment != null) {
            ft.hide(photoFragment);
        }

        if (albumHeaderFragment != null) {
            ft.hide(albumHeaderFragment);
        }
    }

    public void setPhotoCallback(OnFileSelectListener callback) {
        photoCallback = callback;
    }

    public void setAlbumCallback(AlbumFolderFragment.FileSelectionListener callback) {
        albumCallback = callback;
    }

    public void setHeaderCallback(OnFileSelectListener callback) {
        headerCallback = callback;
    }

    /**
     * Sets checkboxVisible and passes it on to the existing children.
     * Children created later read the field in showPage.
     */
    public void setCheckboxVisible(boolean visible) {
        checkboxVisible = visible;
        if (photoFragment != null) {
            photoFragment.setCheckBoxVisible(visible);
        }
        if (albumFragment != null) {
            albumFragment.setShowSize(visible);
        }
        if (albumHeaderFragment != null) {
            albumHeaderFragment.setCheckboxVisible(visible);
        }
    }

    /**
     * Album children created later receive checkboxEnabled in showPage; the photo child is
     * created without it.
     */
    public void setCheckboxEnabled(boolean enabled) {
        // The folder child maps this flag to setShowThumbnails and the grid to setCheckEnable.
        checkboxEnabled = enabled;
        if (photoFragment != null) {
            photoFragment.setCheckBoxEnabled(enabled);
        }
        if (albumFragment != null) {
            albumFragment.setShowThumbnails(enabled);
        }
        if (albumHeaderFragment != null) {
            albumHeaderFragment.setCheckEnable(enabled);
        }
    }

    @Override
    public void setNoDataListener(EmptyStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void dispatchNoData(boolean noData) {
        // The listener is read into a local once, so the null check and the call use the same
        // object.
        EmptyStateListener emptyStateListener = this.listener;
        if (emptyStateListener != null) {
            emptyStateListener.onNoData(noData);
        }
    }

    public boolean isGridVisible() {
        // True when the photo child or its empty view is absent, or when that empty view is
        // visible. It is false only when the photo child's empty view exists and is hidden.
        return photoFragment == null || photoFragment.emptyView == null
                || photoFragment.emptyView.getVisibility() == View.VISIBLE;
    }


    @Override
    public boolean shouldReportPage() {
        // This container is not reported itself. onClick reports its children through
        // PageReporter.
        return false;
    }

    @Override
    public String getPageName(Activity activity) {
        // Only a PausableActivity whose page mode is 0, 1 or 2 gets a page name; every other
        // case gives an empty string.
        if (activity == null || !(activity instanceof PausableActivity)) {
            return "";
        }

        PausableActivity pausableActivity = (PausableActivity) activity;
        int hostPageMode = pausableActivity.getPageMode();

        switch (hostPageMode) {
            case 0:
                return TrackingKeys.fswjTpXjzp;
            case 1:
                return TrackingKeys.yjswjTp;
            case 2:
                return TrackingKeys.bdwjTpXjzp;
            default:
                return "";
        }
    }

    @Override
    public String getPageTag(Activity activity) {
        return "";
    }
}
