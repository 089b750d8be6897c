/*
 * Keeps one process-wide device table and a registry of per-controller managers, each owning at
 * most one socket client. restartAll reloads the table in the background and restarts every
 * registered client without waiting for that reload. stopAll stops every client, then saves the
 * table, and shuts the shared pool down only from the save's callback. Loading and saving both run
 * as tasks on the shared thread pool.
 */
package com.iqiyi.a.lelink.cloud;

import java.util.Hashtable;

import org.cybergarage.util.Debug;

import com.iqiyi.cast.binding.cloud.store.DeviceStore;
import com.iqiyi.a.lelink.common.ThreadPoolManager;
import com.iqiyi.a.lelink.cloud.socket.MessageListener;
import com.iqiyi.a.lelink.cloud.socket.SocketClient;

public class CloudDeviceManager {

  private static final String TAG = "c";

  /**
   * Shared by all managers; each replace or save locks the table itself so the two never overlap.
   */
  private static final Hashtable<String, CloudDevice> devices = new Hashtable<>();

  private static final Hashtable<ControllerKey, CloudDeviceManager> managers = new Hashtable<>();

  private ControllerKey controllerKey;
  private ControllerInfo controllerInfo;
  private SocketClient client;
  private MessageListener listener;

  public static void restartAll() {
    loadDevices(null);
    // Holding the registry's own lock keeps it from changing while the loop walks its values.
    synchronized (managers) {
      for (CloudDeviceManager manager : managers.values()) {
        manager.restartClient();
      }
    }
  }

  public static void stopAll() {
    synchronized (managers) {
      for (CloudDeviceManager manager : managers.values()) {
        manager.stopClient();
      }
    }
    // Shutdown sits in the save callback so the save task runs before the pool stops; if the pool
    // is already shut down, the save is skipped and the callback never fires.
    saveDevices(new ResultCallback() {
      public void onResult(OperationResult result) {
        ThreadPoolManager.getInstance().shutdown();
      }
    });
  }

  private static void loadDevices(final ResultCallback callback) {
    ThreadPoolManager.getInstance().execute(new Runnable() {
      public void run() {
        Hashtable<String, CloudDevice> devicesSaved = DeviceStore.getInstance().loadDevices();
        // A null or empty stored table leaves the current devices as they are, and the callback is
        // not invoked.
        if (devicesSaved != null && !devicesSaved.isEmpty()) {
          synchronized (devices) {
            devices.clear();
            devices.putAll(devicesSaved);
          }
          if (callback != null) {
            callback.onResult(new OperationResult(0, "", ""));
          }
        }
      }
    });
  }

  private static void saveDevices(final ResultCallback callback) {
    ThreadPoolManager threadPoolManager = ThreadPoolManager.getInstance();
    if (threadPoolManager.isShutdown()) {
      Debug.message(TAG, " saveLelinkCloudDeviceMapAsync ThreadPool Executor is Shut Down");
    } else {
      threadPoolManager.execute(new Runnable() {
        public void run() {
          synchronized (devices) {
            DeviceStore.getInstance().saveDevices(devices);
          }
          if (callback != null) {
            callback.onResult(new OperationResult(0, "", ""));
          }
        }
      });
    }
  }

  private void restartClient() {
    // Without controller info there is no host or port, so nothing is started.
    if (controllerInfo == null) {
      Debug.w(TAG, "restartMessageClient # mLelinkControllerInfo Not yet available!");
    } else {
      String ip = controllerInfo.getHost();
      int port = controllerInfo.getPort();
      String nickName = controllerInfo.getName();
      startClient(ip, port, getControllerUid(), getDeviceUid(), nickName);
    }
  }

  private void startClient(String ip, int port, String controllerUid, String deviceUid, String appKey) {
    // The old client's socket is closed before the replacement is built; the new client then holds
    // a pool thread for as long as its run loop lasts.
    stopClient();
    client = new SocketClient(ip, port, controllerUid, deviceUid, appKey);
    client.setListener(listener);
    ThreadPoolManager.getInstance().execute(client);
  }

  private void stopClient() {
    if (client != null) {
      client.stop();
    }

  }

  private String getDeviceUid() {
    return controllerKey == null ? "" : controllerKey.getUid();
  }

  private String getControllerUid() {
    return controllerInfo == null ? "" : controllerInfo.getUid();
  }
}
