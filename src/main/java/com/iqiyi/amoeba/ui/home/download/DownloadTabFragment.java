/*
 * Runs the home download tab by switching one container between a WebDownloadFragment tagged "web"
 * and a HomeWebFragment tagged "webview", and shows or hides HomeActivity's toolbar to match.
 * showWebTab and showWebView each hide the other fragment, reuse their own while the fragment
 * manager still finds it by tag or else add a new one, and record the choice in webTabShown, which
 * setWebViewActive and handleBackPressed read. A "jump_url" argument opens the web view, from
 * onViewCreated when "is_new" is set and otherwise from onResume, and is removed once used. As a
 * DownloadListener it refreshes the home red dot, and on creation it restores stored download
 * tasks on a worker thread.
 */
package com.iqiyi.amoeba.ui.home.download;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.TrackedFragment;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.download.helper.AmoebaDownloadHelper;
import com.iqiyi.amoeba.download.manager.DownloadListener;
import com.iqiyi.amoeba.download.manager.DownloadManager;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadTabFragment extends TrackedFragment implements DownloadListener {
    public WebDownloadFragment webTabFragment;
    public HomeWebFragment webViewFragment;

    /**
     * Holds the transaction last begun; each show method begins and commits a new one.
     */
    FragmentTransaction fragmentTransaction;
    /**
     * True while the web tab is in front; it starts true because onViewCreated shows that tab
     * first.
     */
    public boolean webTabShown = true;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_tab_download;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showWebTab();
        Bundle arg = getArguments();
        // With "is_new" set, the jump url opens here and both keys are removed, so the later
        // onResume does not open it again.
        if (arg!=null&&arg.getBoolean("is_new",false)) {
            if (!StringUtil.isBlank(arg.getString("jump_url"))) {
                showWebView(arg.getString("jump_url"));
                arg.remove("jump_url");
            }
            arg.remove("is_new");
        }
        DownloadManager.getInstance().addListener(this);
        // The restore queries the database, so it runs on TaskExecutor. The lambda calls a static
        // method, so the queued task holds no reference to this fragment.
        TaskExecutor.execute(() -> refreshDownloadStatus());
      }

    // Hand the stored tasks with these statuses back to the download helper
    private static void refreshDownloadStatus() {
        List<Integer> status = new ArrayList<>();
        status.add(2);
        status.add(5);
        status.add(3);
        status.add(4);
        status.add(8);
        status.add(9);
        AmoebaDownloadHelper.restoreTasks(
                FileDbManager.getInstance().queryDownloadFilesByStatuses(status));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DownloadManager.getInstance().removeListener(this);
    }

    /**
     * Does nothing while detached. If the "web" fragment is still found by tag, its webmarks are
     * refreshed and it is shown; otherwise a new one is created, given the url callback and added,
     * so a fragment the manager has lost is rebuilt rather than shown.
     */
    public void showWebTab(){
        if (getActivity() == null || getFragmentManager() == null || getFragmentManager().beginTransaction() == null) {
            return;
        }
        fragmentTransaction = getFragmentManager().beginTransaction();
        if(webViewFragment!=null) {
            fragmentTransaction.hide(webViewFragment);
        }
        if(webTabFragment!=null&&getFragmentManager().findFragmentByTag("web")!=null){
            webTabFragment.refreshWebmarks();
            fragmentTransaction.show(webTabFragment);
            fragmentTransaction.commit();
        }else {
            webTabFragment = new WebDownloadFragment();
            webTabFragment.setListener(url -> onWebUrlSelected(url));
            fragmentTransaction.add(R.id.download_container, webTabFragment, "web");
            fragmentTransaction.commit();
        }
        webTabShown = true;
        setHomeBarVisible(true);
    }

    private void onWebUrlSelected(String url){
        showWebView(url);
    }

    private void showWebView(String url){
        if (getActivity() == null
            || getFragmentManager() == null
            || getFragmentManager().beginTransaction() == null) {
            return;
        }
        fragmentTransaction = getFragmentManager().beginTransaction();
        if (webTabFragment != null) {
            fragmentTransaction.hide(webTabFragment);
        }
        // A reused web view gets its userTouched and clearHistoryOnLoad flags set and is passed
        // the url through searchOrOpenUrl. A new one receives the url through its "url" argument
        // instead.
        if(webViewFragment!=null&&getFragmentManager().findFragmentByTag("webview")!=null){
            HomeWebFragment webFragment = webViewFragment;
            webFragment.userTouched = true;
            webFragment.clearHistoryOnLoad = true;
            webFragment.searchOrOpenUrl(url);
            fragmentTransaction.show(webViewFragment);
            fragmentTransaction.commit();
        }else {
            webViewFragment = new HomeWebFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            webViewFragment.setArguments(bundle);
            webViewFragment.setBackHomeListener(
                () -> onWebViewClosed()
            );
            fragmentTransaction.add(R.id.download_container, webViewFragment, "webview");
            fragmentTransaction.commit();
        }
        setHomeBarVisible(false);
        webTabShown = false;
    }

    private void onWebViewClosed(){
        showWebTab();
    }

    /**
     * Does nothing until a web view exists. The web view is made active, and the toolbar hidden,
     * only when isActive is true and the web tab is not in front. E.g. isActive true with
     * webTabShown false gives setActiveState(true) and no toolbar.
     */
    public void setWebViewActive(boolean isActive){
        if(webViewFragment!=null){
            webViewFragment.setActiveState(isActive&&!webTabShown);
            setHomeBarVisible(!isActive||webTabShown);
        }
    }

    /**
     * Casts the host to HomeActivity, so it requires the fragment to be attached to one.
     */
    public void setHomeBarVisible(boolean isShow){
        ((HomeActivity)getActivity())
            .toolbar.setVisibility(isShow?View.VISIBLE:View.GONE);
    }

    @Override public String getPageName(Activity activity) {
        return TrackingKeys.rpageSyXz;
    }

    @Override public void onResume() {
        super.onResume();
        Bundle arg = getArguments();
        // Without a pending jump url, or while "is_new" is still set, it only resumes the web tab.
        // Otherwise it opens the url and removes it, so it opens only once.
        if (arg==null||StringUtil.isBlank(arg.getString("jump_url"))||arg.getBoolean("is_new",false)) {
            if(webTabFragment!=null){
                webTabFragment.onResume();
            }
        } else {
            showWebView(arg.getString("jump_url"));
            arg.remove("jump_url");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Ignored unless the host is a HomeActivity. The badge follows the red-shot preference, not
     * the updated item.
     */
    @Override
    public void onUpdate(FileEntry item) {
        Activity activity = getActivity();
        if (activity == null || !(activity instanceof HomeActivity)) {
            return;
        }
        activity.runOnUiThread(() -> updateDownloadBadge(activity));
    }

    private static void updateDownloadBadge(Activity activity) {
        boolean showBadge = AppPreferences.getInstance().isDownloadRedshot();
        ((HomeActivity)activity).updateDownloadRedDot(showBadge);
    }

    // Not handled only on the web tab when the page can't go back and no popup is open
    public boolean handleBackPressed(){
        // E.g. with the web view in front and no back history, the condition holds but webTabShown
        // is false, so it returns true.
        if(webTabFragment==null||webViewFragment==null||webViewFragment.webView==null||!webViewFragment.webView.canGoBack()){
            if(webTabShown){
                return webTabFragment!=null&&webTabFragment.isPopupShowing();
            }
        }
        return true;
    }
}
