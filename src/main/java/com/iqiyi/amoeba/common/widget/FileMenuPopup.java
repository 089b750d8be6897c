/*
 * Shows a per-file pop-up menu whose rows are switched on by a bit mask of FLAG_ constants and by
 * whether the item is checked, and routes a tap on a row to one callback of an ItemActionListener.
 * The constructor inflates the menu, sets row visibility and labels, and hooks every row to
 * onClick. setItem must then supply the item, position, icon and listener that onClick passes on,
 * because those fields stay null or zero until it runs. showAt places the window relative to its
 * anchor. Once privacy has been agreed, onClick reports each tap to QosReporter and closes the
 * menu.
 */
package com.iqiyi.amoeba.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.iqiyi.amoeba.common.R;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;

public class FileMenuPopup extends PopupWindow implements View.OnClickListener {
    /**
     * Single-bit flags, one per menu row, which callers OR together into the constructor's flag
     * argument; e.g. FLAG_DELETE | FLAG_ENCRYPT is 8 | 64 = 72.
     */
    public static int FLAG_TRANSFER_SHARE = 1;
    public static int FLAG_INTERNET_SHARE = 1 << 1;
    public static int FLAG_RENAME = 1 << 2;
    public static int FLAG_DELETE = 1 << 3;
    public static int FLAG_DETAIL = 1 << 4;
    public static int FLAG_SHARE_ZONE = 1 << 5;
    public static int FLAG_ENCRYPT = 1 << 6;
    public static int FLAG_MERGE = 1 << 7;

    /**
     * Preset masks: the basic mask covers bits 0 to 5 (value 63), the merge mask adds bit 7 (191),
     * and the encrypt variants add bit 6 (127 and 255).
     */
    public static int FLAG_MASK_BASIC = FLAG_TRANSFER_SHARE | FLAG_INTERNET_SHARE
            | FLAG_RENAME | FLAG_DELETE | FLAG_DETAIL | FLAG_SHARE_ZONE;

    public static int FLAG_MASK_MERGE = FLAG_MASK_BASIC | FLAG_MERGE;


    public static int FLAG_MASK_ENCRYPT_BASIC = FLAG_MASK_BASIC | FLAG_ENCRYPT;
    public static int FLAG_MASK_ENCRYPT_MERGE = FLAG_MASK_MERGE | FLAG_ENCRYPT;
    /**
     * This mask (72) is also compared by equality in showAt to pick a smaller upward offset, since
     * with it at most the delete and encrypt rows can show.
     */
    public static int FLAG_MASK_ENCRYPT_DELETE = FLAG_DELETE | FLAG_ENCRYPT;

    private final TextView shareZoneView;
    private final View transferShareView;
    private final View internetShareView;
    private View mergeView;
    private View renameView;
    private View detailView;
    private View deleteView;
    private TextView encryptView;

    /**
     * The mask given to the constructor, kept for the offset choice in showAt.
     */
    private int flags;

    private ItemActionListener operationListener;
    private int position;
    private Context context;
    /**
     * Set by setItem, not by the constructor; onClick passes it to the listener and reads its path
     * in the encrypt branch.
     */
    private DownloadTask fileItem;
    private Drawable icon;
    /**
     * Whether the item is already in the share zone; it picks the share-zone label here and the
     * toast and tracking key in onClick.
     */
    private boolean inShareZone;

