/*
 * Pages through pictures with ViewPager and Glide, over a list of DownloadTask objects copied at
 * creation from one source chosen by the intent. Each page change refreshes the title and the
 * selection box from DownloadManager, and the box adds or removes the shown task there. Action
 * buttons go to the static ItemActionListener when one is set, otherwise straight to FileActions.
 * finish reports a changed selection and calls onListCleared, and onDestroy clears the static
 * instance.
 */
package com.iqiyi.amoeba.imageviewer;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.widget.FileMenuPopup;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over pictures. Extras: "from" 103 with "file_path"/"file_name" shows that one
 * file; "from" 101 (MediaLauncher) shows DownloadManager's visible tasks from "pos"; otherwise "pos"
 * in the photo page's record tasks ("photomode" true) or the album grid's download tasks ("photomode" false). "checkboxVisuable" shows the selection box, "isCheckBoxEnabled" lets it be
 * changed. A changed selection finishes with result 101.
 */
public class ImagePagerActivity extends BaseActivity {
    /**
     * Sent by finish once any selection was toggled; otherwise the result stays at its default.
     */
    public static final int RESULT_SELECTION_CHANGED = 101;

    /**
     * The latest created page, readable through getInstance; null after it is destroyed unless a
     * newer page has replaced it.
     */
    private static ImagePagerActivity instance;
    /**
     * Static, so one listener serves every page until it is set again.
     */
    private static ItemActionListener itemActionListener;

    /**
     * The pager's own list; later changes to the DownloadManager list it came from do not show
     * here.
     */
    private final List<DownloadTask> images = new ArrayList<>();
    private ViewPager pager;
    private TextView titleView;
    private CheckBox selectBox;
    /**
     * Set by any toggle, even one undone later, so returning the box to its first state still
     * reports a change.
     */
    private boolean selectionChanged;

    public static ImagePagerActivity getInstance() {
        return instance;
    }

    /**
     * Send, share, select, detail and more on the shown picture go to this listener (image
     * updated, thumbnail loaded, icon updated, item click, item long click); closing calls
     * onListCleared.
     */
    public static void setItemActionListener(ItemActionListener listener) {
        itemActionListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_image_pager);
        Intent intent = getIntent();
        // Filled before the views exist; the returned position is the requested start page.
        int position = loadImages(intent);

        titleView = findViewById(R.id.tv_page_title);
        selectBox = findViewById(R.id.cb_select);
        pager = findViewById(R.id.image_pager);
        findViewById(R.id.button_back).setOnClickListener(v -> finish());
        selectBox.setVisibility(intent.getBooleanExtra("checkboxVisuable", false) ? View.VISIBLE : View.GONE);
        selectBox.setEnabled(intent.getBooleanExtra("isCheckBoxEnabled", true));
        selectBox.setOnClickListener(v -> onSelectClick());
        // Action codes 0 to 3 (send, share, detail, more) are mapped in onAction.
        findViewById(R.id.action_send).setOnClickListener(v -> onAction(0));
        findViewById(R.id.action_share).setOnClickListener(v -> onAction(1));
        findViewById(R.id.action_detail).setOnClickListener(v -> onAction(2));
        findViewById(R.id.action_more).setOnClickListener(v -> onAction(3));

