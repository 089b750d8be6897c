/*
 * Shows apps in two tabs, installed (0) and uninstalled (1), as child grid fragments in one
 * container, switched by two text buttons whose labels carry each tab's count. Each child grid
 * reports its count and empty state back through listeners: counts update the button labels, and
 * the empty state is passed on to an outside OnNoDataListener. While the view exists, a package
 * broadcast receiver starts a background reload that merges both app lists, filters and sorts
 * them, and hands the result to the uninstalled tab. The selected tab and both counts are saved
 * across re-creation, and switchTab then finds the restored child fragments by tag.
 */
package com.iqiyi.amoeba.filepicker.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.receiver.PackageReceiver;
import com.iqiyi.amoeba.filepicker.browser.FileScanner;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;

import java.util.ArrayList;
import java.util.List;

public class ChildAppFragment extends GenericFileListFragment
        implements View.OnClickListener, PackageReceiver.PackageListener {

    /**
     * Tab index, 0 for installed and 1 for uninstalled; other values leave tab visibility and
     * button colors unchanged. onViewCreated resets it from senderMode unless saved state restores
     * it.
     */
    public int currentType = 0; // 当前所选tab，默认是已安装
    /**
     * Counts last reported by the child grids; they fill the button labels and are saved across
     * re-creation.
     */
    private int installedCount = 0; // 已安装应用数
    private int uninstalledCount = 0; // 未安装应用数
    /**
     * Can be null until setupFragments creates them or switchTab finds them by tag, so most
     * methods here check for null first.
     */
    private FileGridFragment installedFragment; // 应用——第一个标签已安装
    private FileGridFragment uninstallFragment; // 应用——第二个标签未安装

    /**
     * Bundle keys shared by onSaveInstanceState and the restore path in onViewCreated.
     */
    private static String KEY_CURRENT_TYPE = "current_type";
    private static String KEY_INSTALLED_NUM = "installed_num";
    private static String KEY_UNINSTALLED_NUM = "uninstalled_num";

    private TextView installedButton;
    private TextView uninstallButton;

    /**
     * Non-null only between registration in onViewCreated and unregistration in onDestroyView; the
     * null check keeps the receiver from being registered twice.
     */
    PackageReceiver packageReceiver = null;
    /**
     * Callback that tells the host whether the visible tab has nothing to show.
     */
    public interface OnNoDataListener {
        void onNoData(boolean noData);
    }

    public OnNoDataListener noDataListener = null;

    @SuppressLint("ValidFragment")
    public ChildAppFragment() {
        super();
    }

    /**
     * Puts the flags into the argument bundle rather than fields, because the platform re-creates
     * fragments through the no-arg constructor and only the arguments survive.
     */
    public static ChildAppFragment newInstance(boolean isSender, boolean isVisible, int pageMode) {

        ChildAppFragment fragment = new ChildAppFragment();

        Bundle args = new Bundle();
        args.putBoolean("is_sender_mode", isSender);
        args.putBoolean("is_checkbox_visible", isVisible);
        // The value passed as pageMode is stored under the key "page_mode".
        args.putInt("page_mode", pageMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_app_extern;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        installedButton = (TextView) getView().findViewById(R.id.btn_app_installed);
        uninstallButton = (TextView) getView().findViewById(R.id.btn_app_uninstall);
        installedButton.setOnClickListener(this);
        uninstallButton.setOnClickListener(this);

        // Default tab: sender mode starts on installed, otherwise on uninstalled; saved state
        // overrides this.
        currentType = (this.senderMode) ? 0 : 1;
        // On restore the child fragments already exist in the child manager, so they are not added
        // again, which would stack duplicates in the container; switchTab finds them by tag
        // instead.
        if (savedInstanceState != null) {
            currentType = savedInstanceState.getInt(KEY_CURRENT_TYPE);
            installedCount = savedInstanceState.getInt(KEY_INSTALLED_NUM);
            uninstalledCount = savedInstanceState.getInt(KEY_UNINSTALLED_NUM);
        } else {
            setupFragments(this.senderMode);
        }
        switchTab(currentType);
        // Labels show the restored counts, or 0 on a fresh start until the grids report.
        installedButton.setText(String.format(getResources().getString(R.string.app_installed), installedCount));
        uninstallButton.setText(String.format(getResources().getString(R.string.app_uninstall), uninstalledCount));

        // The selected tab's button is blue and the other is black.
        switch (currentType) {
            case 0:
                installedButton.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                uninstallButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                break;
            case 1:
                installedButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                uninstallButton.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                break;
            default:
                break;
        }

        Activity activity = getActivity();

        // Listens for package add, replace and remove. The "package" data scheme is needed because
        // these broadcasts carry a package URI, and a filter with no scheme would not match them.
        if (packageReceiver == null && activity != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            packageReceiver = new PackageReceiver();
            packageReceiver.setListener(this);
            activity.registerReceiver(packageReceiver, filter);
        }
    }

    @Override
    public void onDestroyView() {
        Activity activity = getActivity();
        // Mirrors the registration in onViewCreated; clearing the field lets the next view
        // register again.
        if (packageReceiver != null && activity != null) {
            activity.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_CURRENT_TYPE, currentType);
        outState.putInt(KEY_INSTALLED_NUM, installedCount);
        outState.putInt(KEY_UNINSTALLED_NUM, uninstalledCount);
    }

    @Override
    public void onClick(View v) {
        // Returns early when detached, because the color lookups need a context.
        if (getContext() == null) return;
        androidx.fragment.app.FragmentActivity activity = getActivity();

        if (v.getId() == R.id.btn_app_installed) {
            // currentType is set after switchTab but before isEmpty runs, since isEmpty checks the
            // tab that currentType selects.
            switchTab(0);
            currentType = 0;
            installedButton.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            uninstallButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));

            // isEmpty() is true when the current tab's fragment is null or shows its empty view,
            // so true here means no data.
            notifyNoData(isEmpty());
            PageReporter.reportPageView(installedFragment, true, activity);

        } else if (v.getId() == R.id.btn_app_uninstall) {
            switchTab(1);
            currentType = 1;
            installedButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            uninstallButton.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));

            notifyNoData(isEmpty());
            PageReporter.reportPageView(uninstallFragment, true, activity);
        }

        // Lets the host refresh its delete and export buttons for the newly shown tab.
        if (activity != null && activity instanceof PausableActivity) {
            ((PausableActivity) activity).updateDeleteExportButtons();
        }
    }


    /**
     * position is the tab index, 0 or 1, which updateCount uses to pick the counter and label to
     * change.
     */
    private void bindFragmentListeners(int position, FileGridFragment fragment) {
        fragment.setSelectListener(this::onFragmentRefresh);
        fragment.setSelectListener(count -> updateCount(position, count));
        fragment.setNoDataListener(this::handleNoDataState);
    }

    private void onFragmentRefresh() {
        reloadApps();
    }

    /**
     * The field is written right away, but the label change is posted to the UI thread, so it can
     * be called from another thread. It is skipped when there is no activity or the fragment is
     * not added.
     */
    private void updateCount(int position, int count) {
        if (position == 0) {
            this.installedCount = count;
        } else {
            this.uninstalledCount = count;
        }

        Activity activity = getActivity();

        if (activity == null) return;
        if (isAdded()) {
            activity.runOnUiThread(() -> setCountText(position, count));
        }
    }

    /**
     * Formats the count into the tab's label string; for example, count 12 on position 0 goes into
     * the installed label.
     */
    private void setCountText(int position, int count) {
        if (position == 0) {
            installedButton.setText(String.format(getResources().getString(R.string.app_installed), count));
        } else {
            uninstallButton.setText(String.format(getResources().getString(R.string.app_uninstall), count));
        }
    }

    private void handleNoDataState(boolean noData) {
        notifyNoData(noData);
    }

    /**
     * Arguments 1 and 2 pick each grid's content. Both grids go into the same container under the
     * tags that switchTab later looks up, and the uninstalled one starts hidden so only installed
     * shows at first.
     */
    private void setupFragments(boolean isSender) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        installedFragment = FileGridFragment.newInstance(isSender, this.checkboxVisible, 1, this.pageMode);
        bindFragmentListeners(0, installedFragment);
        uninstallFragment = FileGridFragment.newInstance(isSender, this.checkboxVisible, 2, this.pageMode);
        bindFragmentListeners(1, uninstallFragment);

        transaction.add(R.id.app_content, uninstallFragment, "APP_UNINSTALL");
        transaction.add(R.id.app_content, installedFragment, "APP_INSTALLED");
        transaction.hide(uninstallFragment);
        transaction.commit();
    }

    /**
     * Shows the fragment for type and hides the other in one transaction. When the fields are
     * null, as after re-creation, it finds the fragments by tag and binds the listeners again,
     * since the new instances carry none. It logs and returns if either is still missing.
     */
    public void switchTab(int type) {

        androidx.fragment.app.FragmentManager mFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        if (mFragmentManager == null) {
            return;
        }
        if (installedFragment == null) {
            installedFragment = (FileGridFragment) mFragmentManager.findFragmentByTag("APP_INSTALLED");
            bindFragmentListeners(0, installedFragment);
        }
        if (uninstallFragment == null) {
            uninstallFragment = (FileGridFragment) mFragmentManager.findFragmentByTag("APP_UNINSTALL");
            bindFragmentListeners(1, uninstallFragment);
        }
        if (installedFragment == null || uninstallFragment == null) {
            AlogLogger.debug("AMB_FILE_ChildAppNewFragment", "init fragments failed!");
            return;
        }

        switch (type) {
            case 0:
                transaction.show(installedFragment);
                transaction.hide(uninstallFragment);
                break;
            case 1:
                transaction.show(uninstallFragment);
                transaction.hide(installedFragment);
                break;
            default:
                break;
        }
        transaction.commit();
    }

    /**
     * Passes the call to both tabs so their selection state stays in step whichever one is
     * visible.
     */
    @Override
    public void refreshSelection() {
        if (installedFragment != null) {
            installedFragment.refreshSelection();
        }
        if (uninstallFragment != null) {
            uninstallFragment.refreshSelection();
        }
    }

    /**
     * Unlike setCheckboxVisible, also stores the flag in checkboxVisible, so grids that
     * setupFragments creates later get the same value.
     */
    public void setCheckboxVisibleAndKeep(boolean visible) {
        this.checkboxVisible = visible;
        if (installedFragment != null) {
            installedFragment.setCheckboxVisible(visible);
        }
        if (uninstallFragment != null) {
            uninstallFragment.setCheckboxVisible(visible);
        }
    }

    public void setCheckboxVisible(boolean visible) {
        if (installedFragment != null) {
            installedFragment.setCheckboxVisible(visible);
        }
        if (uninstallFragment != null) {
            uninstallFragment.setCheckboxVisible(visible);
        }
    }

    /**
     * Runs each tab's own load task on the shared executor; unlike reloadApps it does not rescan
     * first.
     */
    public void reloadAppLists() {
        FileGridFragment.LoadFilesTask installedTask = new FileGridFragment.LoadFilesTask(installedFragment);
        installedTask.executeOnExecutor(DownloadManager.executor);
        FileGridFragment.LoadFilesTask uninstalledTask = new FileGridFragment.LoadFilesTask(uninstallFragment);
        uninstalledTask.executeOnExecutor(DownloadManager.executor);
    }

    /**
     * Every package change, whatever the package, reloads both lists.
     */
    @Override
    public void onPackageAdded(String packageName) {
        AlogLogger.debug("AMB_FILE_ChildAppNewFragment", "onPackageAdded: " + packageName);
        reloadApps();
    }

    @Override
    public void onPackageRemoved(String packageName) {
        AlogLogger.debug("AMB_FILE_ChildAppNewFragment", "onPackageRemoved: " + packageName);
        reloadApps();
    }

    @Override
    public void onPackageReplaced(String packageName) {
        AlogLogger.debug("AMB_FILE_ChildAppNewFragment", "onPackageReplaced: " + packageName);
        reloadApps();
    }

    /**
     * Only the installed tab shows the progress indicator here.
     */
    public void showLoading() {
        if (installedFragment != null) {
            installedFragment.showProgress();
        }
    }

    public void hideLoading() {
        if (installedFragment != null) {
            installedFragment.hideProgress();
        }
    }

    /**
     * Runs on DownloadManager.executor. onPreExecute shows progress on both tabs, doInBackground
     * rescans and builds the merged list, and onPostExecute gives it to the uninstalled tab and
     * hides progress on both.
     */
    @SuppressLint("StaticFieldLeak")
    private void reloadApps() {
        AlogLogger.debug("AMB_FILE_ChildAppNewFragment", "UpdateApps: MODE: " + ((PausableActivity) getActivity()).getPageMode());
        AsyncTask task = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                if (uninstallFragment != null) {
                    uninstallFragment.showProgress();
                }
                if (installedFragment != null) {
                    installedFragment.showProgress();
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            protected Object doInBackground(Object[] params) {
                Activity activity = getActivity();

                // Does no work and returns null if the activity is gone or finishing.
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    List<DownloadTask> installedList;
                    List<DownloadTask> uninstallList;
                    if (installedFragment != null) {
                        // The scan runs only when the installed tab exists: page mode 1 receives
                        // files, and other modes load installed apps only after the privacy
                        // agreement is accepted.
                        if (((PausableActivity) activity).getPageMode() == 1) {
                            FilesBrowser.getInstance().receiveFiles(activity);
                        } else if (AppPreferences.getInstance().isPrivacyAgreed()) {
                            FilesBrowser.getInstance().loadInstalledApps(activity);
                        }
                    }

                    PausableActivity ba = (PausableActivity) activity;
                    // The page mode picks which two list types are fetched from FilesBrowser.
                    if (ba.getPageMode() == 1) {
                        installedList = FilesBrowser.getInstance().getListByType(105);
                        uninstallList = FilesBrowser.getInstance().getListByType(104);
                    } else {
                        installedList = FilesBrowser.getInstance().getListByType(115);
                        uninstallList = FilesBrowser.getInstance().getListByType(114);
                    }

                    List<DownloadTask> list = null;
                    // Builds installed entries followed by uninstalled ones, then filters and
                    // sorts them. Outside page mode 1 the result also replaces the stored file
                    // records of type 2. Returns null when the uninstalled tab is absent.
                    if (uninstallFragment != null) {
                        list = new ArrayList<>();
                        list.addAll(installedList);
                        list.addAll(uninstallList);
                        list = FileScanner.filterAndSort(list, activity.getApplicationContext());

                        if (ba.getPageMode() != 1) {
                            FileDbManager.getInstance().replaceFilesByType(2, list);
                        }
                    }
                    return list;
                }
                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object result) {
                // result is null when doInBackground skipped its work.
                if (uninstallFragment != null) {
                    uninstallFragment.showFiles((List<DownloadTask>) result);
                }
                if (uninstallFragment != null) {
                    uninstallFragment.hideProgress();
                }
                if (installedFragment != null) {
                    installedFragment.hideProgress();
                }
            }
        };
        task.executeOnExecutor(DownloadManager.executor);
    }

    /**
     * Despite its name, this sets the no-data listener.
     */
    public void setSelectListener(OnNoDataListener listener) {
        this.noDataListener = listener;
    }

    private void notifyNoData(boolean noData) {
        if (noDataListener != null) {
            noDataListener.onNoData(noData);
        }
    }


    /**
     * Checks only the tab that currentType selects; a missing fragment counts as empty.
     */
    public boolean isEmpty() {
        if (currentType == 0) {
            return (installedFragment == null || installedFragment.isEmptyVisible());
        } else {
            return (uninstallFragment == null || uninstallFragment.isEmptyVisible());
        }
    }

    /**
     * The all tab is used only in sender mode.
     */
    @Override
    public boolean usesAllTab() {
        return this.senderMode;
    }

    @Override
    public String getPageName(Activity activity) {
        // A page name is returned only for the installed tab with page modes 0, 1 or 2. Everything
        // else gives "".
        if (activity != null && activity instanceof PausableActivity) {
            PausableActivity pa = (PausableActivity) activity;

            if (currentType == 0) {
                switch (pa.getPageMode()) {
                    case 0:
                        return TrackingKeys.PAGE_APP_INSTALLED_MAIN;
                    case 1:
                        return TrackingKeys.PAGE_APP_INSTALLED_EXCHANGE;
                    case 2:
                        return TrackingKeys.PAGE_APP_INSTALLED_CHILD;
                    default:
                }
            }
        }
        return "";
    }

    /**
     * Gives a tracking tag for the uninstalled tab.
     */
    @Override
    public String getPageTag(Activity activity) {
        if (activity != null && activity instanceof PausableActivity) {
            PausableActivity pa = (PausableActivity) activity;

            // A tag is returned only for the uninstalled tab with page modes 0 or 2. Page mode 1 and the
            // installed tab give "".
            if (currentType == 1) {
                switch (pa.getPageMode()) {
                    case 0:
                        return TrackingKeys.TAG_APP_UNINSTALLED_MAIN;
                    case 2:
                        return TrackingKeys.TAG_APP_UNINSTALLED_CHILD;
                    default:
                }
            }
        }
        return "";
    }

    /**
     * Page reporting for this container is off; onClick reports the child tab that becomes visible
     * through PageReporter instead.
     */
    @Override
    public boolean shouldReportPage() {
        return false;
    }
}
