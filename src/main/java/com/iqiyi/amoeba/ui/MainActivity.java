/*
 * Runs the main screen, which holds a navigation drawer, the send, receive and share-app buttons,
 * retry buttons for permissions, and a transfer progress panel. Permission outcomes reach
 * onStoragePermissionResult or onLocationPermissionResult, either from the system dialog
 * (onRequestPermissionsResult) or after returning from the settings screen (onActivityResult).
 * Those methods set the granted flags and call onSendStateChanged, which posts
 * updateSendDescription to the UI thread. Send and share-app clicks set a pending flag, so a
 * location grant that arrives later still opens the chosen screen. The public methods can be
 * called from any thread because each one goes through runOnUiThread.
 */
package com.iqiyi.amoeba.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.amoeba.AppContext;
import com.iqiyi.amoeba.ShareManager;
import com.iqiyi.amoeba.ShareManager.ShareStatus;
import com.iqiyi.amoeba.avatar.AvatarProvider;
import com.iqiyi.amoeba.common.base.BaseActivity;
import com.iqiyi.amoeba.common.stats.EventCodes;
import com.iqiyi.amoeba.common.stats.EventDispatcher;
import com.iqiyi.amoeba.common.stats.SessionTimer;
import com.iqiyi.amoeba.common.utils.AnalyticsHelper;
import com.iqiyi.amoeba.common.utils.FileSizeFormatter;
import com.iqiyi.amoeba.common.utils.PermissionUtils;
import com.iqiyi.amoeba.common.utils.ToastUtils;
import com.iqiyi.amoeba.common.utils.TransmitTimeEstimator;
import com.iqiyi.amoeba.help.HelpActivity;
import com.iqiyi.amoeba.help.UserProfileActivity;
import com.iqiyi.amoeba.info.InfoActivity;
import com.iqiyi.amoeba.prefs.AppPrefs;
import com.iqiyi.amoeba.receive.ReceiveActivity;
import com.iqiyi.amoeba.sdk.exit.SdkExitHelper;
import com.iqiyi.amoeba.selfshare.SelfShareActivity;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.wlanplay.R;

/**
 * mainActivity.
 */