    /**
     * fileItem is read here only for its checked state and path, so it must be non-null; it is not
     * stored, so setItem is still needed before a row is tapped.
     */
    public FileMenuPopup(Context context, int flag, DownloadTask fileItem, boolean isShared) {
        super(context);
        this.flags = flag;
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inShareZone = isShared;
        View view = inflater.inflate(R.layout.layout_popup_file_menu, null, false);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        //设置点击外部是否能够取消
        setTouchable(true);
        setOutsideTouchable(true);
        //设置背景
        Resources mResources = context.getResources();
        Drawable mDrawable = mResources.getDrawable(R.color.home_bg);
        setBackgroundDrawable(mDrawable);

        //设置显示视图
        setContentView(view);

        transferShareView = view.findViewById(R.id.transfer_share);
        internetShareView = view.findViewById(R.id.internet_share);
        shareZoneView = view.findViewById(R.id.add_to_share_zone);
        mergeView = view.findViewById(R.id.merge_m3u8);
        renameView = view.findViewById(R.id.rename);
        detailView = view.findViewById(R.id.detail);
        deleteView = view.findViewById(R.id.delete);
        encryptView = view.findViewById(R.id.encrypt);

        detailView.setVisibility((flag & FLAG_DETAIL) != 0 ? View.VISIBLE : View.GONE);
        if (isShared) {
            shareZoneView.setText(R.string.file_menu_sharezone_cancel);
        } else {
            shareZoneView.setText(R.string.file_menu_sharezone_add);
        }

        // These four rows are hidden while the item is checked, whatever the flags, while merge,
        // rename, encrypt and detail depend on their flag alone. Example: with FLAG_MASK_BASIC
        // (63) and a checked item, only rename and detail show.
        transferShareView.setVisibility(!fileItem.checked && (flag & FLAG_TRANSFER_SHARE) != 0 ? View.VISIBLE : View.GONE);
        internetShareView.setVisibility(!fileItem.checked && (flag & FLAG_INTERNET_SHARE) != 0 ? View.VISIBLE : View.GONE);
        shareZoneView.setVisibility(!fileItem.checked && (flag & FLAG_SHARE_ZONE) != 0 ? View.VISIBLE : View.GONE);
        deleteView.setVisibility(!fileItem.checked && (flag & FLAG_DELETE) != 0 ? View.VISIBLE : View.GONE);
        mergeView.setVisibility((flag & FLAG_MERGE) != 0 ? View.VISIBLE : View.GONE);
        renameView.setVisibility((flag & FLAG_RENAME) != 0 ? View.VISIBLE : View.GONE);
        encryptView.setVisibility((flag & FLAG_ENCRYPT) != 0 ? View.VISIBLE : View.GONE);
        // A path ending in .amoeba_encrypt gets the decode label, and any other path gets the
        // encode label.
        encryptView.setText(fileItem.getPath().endsWith(".amoeba_encrypt") ? R.string.file_menu_encrypt_decode : R.string.file_menu_encrypt_encode);

        // Every row, visible or not, shares this popup as its listener; onClick tells the rows
        // apart by reference.
        transferShareView.setOnClickListener(this);
        internetShareView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        mergeView.setOnClickListener(this);
        renameView.setOnClickListener(this);
        detailView.setOnClickListener(this);
        shareZoneView.setOnClickListener(this);
        encryptView.setOnClickListener(this);
    }

    /**
     * 显示PopupWindow
     *
     * @param position 偏移(dp)，为空时根据锚点位置计算
     */
    public void showAt(View anchorView, int[] position) {
        // Filled with the anchor's on-screen x and y; only index 1, the y coordinate, is read.
        int[] yxs = new int[]{0, 0};
        anchorView.getLocationOnScreen(yxs);

        // 计算坐标
        if (position == null) {
            // With no explicit offset, the menu shifts 30 dp left. An anchor in the top half of
            // the screen gets a -60 dp vertical offset. One in the bottom half gets -120 dp for
            // the encrypt-and-delete mask or -300 dp otherwise, so the menu moves up over the
            // anchor. E.g. on a 2000 px screen, an anchor at y=1500 takes the bottom-half branch.
            showAsDropDown(anchorView, dpToPx(context, -30), yxs[1] < ScreenUtil.getScreenHeight(anchorView.getContext()) / 2 ? dpToPx(context, -60) : dpToPx(context,
                    flags == FLAG_MASK_ENCRYPT_DELETE ? -120 : -300));

        } else
            showAsDropDown(anchorView, dpToPx(context, position[0]), dpToPx(context, position[1]));
    }

