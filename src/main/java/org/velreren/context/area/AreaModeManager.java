package org.velreren.context.area;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.basecore.sp.SharedPreferenceUtils;
import org.velreren.context.QyContext;
import org.velreren.context.provider.QyContextProvider;

public class AreaModeManager {
  private static volatile AreaMode cachedMode;
  private static AreaModeListener modeListener;
  private static String storageKey = "area_mode";
  private static String cachedJson = "";

  public interface AreaModeListener {

  }

  /**
   * Returns the cached area mode; on first use it is read from preferences in the main
   * process and from the context provider in other processes.
   */
  public static AreaMode getAreaMode() {
    if (cachedMode != null) return cachedMode;
    synchronized (AreaModeManager.class) {
      if (cachedMode != null) return cachedMode;
      Context context = QyContext.getAppContext();
      // Only the main process reads preferences directly. Other processes ask the provider first
      // and fall back to preferences if it returns null.
      if (QyContext.isMainProcess(context)) {
        cachedMode = loadAreaMode(context);
      } else {
        QyContext.prepareMultiProcess(context);
        cachedMode = (AreaMode) QyContextProvider.getData(context, "areamode");
        if (cachedMode == null) cachedMode = loadAreaMode(context);
      }
    }
    return cachedMode;
  }

  private static AreaMode loadAreaMode(Context c) {
    String json = SharedPreferenceUtils.getString(c, storageKey, "");
    AreaMode temp = null;
    if (!TextUtils.isEmpty(json)) {
      try {
        JSONObject object = new JSONObject(json);
        temp = new AreaMode(object);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // Empty or malformed stored JSON gives a Builder default, so this never returns null.
    return temp == null ? new AreaMode.Builder().build() : temp;
  }

  /**
   * Applies the region change without persisting it.
   * @param mode the mode desired to set to.
   */
  public static void setAreaMode(AreaMode mode) {
    // Not persisted, so the mode reverts to the stored one when the process restarts.
    applyAreaMode(mode, false);
  }

  /**
   * @param persistent whether to store the mode in preferences
   */
  public static void applyAreaMode(AreaMode mode, boolean persistent) {
    // The cache is set before notifying, so readers in this process already see the new mode when
    // notifyDataChanged reaches other processes.
    synchronized (AreaModeManager.class) {
      cachedMode = mode;
    }
    if (persistent) {
      persistAreaMode(mode);
    }
    QyContext.notifyDataChanged(QyContext.getAppContext(), "areamode");
  }

  private static void persistAreaMode(AreaMode mode) {
    // Stored in the same JSON shape that the AreaMode JSON constructor reads back.
    String json = mode.toString();
    SharedPreferenceUtils.putString(QyContext.getAppContext(), storageKey, json, true);
  }
}