        pager.setAdapter(new ImageAdapter());
        // Added before setCurrentItem so that a jump to the start page also updates the title and
        // the box.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                showPage(index);
            }
        });
        // A start page of 0 or out of range stays on the first page, e.g. pos 5 with three
        // pictures shows page 0.
        if (position > 0 && position < images.size()) {
            pager.setCurrentItem(position, false);
        }
        // When the pager stays on page 0, setCurrentItem is not called and no page-selected event
        // comes, so the first page is shown here.
        showPage(pager.getCurrentItem());
    }

    private int loadImages(Intent intent) {
        String path = intent.getStringExtra("file_path");
        // A direct file path wins over every list source and ignores pos.
        if (path != null) {
            DownloadTask task = new DownloadTask();
            task.setPath(path);
            String name = intent.getStringExtra("file_name");
            task.setName(name != null ? name : new File(path).getName());
            // The type is set to 3 for every single-file entry; the size is File.length, which is
            // 0 for a missing file.
            task.setType(3);
            task.setSize(new File(path).length());
            images.add(task);
            return 0;
        }
        // from 101 uses visibleTasks; any other value uses the record tasks unless photomode is
        // false, in which case it uses the download tasks; photomode defaults to true.
        List<DownloadTask> source = intent.getIntExtra("from", 0) == 101
                ? DownloadManager.getInstance().visibleTasks
                : intent.getBooleanExtra("photomode", true)
                ? DownloadManager.getInstance().getRecordTasks()
                : DownloadManager.getInstance().getDownloadTasks();
        // A null source leaves the pager empty, and showPage then blanks the title.
        if (source != null) {
            images.addAll(source);
        }
        return intent.getIntExtra("pos", 0);
    }

    private DownloadTask currentImage() {
        int index = pager.getCurrentItem();
        // Null when the pager has no pages.
        return index >= 0 && index < images.size() ? images.get(index) : null;
    }

    private Drawable currentDrawable() {
        // Pages are tagged with their Integer position in instantiateItem, and findViewWithTag
        // matches by equals; null if that page has no view yet.
        View page = pager.findViewWithTag(pager.getCurrentItem());
        return page instanceof ImageView ? ((ImageView) page).getDrawable() : null;
    }

    private void showPage(int index) {
        if (index < 0 || index >= images.size()) {
            titleView.setText("");
            return;
        }
        DownloadTask task = images.get(index);
        titleView.setText(task.getName());
        // The box mirrors membership in DownloadManager, not a flag kept here.
        selectBox.setChecked(DownloadManager.getInstance().containsTask(task));
    }

    private void onSelectClick() {
        DownloadTask task = currentImage();
        if (task == null) {
            return;
        }
        if (DownloadManager.getInstance().containsTask(task)) {
            DownloadManager.getInstance().removeTask(task);
        } else {
            DownloadManager.getInstance().addTask(task);
        }
        // Re-read from DownloadManager rather than assumed, so the box shows what the manager
        // actually holds.
        selectBox.setChecked(DownloadManager.getInstance().containsTask(task));
        selectionChanged = true;
        if (itemActionListener != null) {
            // The icon-updated callback carries the select toggle, with the page's current
            // drawable, which may be null.
            itemActionListener.onItemIconUpdated(task, pager.getCurrentItem(), currentDrawable());
        }
    }

    private void onAction(int action) {
        DownloadTask task = currentImage();
        if (task == null) {
            return;
        }
        int position = pager.getCurrentItem();
        // Without a listener, send (action 0) has no effect.
        if (itemActionListener == null) {
            // Without a host listener the pager still offers share, detail and the menu itself.
            if (action == 1) {
                FileActions.shareFileItem(this, task);
            } else if (action == 2) {
                FileActions.openFileDetail(this, task);
            } else if (action == 3) {
                onItemMore(task, position);
            }
            return;
        }
        // Any code above 2 falls to onItemLongClick.
        switch (action) {
            case 0:
                itemActionListener.onItemImageUpdated(task, position, currentDrawable());
                break;
            case 1:
                itemActionListener.onItemThumbnailLoaded(task, position, currentDrawable());
                break;
            case 2:
                itemActionListener.onItemClick(task, position);
                break;
            default:
                itemActionListener.onItemLongClick(task, position);
                break;
        }
    }

    /**
     * Opens the file menu of the given picture under the more button.
     */
    public void onItemMore(DownloadTask task, int position) {
        // Passes the shared listener, which may be null, with FLAG_MASK_BASIC as the menu mask.
        FileActions.showItemMenu(this, findViewById(R.id.action_more), null, task, position,
                currentDrawable(), itemActionListener, FileMenuPopup.FLAG_MASK_BASIC, false);
    }

    @Override
    public void finish() {
        if (selectionChanged) {
            // Set before super.finish so that the caller receives it.
            setResult(RESULT_SELECTION_CHANGED);
        }
        if (itemActionListener != null) {
            // Called on every finish while a listener is set, whether or not anything changed.
            itemActionListener.onListCleared();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // A newer page may already have replaced instance, so it is cleared only while it still
        // points here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The Integer tag lets currentDrawable find the shown page.
            imageView.setTag(position);
            // Added before returning, because PagerAdapter expects instantiateItem to put its view
            // in the container.
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(ImagePagerActivity.this).load(images.get(position).getPath()).into(imageView);
            // The view is its own key, matching isViewFromObject's identity test and the cast in
            // destroyItem.
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
