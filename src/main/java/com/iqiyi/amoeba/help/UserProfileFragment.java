/*
 * Edits the user's avatar and nickname. onViewCreated sets up an avatar picker whose layout
 * manager writes the chosen position into avatarId, then preselects the stored avatar and fills
 * the nickname field from the stored device name. Saving checks the text, posts tracking events,
 * stores both values in AppPreferences, passes them to AmoebaClient and closes the activity.
 */
package com.iqiyi.amoeba.help;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.wlanplay.R;

public class UserProfileFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_profile;
    }

    RecyclerView avatarRecycler;
    AvatarOverFlyingLayoutManager avatarLayoutManager;
    private EditText nicknameInput;

    /**
     * Position of the selected avatar; set from preferences when the view is created and updated
     * by each onAvatarSelected callback.
     */
    int avatarId = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        avatarRecycler = (RecyclerView) getView().findViewById(R.id.recycler_avatar);
        avatarLayoutManager = new AvatarOverFlyingLayoutManager(0.6f, 0, 0);

        avatarRecycler.setAdapter(new AvatarAdapter());
        avatarRecycler.setLayoutManager(avatarLayoutManager);
        avatarRecycler.addItemDecoration(new AvatarItemDecoration());

        avatarLayoutManager.setOnAvatarChangeListener(new AvatarOverFlyingLayoutManager.OnAvatarChangeListener() {
            @Override
            public void onAvatarSelected(int position) {
                avatarId = position;
            }

            @Override
            public void onAvatarScrolled(int position) {

            }
        });

        UserProfileFragment that = this;

        getView().findViewById(R.id.user_profile_save).setOnClickListener(v -> {
            that.onSaveClicked(v);
        });

        avatarId = AppPreferences.getInstance().getAvatarId();
        avatarLayoutManager.selectAvatar(avatarId);

        nicknameInput = (EditText) getView().findViewById(R.id.user_profile_nickname);
        nicknameInput.setHint(StoragePaths.getNicknameHint(AmoebaApplication.getInstance()));

        nicknameInput.setText(AppPreferences.getInstance().getDeviceName(getContext()));
        nicknameInput.requestFocus();
    }

    private void onSaveClicked(View v) {
        String nickname = nicknameInput.getText().toString();

        // Only text made wholly of whitespace is rejected here: "   " shows the empty-name alert,
        // while an empty field goes on to saveProfile.
        if (!nickname.isEmpty() && nickname.trim().isEmpty()) {
            ToastUtil.showShortToast(getActivity(), getString(R.string.alert_nickname_empty));
        } else {
            // The activity finishes only when saveProfile returns true; a rejected format keeps
            // the screen open.
            if (saveProfile()) {
                ToastUtil.showShortToast(getContext(), getString(R.string.nickname_saved));
                getActivity().finish();
            }
        }
    }

    /**
     * Returns false without storing anything when the trimmed nickname contains "+" or "_";
     * otherwise it saves and returns true. Surrounding spaces are trimmed, so "  Ann " is stored
     * as "Ann".
     */
    public boolean saveProfile() {
        QosReporter.getInstance().postPlayerStart(
                TrackingKeys.sy,
                TrackingKeys.zcd,
                "",
                TrackingKeys.grxxbcan
        );

        String nickname = nicknameInput.getText().toString().trim();

        if (nickname.contains("+") || nickname.contains("_")) {
            ToastUtil.showShortToast(getActivity(), getString(R.string.alert_nickname_format));
            return false;
        }

        nickname = nickname.replace("+", "-");
        nickname = nickname.replace("_", "-");

        // Must run before the setters below, because it compares the new values against the stored
        // ones to decide which change events to post.
        saveNickname(nickname);

        AppPreferences.getInstance().setAvatarId(avatarId);
        AppPreferences.getInstance().setDeviceName(nickname);

        // The same nickname and avatar position that were stored are handed to AmoebaClient.
        AmoebaClient.getInstance().setParam(nickname, avatarId);

        nicknameInput.clearFocus();
        return true;
    }

    /**
     * Posts an avatar-changed event and a nickname-changed event only when that value differs from
     * the stored one, then always posts the save event.
     */
    protected void saveNickname(final String nickname) {
        if (avatarId != AppPreferences.getInstance().getAvatarId()) {
            QosReporter.getInstance().postItemClick(
                    TrackingKeys.userProfile,
                    "",
                    TrackingKeys.userProfile,
                    TrackingKeys.avatarChanged
            );
        }

        if (!TextUtils.equals(nickname, AppPreferences.getInstance().getDeviceName(getContext()))) {
            QosReporter.getInstance().postItemClick(
                    TrackingKeys.userProfile,
                    "",
                    TrackingKeys.userProfile,
                    TrackingKeys.nicknameChanged
            );
        }

        QosReporter.getInstance().postItemClick(
                TrackingKeys.userProfile,
                "",
                TrackingKeys.userProfile,
                TrackingKeys.grxxbcan
        );
    }

    @Override
    public String getPageName(Activity activity) {
        return TrackingKeys.userProfile;
    }
}