public class MainActivity extends BaseActivity
    implements NavigationView.OnNavigationItemSelectedListener {

  private static final String TAG = "AmoebaAppMain";
  /**
   * Delay in milliseconds between swaps of the rotating send description.
   */
  private static int postDelayMs = 5000;

  private TextView fileSizeText;

  private String[] sendDescriptions;

  private Handler handler;

  private DrawerLayout drawerLayout = null;
  private TextView userNameText;
  private ImageView avatarView;
  /**
   * Set by the first back press and cleared 2000 ms later by resetExitPending; a second press
   * while it is set exits.
   */
  private boolean exitPending = false;
  /**
   * Both granted flags start true and are overwritten by the permission result handlers; canSend
   * needs both to be true.
   */
  private boolean storageGranted = true;
  private boolean locationGranted = true;
  /**
   * When a rationale flag is true, its permission button opens the app settings screen instead of
   * asking the system again.
   */
  private boolean storageRationale = false;
  private boolean locationRationale = false;
  /**
   * Makes onStart and onStoragePermissionResult call resumeManager only once per instance, except
   * in the FAIL or INIT case handled in onStart.
   */
  private boolean sessionStarted = false;
  /**
   * Pending flags remember a send or share-app click that is waiting for location permission;
   * onLocationPermissionResult consumes them.
   */
  private boolean pendingSend = false;
  private boolean pendingSelfShare = false;

  /**
   * Gates descriptionRunnable; once it is false, the runnable stops re-posting itself and the
   * rotation ends.
   */
  private boolean animating = true;
  private int descIndex = 0;
  /**
   * Shows sendDescriptions[descIndex], advances the index modulo 2, then re-posts itself after
   * postDelayMs. For example, the first run shows entry 0 and sets the index to 1; five seconds
   * later it shows entry 1 and sets it back to 0.
   */
  private Runnable descriptionRunnable = new Runnable() {
    @Override public void run() {
      if (animating) {
        sendDescriptionText.setText(sendDescriptions[descIndex]);

        descIndex++;
        descIndex %= 2;
        handler.postDelayed(this, postDelayMs);
      }
    }
  };
  private View sendButton;
  private View receivedFilesButton;
  private TextView sendDescriptionText;
  private View receiveRedDot;
  private Button storagePermissionButton;
  private Button locationPermissionButton;
  private View progressBar;
  private View progressBarRound;
  private View shareAppView;
  private TextView speedText;
  private TextView countText;
  private TextView timeRemainText;
  private View cancelButton;
  /**
   * Permission names used for the location request (code 102), for hasPermissions and for
   * shouldShowRationale.
   */
  private final String[] locationPermissions = {
      "",
      ""
  };

  /**
   * Loads sendDescriptions before the description view is given entry 0, and wires the drawer,
   * buttons and progress views. The handler is created last; onResume, which follows, posts the
   * rotation on it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sendDescriptions = getResources().getStringArray(R.array.send_description_enabled);
    setContentView(R.layout.activity_main);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    // Dragging the drawer dismisses any AnalyticsHelper toasts, and opening or closing it records
    // stats events.
    ActionBarDrawerToggle drawerToggle =
        new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close) {
          @Override public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
            if (DrawerLayout.STATE_DRAGGING == newState) {
              AnalyticsHelper.dismissToasts();
            }
          }

          @Override public void onDrawerOpened(View drawerView) {
            EventDispatcher.getInstance()
                .trackAction(EventCodes.MAIN_PAGE, "", EventCodes.DRAWER);
            EventDispatcher.getInstance()
                    .trackEvent(EventCodes.MAIN_PAGE, "", EventCodes.MAIN_PAGE, EventCodes.DRAWER_OPEN);
            super.onDrawerOpened(drawerView);
          }

          @Override
          public void onDrawerClosed(View drawerView) {
            EventDispatcher.getInstance()
                    .trackEvent(EventCodes.MAIN_PAGE, "", EventCodes.MAIN_PAGE, EventCodes.DRAWER_OPEN);
            super.onDrawerClosed(drawerView);
          }
        };
    drawerLayout.addDrawerListener(drawerToggle);
    drawerToggle.syncState();
    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
    // Header view 0 holds the avatar, the user name and the personal-info click target.
    avatarView = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.user_profile_avatar);
    userNameText = (TextView) navigationView.getHeaderView(0).findViewById(R.id.user_profile_name);
    navigationView.getHeaderView(0).findViewById(R.id.personal_info).setOnClickListener(
        this::onPersonalInfoClicked);
    navigationView.setNavigationItemSelectedListener(this);
    findViewById(R.id.share_app).setOnClickListener(this::onShareAppClicked);
    sendButton = findViewById(R.id.send_button);
    sendDescriptionText = (TextView) findViewById(R.id.send_description);
    sendDescriptionText.setText(sendDescriptions[0]);
    sendButton.setOnClickListener(this::onSendClicked);
    receiveRedDot = findViewById(R.id.receive_red_dot);
    receivedFilesButton = findViewById(R.id.btn_received_files);
    receivedFilesButton.setOnClickListener(this::onReceivedFilesClicked);
    cancelButton = findViewById(R.id.btn_receive_cancel);
    storagePermissionButton = (Button) findViewById(R.id.storage_permission_button);
    locationPermissionButton = (Button) findViewById(R.id.location_permission_button);
    storagePermissionButton.setOnClickListener(this::onStorageButtonClicked);
    locationPermissionButton.setOnClickListener(this::onLocationButtonClicked);
    progressBar = findViewById(R.id.progress_bar);
    progressBarRound = findViewById(R.id.progress_bar_round);
    shareAppView = findViewById(R.id.share_app);
    speedText = (TextView) findViewById(R.id.tv_file_speed);
    countText = (TextView) findViewById(R.id.tv_file_count);
    timeRemainText = (TextView) findViewById(R.id.tv_time_remain);
    fileSizeText = (TextView) findViewById(R.id.tv_file_size);

    // A static method reference is enough here because cancelling only pauses the shared manager.
    cancelButton.setOnClickListener(MainActivity::onCancelClicked);
    // Needs avatarView and userNameText to be assigned first, so it runs after the header lookups.
    refreshUserProfile();

    handler = new Handler();

    EventDispatcher.getInstance().trackCreate(EventCodes.CREATE);
  }

  private void onHelpClicked(View view) {
    Intent i = new Intent(this, HelpActivity.class);
    startActivity(i);
  }

  /**
   * Clearing animating stops any runnable that is still queued from re-posting itself.
   */
  @Override protected void onDestroy() {
    EventDispatcher.getInstance().trackDestroy(EventCodes.DESTROY);
    SessionTimer.getInstance().endSession();
    super.onDestroy();
    animating = false;
  }

  /**
   * Removes the rotation while the screen is hidden; onResume posts it again if animating is still
   * true.
   */
  @Override protected void onPause() {
    EventDispatcher.getInstance().trackExit(EventCodes.MAIN_PAGE, EventCodes.MAIN_PAGE, "");
    SessionTimer.getInstance().endPage(EventCodes.MAIN_PAGE);
    SessionTimer.getInstance().markEvent(EventCodes.MAIN_PAGE);
    super.onPause();
    handler.removeCallbacks(descriptionRunnable);
  }

  /**
   * Request code 100 is storage and 102 is location. A location denial clears both pending flags,
   * so a later grant won't open a screen the user didn't ask for again.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    boolean allGranted = allGranted(grantResults);
    switch (requestCode) {
      case 100:
        onStoragePermissionResult(allGranted);
        if (allGranted) {
          AppPrefs.getInstance().markStorageGranted();
        }
        break;
      case 102:
        onLocationPermissionResult(allGranted);
        if (allGranted) {
          AppPrefs.getInstance().markLocationGranted();
        } else {
          pendingSend = false;
          pendingSelfShare = false;
        }
        break;
    }
  }

  /**
   * An empty result array is treated as a denial, as is any single denied entry.
   */
  private boolean allGranted(int grantResults[]) {
    if (grantResults.length == 0) {
      return false;
    }
    for (int result : grantResults) {
      if (result == PackageManager.PERMISSION_DENIED) {
        return false;
      }
    }
    return true;
  }

  @Override protected void onResume() {
    super.onResume();
    // The red dot's visibility is read from prefs on each resume, so a change made while away
    // shows up here.
    receiveRedDot.setVisibility(
        AppPrefs.getInstance().shouldShowReceiveDot() ? View.VISIBLE : View.GONE);
    if (animating) {
      // Removing callbacks before posting keeps a single chain alive; two chains would swap the
      // text twice as often.
      handler.removeCallbacks(descriptionRunnable);
      handler.post(descriptionRunnable);
    }
  }

  @Override protected void onStart() {
    super.onStart();
    // Restarts session timing on every start and attaches this activity to AppContext.
    SessionTimer.getInstance().startSession();
    SessionTimer.getInstance().setStartTime(System.currentTimeMillis());
    EventDispatcher.getInstance().trackScreen(EventCodes.MAIN_PAGE, EventCodes.MAIN_PAGE, "");
    if (EventCodes.SESSION == SessionTimer.getInstance().getLastEvent()) {
      EventDispatcher.getInstance()
          .trackAction(EventCodes.MAIN_PAGE, "", EventCodes.DRAWER);
    }
    AppContext.getInstance().attachContext(this);

    ShareStatus status = ShareManager.getInstance().getStatus();
    // checkStoragePermission sits on the left, so it runs on every start and may prompt or update
    // the UI. The manager is resumed on the first start with storage granted, or on later starts
    // when the status is FAIL or INIT. Example: sessionStarted true and status FAIL means the
    // first clause is false, the second is true, and resumeManager runs.
    if ((checkStoragePermission() && !sessionStarted) || (sessionStarted
        && (ShareStatus.FAIL == status || ShareStatus.INIT == status))) {
      AppContext.getInstance().resumeManager();
      sessionStarted = true;
    }
    // Location is only rechecked here after it has been asked once, so the first location prompt
    // waits for a send or share-app click.
    if (AppPrefs.getInstance().isLocationPermissionAsked()) {
      checkLocationPermission();
    }

    PermissionUtils.checkDeviceSettings(this);
  }

  /**
   * Opens help or about and records the drawer event. Any other id just closes the drawer. It
   * always returns true, so the item is shown as selected.
   */
  @Override public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();
    if (id == R.id.nav_help) {
      Intent i = new Intent(this, HelpActivity.class);
      startActivity(i);
      SessionTimer.getInstance().markEvent(EventCodes.DRAWER);
      SessionTimer.getInstance().recordEvent(EventCodes.HELP_PAGE);
      EventDispatcher.getInstance().trackEvent(
          EventCodes.MAIN_PAGE, "", EventCodes.DRAWER, EventCodes.HELP_PAGE);
    } else if (id == R.id.nav_about) {
      Intent i = new Intent(this, InfoActivity.class);
      startActivity(i);
      SessionTimer.getInstance().markEvent(EventCodes.DRAWER);
      SessionTimer.getInstance().recordEvent(EventCodes.ABOUT_PAGE);
      EventDispatcher.getInstance().trackEvent(
          EventCodes.MAIN_PAGE, "", EventCodes.DRAWER, EventCodes.ABOUT_PAGE);
    }
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  /**
   * Stops the transfer by pausing the shared manager.
   */
  private static void onCancelClicked(View view) {
    Log.w(TAG, "Cancelled by Receiver by clicking on cancel button!");
    AppContext.getInstance().pauseManager();
  }

  /**
   * The share-app view is not clickable while the progress bar is showing.
   */
  private void updateProgressVisibility(boolean visible) {
    if (visible) {
      progressBar.setVisibility(View.VISIBLE);
      shareAppView.setClickable(false);
    } else {
      progressBar.setVisibility(View.GONE);
      shareAppView.setClickable(true);
    }
  }

  /**
   * Formats speed and byte counts, and estimates the remaining time from totalSize, the bytes
   * already sent and the speed.
   */
  private void updateTransmitInfo(int speed, int count, int total, long size, long totalSize) {
    speedText.setText(getString(R.string.transmit_file_speed, FileSizeFormatter.format(speed)));
    countText.setText(getString(R.string.transmit_file_count, count, total));
    fileSizeText.setText(getString(R.string.transmit_file_size, FileSizeFormatter.format(size),
        FileSizeFormatter.format(totalSize)));
    timeRemainText.setText(getString(R.string.transmit_time_remain,
        TransmitTimeEstimator.estimateRemaining(this, totalSize, size, speed)));
  }

  /**
   * An INIT or FAIL status overrides the send state and shows a fixed message. Otherwise ENABLED
   * starts the rotation, and PERMISSION_DENIED or RECEIVING shows a fixed message.
   */
  private void updateSendDescription(boolean sendEnabled, boolean receiveEnabled,
      ShareStatus status, SendState state) {
    sendButton.setEnabled(sendEnabled);
    receivedFilesButton.setEnabled(receiveEnabled);

    boolean showRotating = false;
    // Only a failed share lets the description open the help page.
    boolean helpMode = false;
    int resId = 0;
    String message = null;
    if (status == ShareStatus.INIT) {
      resId = R.string.send_description_init;
      message = getString(resId);
    } else if (status == ShareStatus.FAIL) {
      resId = R.string.send_description_fail;
      helpMode = true;
      message = getString(resId);
    } else {
      switch (state) {
        case ENABLED:
          showRotating = true;
          break;
        case PERMISSION_DENIED:
          resId = R.string.send_description_disabled_permission_denied;
          message = getString(resId);
          break;
        case RECEIVING:
          resId = R.string.send_description_disabled_receiving;
          message = getString(resId);
          break;
      }
    }
    // Restarting removes old callbacks first so only one rotation chain runs; any other path stops
    // the rotation before setting fixed text.
    if (showRotating) {
      animating = true;
      handler.removeCallbacks(descriptionRunnable);
      handler.post(descriptionRunnable);
    } else {
      animating = false;
      handler.removeCallbacks(descriptionRunnable);
      sendDescriptionText.setText(message);
    }
    // The listener is cleared whenever helpMode is false, so taps do nothing outside the FAIL
    // case.
    sendDescriptionText.setOnClickListener(helpMode ? this::onHelpClicked : null);
  }

  private void onSendClicked(View view) {
    AnalyticsHelper.dismissToasts();
    // The flag is set before the check so a grant that arrives later can finish the click. If the
    // check passes at once, the screen opens now and the flag is cleared. If location service is
    // off, the flag stays set. Stats are recorded whatever the outcome.
    pendingSend = true;
    if (checkLocationPermission()) {
      openSendActivity();
      pendingSend = false;
    }
    SessionTimer.getInstance().recordEvent(EventCodes.SEND_CLICK);
    EventDispatcher.getInstance().trackEvent(
        EventCodes.MAIN_PAGE, "", EventCodes.MAIN_PAGE, EventCodes.SEND_CLICK);
  }

  private void onShareAppClicked(View view) {
    AnalyticsHelper.dismissToasts();
    // Follows the same pending-flag flow as onSendClicked, but opens SelfShareActivity.
    pendingSelfShare = true;
    if (checkLocationPermission()) {
      openSelfShareActivity();
      pendingSelfShare = false;
    }
    SessionTimer.getInstance().recordEvent(EventCodes.SELF_SHARE_CLICK);
    EventDispatcher.getInstance().trackEvent(
        EventCodes.MAIN_PAGE, "", EventCodes.MAIN_PAGE, EventCodes.SELF_SHARE_CLICK);
  }

  /**
   * Opening the received-files screen also clears the red dot.
   */
  private void onReceivedFilesClicked(View view) {
    AnalyticsHelper.dismissToasts();
    openReceiveActivity();
  }

  private void onPersonalInfoClicked(View view) {
    SessionTimer.getInstance().markEvent(EventCodes.DRAWER);
    SessionTimer.getInstance().recordEvent(EventCodes.PROFILE_CLICK);
    EventDispatcher.getInstance().trackEvent(
        EventCodes.MAIN_PAGE, "", EventCodes.MAIN_PAGE, EventCodes.PROFILE_CLICK);
    openUserProfile();
  }

  /**
   * Loads the avatar resource for the stored avatar id and the stored user name into the drawer
   * header.
   */
  private void refreshUserProfile() {
    int resId = AvatarProvider.getInstance().getAvatarResource(
        AppPrefs.getInstance().getAvatarId());
    avatarView.setImageResource(resId);
    userNameText.setText(AppPrefs.getInstance().getUserName());
  }

  private void openUserProfile() {
    // Request code 1 makes onActivityResult refresh the header when the profile screen returns.
    startActivityForResult(new Intent(this, UserProfileActivity.class), 1);
  }

  /**
   * Codes 100 and 102 come back from the settings screen opened by openAppSettings, which returns
   * no grant results, so the real permission state is checked again here. Code 102 also refreshes
   * the profile header.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    boolean allGranted;
    switch (requestCode) {
      case 1:
        refreshUserProfile();
        break;
      case 100: // Storage.
        allGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
        onStoragePermissionResult(allGranted);
        break;
      case 102: // Location.
        allGranted = PermissionUtils.hasPermissions(this, locationPermissions);
        onLocationPermissionResult(allGranted);
        refreshUserProfile();
        break;
    }
  }

  /**
   * Granted reports true. If not granted and no rationale is needed, the outcome depends on
   * whether storage was asked before. If it was, the denial is treated as permanent and the button
   * will open settings. If it wasn't, the system dialog is shown and the result arrives later in
   * onRequestPermissionsResult, so the UI is not updated now. Every other denied path reports
   * false straight away.
   */
  private boolean checkStoragePermission() {
    if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (!PermissionUtils.shouldShowRationale(this, new String[]{})) {
        if (AppPrefs.getInstance().isStoragePermissionAsked()) {
          storageRationale = true;
        } else {
          requestStoragePermission();
          return false;
        }
      }
      onStoragePermissionResult(false);
      return false;
    }
    onStoragePermissionResult(true);
    return true;
  }

  /**
   * Follows the same flow as checkStoragePermission, and also clears both pending flags on a
   * reported denial. When the permission is held, it returns whether location service is on, so a
   * false result doesn't always mean a denial.
   */
  private boolean checkLocationPermission() {
    if (!PermissionUtils.hasPermissions(this, locationPermissions)) {
      if (!PermissionUtils.shouldShowRationale(this, locationPermissions)) {
        if (AppPrefs.getInstance().isLocationPermissionAsked()) {
          locationRationale = true;
        } else {
          requestLocationPermission();
          return false;
        }
      }
      onLocationPermissionResult(false);
      pendingSend = false;
      pendingSelfShare = false;
      return false;
    }
    // Check if location service is on.
    return PermissionUtils.isLocationServiceOn(this);
  }

  private void requestStoragePermission() {
    ActivityCompat.requestPermissions(this,
        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
        100);
  }

  private void requestLocationPermission() {
    ActivityCompat.requestPermissions(this, locationPermissions,
        102);
  }

  private void onStoragePermissionResult(boolean granted) {
    storageGranted = granted;
    // Updates the send state before the toast and the button changes.
    onSendStateChanged(granted ? SendState.ENABLED : SendState.PERMISSION_DENIED);
    if (granted) {
      // The granted toast is shown only once, as tracked in prefs, at the horizontal centre of the
      // screen and level with the send button.
      if (!AppPrefs.getInstance().hasShownGrantedToast()) {
        AppPrefs.getInstance().markGrantedToastShown();
        // Show a toast indicating that permission has been granted.
        int[] location = new int[2];
        sendButton.getLocationInWindow(location);

        Point size = new Point();
        WindowManager windowManager = (WindowManager) this.getSystemService(this.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        // A y of 0 means the send button has no window position yet, so the y is built from action
        // bar height, the layout dimen and the status bar height. Example: 168 + 600 + 72 gives
        // 840.
        if (location[1] == 0) {
          TypedValue tv = new TypedValue();
          if (!this.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true) ) {
            Log.d(TAG , "LocationOnScreen: fail");
          }
          int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
          int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
          int statusBarHeight = 0;
          if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
          }

          location[1] = actionBarHeight
                  + getResources().getDimensionPixelSize(R.dimen.main_page_send_button_position_y)
                  + statusBarHeight;
        }
        Log.d(TAG, "" + location[1]);

        int x = size.x / 2;

        AnalyticsHelper.showToastAt(this,
            getString(R.string.permission_allowed_toast),
            x, location[1]);
      }
      // A visible retry button is disabled and relabelled rather than hidden.
      if (storagePermissionButton.getVisibility() == View.VISIBLE) {
        storagePermissionButton.setEnabled(false);
        storagePermissionButton.setText(R.string.home_page_storage_permission_granted_button);
      }
      // The first storage grant starts the manager if onStart hasn't done so already.
      if (!sessionStarted) {
        AppContext.getInstance().resumeManager();
        sessionStarted = true;
      }
    } else {
      ToastUtils.showToast(this, getString(R.string.permission_denied_toast));
      // A missing rationale after a denial sends the next button tap to the settings screen.
      storageRationale = !PermissionUtils.shouldShowRationale(this, new String[]{});
      storagePermissionButton.setVisibility(View.VISIBLE);
    }
  }

  private void onLocationPermissionResult(boolean granted) {
    locationGranted = granted;
    onSendStateChanged(granted ? SendState.ENABLED : SendState.PERMISSION_DENIED);
    if (granted) {
      // The retry button is greyed out and relabelled as granted.
      if (locationPermissionButton.getVisibility() == View.VISIBLE) {
        locationPermissionButton.setEnabled(false);
        locationPermissionButton.setText(R.string.home_page_location_permission_granted_button);
      }

      // Check if location service is on.
      if (PermissionUtils.isLocationServiceOn(this)) {
        if (pendingSend) {
          openSendActivity();
          pendingSend = false;
        } else if (pendingSelfShare) {
          openSelfShareActivity();
          pendingSelfShare = false;
        }
      }
    } else {
      ToastUtils.showToast(this, getString(R.string.permission_denied_toast));
      locationRationale = !PermissionUtils.shouldShowRationale(this, locationPermissions);
      locationPermissionButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Permanently denied permissions can only be changed in settings, so the rationale flag picks
   * between opening settings and asking again.
   */
  private void onStorageButtonClicked(View view) {
    if (storageRationale) {
      openAppSettings(100);
    } else {
      requestStoragePermission();
    }
  }

  private void onLocationButtonClicked(View view) {
    if (locationRationale) {
      openAppSettings(102);
    } else {
      requestLocationPermission();
    }
  }

  /**
   * True only when both storage and location are granted.
   */
  public boolean canSend() {
    return storageGranted && locationGranted;
  }

  private void openSendActivity() {
    startActivity(new Intent(this, SendActivity.class));
  }

  private void openSelfShareActivity() {
    startActivity(new Intent(this, SelfShareActivity.class));
  }

  private void openReceiveActivity() {
    // Clears the dot in prefs as well as in the view, so onResume keeps it hidden.
    if (View.GONE != receiveRedDot.getVisibility()) {
      AppPrefs.getInstance().setReceiveDotShown(false);
      receiveRedDot.setVisibility(View.GONE);
    }
    startActivity(new Intent(this, ReceiveActivity.class));

    SessionTimer.getInstance().recordEvent(EventCodes.RECEIVE_CLICK);
    EventDispatcher.getInstance().trackEvent(
        EventCodes.MAIN_PAGE, "", EventCodes.MAIN_PAGE, EventCodes.RECEIVE_CLICK);
  }

  /**
   * Opens this app's details page; the result returns to onActivityResult with the same request
   * code.
   */
  private void openAppSettings(int requestCode) {
    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.parse("package:" + getPackageName());
    intent.setData(uri);
    startActivityForResult(intent, requestCode);
  }

  private void showRedDot() {
    receiveRedDot.setVisibility(View.VISIBLE);
  }

  private void resetExitPending() {
    exitPending = false;
  }

  /**
   * Two presses within 2000 ms exit through SdkExitHelper. The first press only shows a toast and
   * schedules the reset.
   */
  @Override public void onBackPressed() {
    if (exitPending) {
      SdkExitHelper.getInstance().handleExit(this);
      super.onBackPressed();
    } else {
      exitPending = true;
      Toast.makeText(this, R.string.toast_exit, Toast.LENGTH_SHORT).show();
      new Handler().postDelayed(this::resetExitPending, 2000L);
    }
  }

  /**
   * These methods can be called from any thread; the view updates are posted to the UI thread.
   */
  public void setProgressVisible(boolean visible) {
    runOnUiThread(() -> updateProgressVisibility(visible));
  }

  public void onTransmitProgress(int count, int total, long size, long totalSize, int speed) {
    runOnUiThread(() -> updateTransmitInfo(speed, count, total, size, totalSize));
  }

  /**
   * Send is enabled only when the state is ENABLED, both permissions are granted and the share
   * status is SUCCESS. Receive depends on storage alone. The status is read once, so the enabled
   * flags and the message use the same snapshot.
   */
  public void onSendStateChanged(SendState state) {
    ShareStatus ss = ShareManager.getInstance().getStatus();
    boolean sendEnabled = (SendState.ENABLED == state) && canSend() && (ShareStatus.SUCCESS == ss);
    boolean receiveEnabled = storageGranted;
    runOnUiThread(() -> updateSendDescription(sendEnabled, receiveEnabled, ss, state));
  }

  public void showRedDotOnUiThread() {
    runOnUiThread(this::showRedDot);
  }
}
