/*
 * Shows the signed-in user's nickname and avatar or a login prompt, and links to cast settings.
 * When a cookie is stored, fetchUserInfo sends it in an async HTTP GET. On a success code it saves
 * nickname and icon URL to "live_cast_login", downloads the avatar on the callback thread and
 * posts updateUserView to the main handler. A login tap goes through handleLoginClick, which may
 * open LoginActivity for request 3, and any result triggers a refetch. Error codes, bad JSON and
 * the logout button all end in logout, which clears the cookies and stored login data.
 */
package com.iqiyi.amoeba.livecast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.ToastUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalSettingsActivity extends BaseActivity {

    /**
     * Set only when the result for request 3 arrives. The next updateUserView or logout then posts
     * one login stat and clears the flag, so each login attempt is reported once.
     */
    private boolean loginResultReceived = false;
    private ImageView headPortrait;
    private TextView defaultUserName, loginTips, userName, logoutButton, validityPeriod;
    private ConstraintLayout castSettingsEntry;
    private View loginLayout;
    private String nickname;
    private Bitmap avatar;
    /**
     * Starts true and becomes false in onCreate when no cookie is stored. A fetch success sets it
     * true and logout sets it false, and handleLoginClick opens LoginActivity only while it is
     * false.
     */
    private boolean loggedIn = true;
    /**
     * Set by a click while offline or by a failed fetch. The next click with a network refetches
     * user info instead of opening the login page.
     */
    private boolean networkError = false;
    private Handler mainHandler;

    /**
     * A single shared instance, so removeCallbacks can drop a pending update before a new one is
     * posted.
     */
    private Runnable updateUiRunnable = () -> {
        updateUserView();
    };
    /**
     * Time of the last offline click, used for a 2-second click guard. 0 means no pending guard.
     */
    long lastLoginAttemptTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_settings);
        findViewById(R.id.button_back).setOnClickListener(view -> onBackClicked(view));

        loginLayout = findViewById(R.id.login_layout);
        defaultUserName = (TextView) findViewById(R.id.user_name_default);
        loginTips = (TextView) findViewById(R.id.login_tipps);
        userName = (TextView) findViewById(R.id.user_name);
        headPortrait = (ImageView) findViewById(R.id.head_sculpture);

        validityPeriod = (TextView) findViewById(R.id.validity_period);

        castSettingsEntry = (ConstraintLayout) findViewById(R.id.cast_settings);
        logoutButton = (TextView) findViewById(R.id.logout);

        // The HTTP callbacks run on a background thread, so view updates go through this
        // main-looper handler.
        mainHandler = new Handler(getMainLooper());


        // With neither cookie set the user counts as logged out and no request is sent.
        if (TextUtils.isEmpty(CastPrefs.cookie) && TextUtils.isEmpty(CastPrefs.sessionCookie)) {
            loggedIn = false;
        } else {
            fetchUserInfo();
        }
        loginLayout.setOnClickListener(view -> onLoginLayoutClicked(view));

        String date = ConfigUtil.screencastValidDate;
        // Empty text when no valid date is configured, otherwise the label followed by the date.
        String validDateTips =  TextUtils.isEmpty(date) ? "" : getString(R.string.validity_period) + date;
        validityPeriod.setText(validDateTips);

        castSettingsEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QosReporter.getInstance().postItemClick(TrackingKeys.ytp, TrackingKeys.ytpTpsz,
                        TrackingKeys.ytp, TrackingKeys.ytpTpszan);
                Intent intent = new Intent(PersonalSettingsActivity.this, CastSettingsActivity.class);
                PersonalSettingsActivity.this.startActivity(intent);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout(false);
                // logout clears only CastPrefs.cookie. The session cookie is cleared here too, so
                // a later fetchUserInfo has nothing to send and cannot log the user back in.
                CastPrefs.sessionCookie = "";
                headPortrait.setImageDrawable(getDrawable(R.drawable.default_user_icon));
                defaultUserName.setText(getString(R.string.user_name_default));

                defaultUserName.setVisibility(View.VISIBLE);
                loginTips.setVisibility(View.VISIBLE);
                userName.setVisibility(View.GONE);
                logoutButton.setVisibility(View.GONE);
            }
        });
    }

    private void onBackClicked(View view) {
        PersonalSettingsActivity.this.onBackPressed();
    }

    private void onLoginLayoutClicked(View view) {
        handleLoginClick();
    }


    /**
     * Case order matters. Offline: mark networkError, record the time, toast. Network back after
     * an error: refetch, then clear the error. A click within 2 s of the recorded time is ignored.
     * Otherwise, if logged out, open LoginActivity. Example: offline click at t=0, reconnected
     * click at t=1 s refetches, a click at 1.5 s is ignored, and a click at 2.5 s proceeds and
     * resets the time.
     */
    private void handleLoginClick() {
        if(!CastPrefs.isWifiConnected(getBaseContext()) && !CastPrefs.isMobileDataConnected(getBaseContext())) {
            networkError = true;
            lastLoginAttemptTime = System.currentTimeMillis();
            ToastUtil.showLongToast(getBaseContext(), getString(R.string.network_unavailable));
            return;
        } else if (networkError == true) {
            fetchUserInfo();
            networkError = false;
            return;
        } else if(lastLoginAttemptTime != 0 && System.currentTimeMillis() - lastLoginAttemptTime <= 2 * 1000) {
            return;
        } else if(!loggedIn) {
            Intent intent = new Intent(PersonalSettingsActivity.this, LoginActivity.class);
            PersonalSettingsActivity.this.startActivityForResult(intent, 3);
        }
        lastLoginAttemptTime = 0;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 3 marks a login result, but every result triggers a refetch.
        if (requestCode == 3) {
            loginResultReceived = true;
        }
        fetchUserInfo();
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void fetchUserInfo() {
        // Does nothing when both cookies are empty, leaving the view as it is.
        if (!TextUtils.isEmpty(CastPrefs.cookie) || !TextUtils.isEmpty(CastPrefs.sessionCookie)) {
            // A new client is built for each call, with 2-second connect and 3-second read
            // timeouts.
            OkHttpClient mClient = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .get()
                    .url(System.getProperty("livecast.userinfo.url", "https://passport.video-portal.example/apis/user/info.action"))
                    .addHeader("Cookie", TextUtils.isEmpty(CastPrefs.cookie)? CastPrefs.sessionCookie:CastPrefs.cookie)
                    .addHeader("Referer", "https://m.video-portal.example/user.html")
                    .build();

            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AlogLogger.info("AMB_SET_PersonalSettingsActivit", "updateUserInfo onFailure！");
                    // A network failure keeps the stored login. The next login click with a
                    // network refetches user info.
                    networkError = true;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String responseBody = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseBody);
                        String code = jsonObject.getString("code");

                        // isSuccessCode also logs out on any code other than "A00000".
                        if (!isSuccessCode(code)) {
                            AlogLogger.info("AMB_SET_PersonalSettingsActivit", "updateUserInfo onResponse code error.");
                            return;
                        }

                        // A session cookie that passes the check is promoted to the stored cookie
                        // and saved, so it survives restarts.
                        if(TextUtils.isEmpty(CastPrefs.cookie)){
                            CastPrefs.cookie = CastPrefs.sessionCookie;
                            SharedPreferences sharedPreferences = getSharedPreferences("live_cast_login", Context.MODE_PRIVATE);
                            if (sharedPreferences != null) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("cookie", CastPrefs.cookie).apply();
                            }
                        }

                        // A missing "data", "userinfo", "nickname" or "icon" key throws
                        // JSONException, which leads to logout(true).
                        JSONObject userInfoObject = jsonObject.getJSONObject("data").getJSONObject("userinfo");

                        nickname = userInfoObject.getString("nickname");

                        String iconUrl = userInfoObject.getString("icon");//头像

                        SharedPreferences sp = getSharedPreferences("live_cast_login", Context.MODE_PRIVATE);
                        sp.edit().putString("nickname", nickname).apply();
                        sp.edit().putString("iconUrl", iconUrl).apply();
                        loggedIn = true;
                        // Blocks this callback thread until the avatar download finishes. The UI
                        // update is posted only afterwards, so it sees the new bitmap.
                        loadAvatar(iconUrl);

                        // Removing before posting keeps at most one update pending when responses
                        // arrive close together.
                        mainHandler.removeCallbacks(updateUiRunnable);
                        mainHandler.postDelayed(updateUiRunnable, 10);
                    } catch (JSONException e) {
                        logout(true);
                        AlogLogger.info("AMB_SET_PersonalSettingsActivit", "updateUserInfo onResponse JSONException: " + e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Has a side effect: a failing code logs the user out before returning false.
     */
    private boolean isSuccessCode(String code) {
        if (!code.equals("A00000")) {
            logout(true);
            return false;
        }
        return true;
    }

    private void updateUserView() {
        // Posts the login stat only for a result of request 3, and only once per result.
        if (loginResultReceived) {
            QosReporter.getInstance().postLivecastLogin("1", "0");
            loginResultReceived = false;
        }
        defaultUserName.setVisibility(View.GONE);
        userName.setText(nickname);
        userName.setVisibility(View.VISIBLE);
        headPortrait.setImageBitmap(CastPrefs.processAvatar(avatar));
        loginTips.setVisibility(View.GONE);
        logoutButton.setVisibility(View.VISIBLE);
    }

    /**
     * Performs blocking network I/O, so it is called from the HTTP callback thread and not the
     * main thread. A malformed URL returns at once, and an I/O error leaves avatar at its previous
     * value.
     */
    public void loadAvatar(String avatarUrl) {
        URL url = null;
        try {
            url = new URL(avatarUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(3000);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            avatar = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * wrongInfo only controls whether the user-info error toast is shown. Cookies and saved login
     * data are cleared in both cases.
     */
    private void logout(boolean wrongInfo) {
        if (loginResultReceived) {
            QosReporter.getInstance().postLivecastLogin("0", "0");
            loginResultReceived = false;
        }
        if(wrongInfo == true) {
            TaskExecutor.execute(() -> {
                showUserInfoError();
            });
        }
        CastPrefs.cookie = "";
        // Clearing the WebView cookie store means the next LoginActivity starts without the old
        // web session.
        CookieSyncManager.createInstance(PersonalSettingsActivity.this);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        // commit writes synchronously, removing the saved cookie, nickname and icon URL before the
        // method returns.
        getSharedPreferences("live_cast_login", Context.MODE_PRIVATE).edit().clear()
                .commit();
        CastPrefs.loginCookie = "";
        loggedIn = false;
    }

    private void showUserInfoError() {
        ToastUtil.showShortToast(getBaseContext(), getString(R.string.userinfo_error_toast));
    }
}