    @Override
    public void onClick(View v) {
        // Until the privacy agreement is accepted a tap only shows this toast; the early return
        // also leaves the menu open.
        if (!AppPreferences.getInstance().isPrivacyAgreed()) {
            ToastUtil.showToast(context, "请进入全部功能模式后再次点击！");
            return;
        }
        // Without a listener no action or report happens, but the menu is still dismissed below.
        if(operationListener!=null){

            // The page name for tracking stays empty unless the context is a BaseActivity.
            String pageName = "";
            if(context!=null && context instanceof BaseActivity) {
                pageName = ((BaseActivity)context).getPageTitle();
            }

            String rseat = "";

            // Each row maps to one listener callback as wired here: transfer to
            // onItemImageUpdated, internet share to onItemThumbnailLoaded, share zone to
            // onItemIconUpdated, merge to onItemLongClick, rename to onItemOpen, delete to
            // onItemShare, detail to onItemClick and encrypt to onItemCheckChanged. Only the first
            // three also receive the icon.
            if (v == transferShareView) {
                operationListener.onItemImageUpdated(fileItem, position, icon);
                rseat = TrackingKeys.submenuTransfer;
            } else if (v == internetShareView) {
                operationListener.onItemThumbnailLoaded(fileItem, position, icon);
                rseat = TrackingKeys.submenuShare;


            } else if (v == shareZoneView) {
                operationListener.onItemIconUpdated(fileItem, position, icon);
                // The toast reflects the state before the tap: an item already in the share zone
                // gets the removal message.
                String toast = inShareZone ? context.getString(R.string.remove_from_share_zone) : context.getString(R.string.add_to_share_zone);
                ToastUtil.showShortToast(context, toast);

                if(inShareZone){
                    rseat = TrackingKeys.submenuShareZoneCancel;
                }else{
                    rseat = TrackingKeys.submenuShareZoneAdd;
                }
            } else if (v == mergeView) {
                operationListener.onItemLongClick(fileItem, position);
                rseat = TrackingKeys.submenuMergefile;


            } else if (v == renameView) {
                operationListener.onItemOpen(fileItem, position);
                rseat = TrackingKeys.submenuRenamefile;

            } else if (v == deleteView) {
                operationListener.onItemShare(fileItem, position);
                rseat = TrackingKeys.submenuDeletefile;

            } else if (v == detailView) {
                operationListener.onItemClick(fileItem, position);
                rseat = TrackingKeys.submenuShowdetail;


            } else if (v == encryptView) {
                // The file DownloadManager reports as playing is not passed on, and a long toast
                // is shown instead. This branch sets no rseat, so the report below goes out with
                // an empty one.
                if (fileItem.getPath().equals(DownloadManager.getInstance().getPlayingPath())) {
                    ToastUtil.showLongToast(context, context.getString(R.string.tip_encrypt_not_support));
                } else {
                    operationListener.onItemCheckChanged(fileItem, position);
                }
            }

            // One click report per tap, posted after the callback has run.
            QosReporter.getInstance().postItemClick(pageName,"", TrackingKeys.tccd,rseat);

        }
        // Reached after every tap once privacy is agreed, whether or not a listener is set.
        dismiss();
    }



    /**
     * Converts dp to pixels by display density and adds 0.5 before truncating. E.g. 13 dp at
     * density 2.75 is 35.75 + 0.5 = 36.25, giving 36. For negative dp the 0.5 moves toward zero,
     * so -30 dp at 2.75 is -82.5 + 0.5 = -82.
     */
    public int dpToPx(Context ctx, float dp) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Must be called after construction and before the menu can be tapped; onClick forwards
     * exactly these values.
     */
    public void setItem(DownloadTask item, int position, Drawable icon, ItemActionListener listener) {
        this.icon = icon;
        this.fileItem = item;
        this.position = position;
        this.operationListener = listener;
    }
}
