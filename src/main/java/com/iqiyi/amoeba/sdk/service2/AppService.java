/*
 * Runs the app side of device-to-device sharing as one shared singleton. It loads the native
 * download module and hosts an HTTP share server that serves registered media, the app's own
 * installer and incoming uploads. It parses peer JSON messages into live-session replies, progress
 * and failure events, incoming file lists and single files. Each incoming resource is routed
 * either to a per-resource ResourceDownloadTask kept in downloadTasks or to the shared
 * DownloadTaskManager, depending on whether the native module loaded and on the protocol. The
 * cancel, pause, resume and stop calls then act on both of those paths.
 */
package com.iqiyi.amoeba.sdk.service2;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import com.iqiyi.amoeba.common.apkchannel.PromotionUtil;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.sdk.bluetooth.ResourceDownloadTask;
import com.iqiyi.amoeba.sdk.bluetooth.ShareWebServer;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.device.ShareRequest;
import com.iqiyi.amoeba.sdk.download.DownloadTaskManager;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.listener.DataRepository;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.PromotionRules;
import com.iqiyi.amoeba.sdk.util.SdkUtils;
import com.iqiyi.octopus.Octopus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppService {
	private static final String TAG = "AMB_SDK_AppService";
	private static final AppService INSTANCE = new AppService();

	/**
	 * Created lazily by startWebServer and reset to null by stopWebServer, so every caller checks
	 * it for null before use.
	 */
	private ShareWebServer webServer = null;
	/**
	 * Set once a start has been attempted, even if that attempt threw; startWebServer also checks
	 * isAlive so that a later call can still retry.
	 */
	private boolean webServerStarted = false;

	/**
	 * Keyed by resourceId. A plain file maps to one task, and a folder maps to one task per leaf
	 * file.
	 */
	private Map<String, List<ResourceDownloadTask>> downloadTasks;

	private DownloadTaskManager resourceManager;

	/**
	 * Live-session state: 0 is idle, 2 is in use, and 1 is the waiting state that checkLiveTimeout
	 * watches.
	 */
	private int liveState;
	/**
	 * Reference time for the 5000 ms live timeout in checkLiveTimeout.
	 */
	private long liveStartTime;

	public static AppService getInstance() {
		return INSTANCE;
	}

	private AppService() {
		downloadTasks = new HashMap<>();
		resourceManager = new DownloadTaskManager();
		liveState = 0;
		liveStartTime = 0;
	}

	public void start() {
		loadOctopus();
		startWebServer();
	}

	public void loadOctopus() {
		try {
			// When the signature check fails, the libraries bundled with the APK are loaded by
			// name. Otherwise the latest files found by ConfigUtil are loaded by absolute path.
			boolean internalLibrary = !ConfigUtil.isAppSignatureValid();
			if (internalLibrary) {
				AlogLogger.debug(TAG, "octopus library internal load");
				// A failure to load c++_shared is only logged here, so the loads after it are
				// still tried.
				try {
					System.loadLibrary("c++_shared");
				}
				catch (java.lang.UnsatisfiedLinkError re) {
					AlogLogger.error(TAG, "octopus library load  c++_shared fail: " + re);
				}
				System.loadLibrary("qtpclient");
				System.loadLibrary("mctocurl");
				System.loadLibrary("octopus");
			}
			else {
				String cxxPath = ConfigUtil.findLatestLibFile("libc++_shared");
				String qtpPath = ConfigUtil.findLatestLibFile("libqtpclient");
				String cURLPath = ConfigUtil.findLatestLibFile("libmctocurl");
				String octopusPath = ConfigUtil.findLatestLibFile("liboctopus");
				// Any one of the four files missing disables the native module for this run, and
				// no library is loaded.
				if (TextUtils.isEmpty(cxxPath) || TextUtils.isEmpty(qtpPath) ||
						TextUtils.isEmpty(cURLPath) || TextUtils.isEmpty(octopusPath)) {
					AlogLogger.error(TAG, "octopus library not download");
					AppConfig.octopusEnabled = false;
					return;
				}
				System.load(cxxPath);
				System.load(qtpPath);
				System.load(cURLPath);
				System.load(octopusPath);
			}
			// octopusEnabled becomes true only after every load and the module start succeed. Any
			// failure before this line leaves it false through the catch blocks.
			Octopus.OctopusDownload_StartModule();
			AppConfig.octopusEnabled = true;
		}
		catch (Exception e) {
			AlogLogger.error(TAG, "octopus library load fail: " + e);
			AppConfig.octopusEnabled = false;
		}
		catch (java.lang.UnsatisfiedLinkError ue) {
			AlogLogger.error(TAG, "octopus library load fail: " + ue);
			AppConfig.octopusEnabled = false;
		}
	}

	public void startWebServer() {
		Context context = AmoebaService.getContext();
		// Without the service context, neither the installer path nor the server can be set up, so
		// nothing is created.
		if (context == null) {
			AlogLogger.info(TAG, "startWebServer: AmoebaService not start");
			return;
		}
		if (webServer == null) {
			// Listens on all interfaces on port 23333 with the filesystem root as its base
			// directory.
			webServer = new ShareWebServer("0.0.0.0",
										   23333,
										   new File("/"),
										   true);
			// The alias serves one APK under a fixed name. While a promotion is active it is the
			// promotion APK; otherwise it is this app's own installed package file.
			String fileName = "WlanPlay.apk";
			String filePath;
			if (PromotionRules.isPromotionActive(context)) {
				filePath = PromotionUtil.getHsApkPath();
			} else {
				filePath = context.getPackageResourcePath();
			}
			webServer.addAliasFile(fileName, filePath);
		}
		if (!webServerStarted || !webServer.isAlive()) {
			try {
				webServer.start();
				AlogLogger.info(TAG, "startWebServer: started");
			}
			catch (IOException e) {
				AlogLogger.info(TAG, "startWebServer: failed!");
				e.printStackTrace();
			}
			webServerStarted = true;
		} else {
			AlogLogger.info(TAG, "startWebServer: already started");
		}
	}

	public void stopWebServer() {
		if (webServer != null) {
			webServer.stop();
			webServer = null;
			webServerStarted = false;
			AlogLogger.info(TAG, "stopWebServer");
		}
	}

	public void setMediaProviderDelayed(final DataRepository repository) {
		// The provider is attached 3000 ms later on the service handler. If the server is null at
		// that moment, the call does nothing.
		AmoebaService.getHandler().postDelayed(() -> setWebServerMediaProvider(repository), 3000);
	}

	private void setWebServerMediaProvider(DataRepository repository) {
		if (webServer != null) {
			webServer.setMediaProvider(repository);
		}
	}

	private void runOnService(Runnable runnable) {
		AmoebaService.postTask(runnable);
	}

	private void runDelayed(Runnable runnable, long delay) {
		AmoebaService.getHandler().postDelayed(runnable, delay);
	}

	public void handleJsonPeerMsg(JsonMessage msg, String remoteClientId, String fromDevice) {
		AlogLogger.info(TAG, "onJsonPeerMsg: " + msg.msg
								   + " from: " +  msg.clientId + " to: " +  msg.to
								   + " bt: " + remoteClientId + " hms: " + fromDevice);

		String message = msg.msg;
		String from = msg.clientId;
		String to = msg.to;

		try {
			JSONObject jsonObject = new JSONObject(message);
			String messageType = jsonObject.getString("type");
			// A missing key makes the JSON getters throw JSONException, and an unknown enum name
			// makes valueOf throw IllegalArgumentException. In either case the rest of the message
			// is dropped by the catches below.
			switch (messageType) {
				case "live":
					// The request is accepted only when idle. Either way the state ends at 2, so a
					// second "live" message received meanwhile is refused.
					WifiDirectManager.getInstance().sendLiveReply(from, false, liveState == 0);
					if (liveState == 0) {
						liveState = 2;
					}
					break;
				case "livereply":
					int result = jsonObject.getInt("result");
					if (result == 1) {
						// A mismatched state is only logged; the accepted reply still moves the
						// session to in-use.
						if (liveState != 1) {
							AlogLogger.info(TAG, "livereply state wrong: " + liveState);
						}
						liveState = 2;
						// The confirming reply is sent 2000 ms later through the service handler.
						runDelayed(() -> connectLive(from), 2000);
					}
					else {
						// Any result other than 1 returns the session to idle and reports the peer
						// as busy.
						liveState = 0;
						WifiDirectManager.getInstance().notifyLiveError(EventListener2.LiveError.LIVE_ERROR_USING);
					}
					break;
				case "file_result":
					String statusString = jsonObject.getString("result");
					String messageResId = jsonObject.getString("resourceId");
					EventListener2.ResourceResult2 resourceResult = EventListener2.ResourceResult2.valueOf(statusString);
					WifiDirectManager.getInstance().onFileFailed(messageResId, resourceResult);
					break;
				case "file_progress":
					messageResId = jsonObject.getString("resourceId");
					long progress = jsonObject.getLong("progress");
					long length = jsonObject.getLong("length");
					WifiDirectManager.getInstance().onFileProgress(messageResId, progress, length, false);
					break;
				case "file_cancel":
					String resIdCancel = jsonObject.getString("resourceId");
					cancelResource(resIdCancel);
					WifiDirectManager.getInstance().onFileFailed(resIdCancel, EventListener2.ResourceResult2.RESOURCE_RESULT_USER_CANCEL);
					break;
				case "list_fail":
					String listId = jsonObject.getString("listId");
					String reason = jsonObject.getString("reason");

					// The pause runs before reason is parsed. An unknown reason therefore still
					// stops the list, but it skips the tracking and the onListFailed report.
					pauseResource(listId);

					EventListener2.ResourceResult2 listFailResult = EventListener2.ResourceResult2.valueOf(reason);
					WifiDirectManager.getInstance().saveTransInfo(TrackingKeys.remote);
					WifiDirectManager.getInstance().onListFailed(listId, listFailResult);
					break;
				case "list":
					handleListMessage(jsonObject, from, to, remoteClientId, fromDevice);
					break;
				case "queryFile":
					WifiDirectManager.getInstance().sendShareList(from, to, remoteClientId, fromDevice, false);
					break;
				case "queryFileByIp":
					WifiDirectManager.getInstance().sendShareList(from, to, remoteClientId, fromDevice, true);
					break;
				case "hmsConnect":
					String connectAction = jsonObject.getString("msg");
					WifiDirectManager.getInstance().onHmsConnectAction(from, to, remoteClientId, fromDevice, connectAction);
					break;
				// Any other type is treated as a single-file message, and the type string becomes
				// the resource type.
				default:
					handleFileMessage(jsonObject, from, to, messageType);
					break;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException ie) {
			ie.printStackTrace();
		}
	}

	private static void connectLive(String from) {
		WifiDirectManager.getInstance().sendLiveReply(from, true, true);
	}

	/**
	 * Builds an incoming ShareRequest from a "list" message. It triggers Wi-Fi Direct discovery
	 * when the sender asks for a connection, then accepts or refuses the whole list based on free
	 * space.
	 */
	private void handleListMessage(JSONObject jsonObject, String from, String to,
								   String remoteClientId, String fromDevice) throws JSONException {
		ShareRequest shareRequest = new ShareRequest();

		shareRequest.sessionId = jsonObject.getString("listId");
		shareRequest.needConnect = jsonObject.getBoolean("needConnect");
		shareRequest.senderName = jsonObject.getString("fromName");
		if (jsonObject.has("message")) {
			shareRequest.chatMessage = jsonObject.getString("message");
		}
		if (jsonObject.has("sp")) {
			shareRequest.supportedProtocols = jsonObject.getInt("sp");
		}

		// connectInfo is required only when needConnect is true; if it is absent, a JSONException
		// aborts the whole list.
		if (shareRequest.needConnect) {
			String connectInfo = jsonObject.getString("connectInfo");
			CommonDevice.ConnectionType methodType = CommonDevice.ConnectionType.WIFI_DIRECT;
			WifiDirectManager.getInstance().onHotspotDiscovered(connectInfo,
								methodType, remoteClientId);
			WifiDirectManager.getInstance().startWifiP2pDiscovery();
		}

		// The promotion fields are copied only when both keys are present.
		if (jsonObject.has("promotion_key") && jsonObject.has("user_key")) {
			shareRequest.ticket = jsonObject.getString("promotion_key");
			shareRequest.requestType = jsonObject.getString("user_key");
		}

		shareRequest.clientId = from;
		shareRequest.mode = to;
		shareRequest.message = WifiDirectManager.getInstance().getSelfDevice().getName();
		shareRequest.transferSource = "app";
		shareRequest.isReceive = true;

		long totalSize = 0;
		JSONArray fileArray = jsonObject.getJSONArray("files");
		for (int i = 0; i < fileArray.length(); ++i) {
			JSONObject fileObject = fileArray.getJSONObject(i);
			ResourceData resourceData = new ResourceData(fileObject);
			resourceData.clientId = from;
			resourceData.bluetoothAddress = remoteClientId;
			shareRequest.resources.add(resourceData);
			// Example: files of 100, 200 and 300 bytes give totalSize 600. With 500 bytes free,
			// the request goes to onFileListFailed and no file is added.
			totalSize += resourceData.length;
		}

		SdkUtils.clearUsedPaths();

		// the whole list is refused when it does not fit into the free storage
		if (totalSize <= Environment.getExternalStorageDirectory().getFreeSpace()) {
			WifiDirectManager.getInstance().addFileList(shareRequest, fromDevice);
		}
		else {
			WifiDirectManager.getInstance().onFileListFailed(shareRequest);
		}
	}

	/**
	 * id is the message's target device. Messages addressed to another device are handed on
	 * without starting a download.
	 */
	private void handleFileMessage(JSONObject jsonObject, String from, String id,
								   String messageType) throws JSONException {
		ResourceData resourceData = new ResourceData(jsonObject);
		resourceData.fromMessage = true;
		resourceData.fromList = false;

		resourceData.clientId = from;
		resourceData.type = messageType;
		if (!id.equals(WifiDirectManager.getInstance().getSelfDevice().getDeviceId())) {
			WifiDirectManager.getInstance().addFileResourceByDevice(resourceData, id);
			return;
		}
		WifiDirectManager.getInstance().addFileResource(resourceData);

		// An unfinished file always gets a ResourceDownloadTask here, whatever the native-module
		// flag is.
		if (resourceData.downloadedBytes != resourceData.length) {
			ResourceDownloadTask task = new ResourceDownloadTask(resourceData);
			task.execute();
			// A single-file entry replaces any earlier entry for the same resourceId.
			downloadTasks.put(resourceData.resourceId, Collections.singletonList(task));
		}
		else {
			// A file that is already complete is only touched and reported at full length, with
			// the completion flag set.
			File resource = new File(resourceData.pathName);
			resource.setLastModified(System.currentTimeMillis());
			WifiDirectManager.getInstance().onFileProgress(resourceData.resourceId,
					resourceData.length, resourceData.length, true);
		}
	}

	public void downloadFileWithError(ResourceData resourceData, int errorCode) {
		// Flags are set with no list id, and the task is started outside any list.
		resourceManager.setFlags(null, errorCode);
		startFileTask(resourceData, null);
	}

	public void startList(ShareRequest request) {
		// Only the first resource's protocol is checked when deciding whether to pass the list's
		// flags to the manager.
		if (AppConfig.octopusEnabled
				|| (request.resources.size() > 0
						&& request.resources.get(0).protocol == MediaItem.Protocol.HMS_NEARBY)) {
			resourceManager.setFlags(request.sessionId, request.supportedProtocols);
		}
		for (ResourceData resourceData : request.resources) {
			startFileTask(resourceData, request.sessionId);
		}
	}

	/**
	 * Routes one resource. Unfinished files go to a ResourceDownloadTask only when the native
	 * module is off and the protocol is not HMS_NEARBY; in every other case they go to the
	 * manager. Folders are walked node by node.
	 */
	private void startFileTask(ResourceData resourceData, String listId) {
		if (resourceData.downloadedBytes != resourceData.length) {
			if (!resourceData.type.equals("folder")) {
				if (!AppConfig.octopusEnabled
						&& resourceData.protocol != MediaItem.Protocol.HMS_NEARBY) {
					ResourceDownloadTask task = new ResourceDownloadTask(resourceData);
					task.setListId(listId);
					task.execute();
					downloadTasks.put(resourceData.resourceId, Collections.singletonList(task));
				}
				else {
					resourceManager.addTask(resourceData, null);
				}
			}
			else {
				startFolder(resourceData.rootNode, listId, resourceData);
			}
		}
		else {
			// Example: an empty folder has length 0 and downloadedBytes 0, so it lands here. Its
			// tree is still walked so that the directories are created, and then it is reported
			// complete.
			if ((resourceData.length == 0) && resourceData.type.equals("folder")) {
				startFolder(resourceData.rootNode, listId, resourceData);
			}
			File resource = new File(resourceData.pathName);
			resource.setLastModified(System.currentTimeMillis());
			WifiDirectManager.getInstance().onFileProgress(resourceData.resourceId,
					resourceData.length, resourceData.length, true);
		}
	}

	/**
	 * Recursively creates each directory node under pathName and starts one download per leaf. A
	 * node that fails the path check is skipped together with its whole subtree.
	 */
	private void startFolder(ResourceData.FileNode fileNode, String listId, ResourceData resourceData) {
		if (!isWithinFolder(resourceData.pathName, fileNode.path)) {
			AlogLogger.error(TAG, "startFolder: invalid relative path " + fileNode.path);
			return;
		}
		if (fileNode.children == null) {
			if (!AppConfig.octopusEnabled
					&& resourceData.protocol != MediaItem.Protocol.HMS_NEARBY) {
				ResourceDownloadTask task = new ResourceDownloadTask(resourceData, fileNode);
				task.setListId(listId);
				task.execute();
				// Folder entries use a mutable ArrayList, so each leaf adds to the same list under
				// the folder's resourceId.
				List<ResourceDownloadTask> taskList = downloadTasks.get(resourceData.resourceId);
				if (taskList == null) {
					taskList = new ArrayList<>();
				}
				taskList.add(task);
				downloadTasks.put(resourceData.resourceId, taskList);
			}
			else {
				resourceManager.addTask(resourceData, fileNode);
			}
		}
		else {
			// An inner node's path is appended directly to the folder's own path, in the same way
			// that isWithinFolder resolves it.
			File folder = new File(resourceData.pathName + fileNode.path);
			folder.mkdirs();
			for (ResourceData.FileNode node: fileNode.children) {
				startFolder(node, listId, resourceData);
			}
		}
	}

	/**
	 * Checks that basePath + relativePath stays inside basePath after canonicalization, which
	 * resolves ".." segments and symbolic links. A null relative path means the folder root
	 * itself.
	 */
	private static boolean isWithinFolder(String basePath, String relativePath) {
		if (relativePath == null) {
			return true;
		}
		try {
			String base = new File(basePath).getCanonicalPath();
			String target = new File(basePath + relativePath).getCanonicalPath();
			// The trailing separator stops a sibling such as "/a/bc" from passing as a child of
			// "/a/b". Example: base "/sdcard/x" with "/../y" resolves to "/sdcard/y" and is
			// rejected.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e) {
			// A path that cannot be canonicalized is treated as outside the folder.
			return false;
		}
	}

	public void cancelResource(String resourceId) {
		// Cancels on both paths: the manager, every task stored under that id, and any server
		// stream open for that id.
		resourceManager.pauseResource(resourceId);
		for (Map.Entry<String, List<ResourceDownloadTask>> entry : downloadTasks.entrySet()) {
			if (entry.getKey().equals(resourceId)) {
				for (ResourceDownloadTask task : entry.getValue()) {
					task.stopByResourceId(resourceId);
				}
			}
		}
		if (webServer != null) {
			webServer.closeStream(resourceId);
		}
	}

	public void pauseResource(String listId) {
		// Stops every stored task whose list id matches, across all resources, and also tells the
		// manager.
		resourceManager.stopByDevice(listId);
		for (Map.Entry<String , List<ResourceDownloadTask>> entry : downloadTasks.entrySet()) {
			for (ResourceDownloadTask task : entry.getValue()) {
				if (listId.equals(task.getListId())) {
					task.stopAndRelease();
				}
			}
		}
	}

	public void resumeResource(String deviceId) {
		// The manager is switched for that device, and every stored task receives stopByClientId
		// with the same id.
		resourceManager.changeBtToWifi(deviceId);
		for (Map.Entry<String , List<ResourceDownloadTask>> entry : downloadTasks.entrySet()) {
			for (ResourceDownloadTask task : entry.getValue()) {
				task.stopByClientId(deviceId);
			}
		}
	}

	public String registerContent(MediaItem mediaItem, boolean uploadService) {
		// Starts the server on demand. It can still be null if the service context is not ready,
		// and null is returned in that case.
		if (webServer == null) {
			startWebServer();
		}
		if (webServer != null) {
			return webServer.registerShare(mediaItem, uploadService);
		}
		else {
			AlogLogger.info(TAG, "registerContent: webserver not started");
		}
		return null;
	}

	public void unregisterContent(String token) {
		if (webServer != null) {
			webServer.unregisterShare(token);
		}
	}

	/**
	 * Returns null when no server exists; otherwise the server opens the stream.
	 */
	public Pair<InputStream, Long> getContent(String address, String file) {
		if (webServer != null) {
			return webServer.openStream(address, file);
		}
		return null;
	}

	public void stopAll() {
		// Stops every stored task and releases the shared Bluetooth client. Entries stay in
		// downloadTasks until removeTask removes them.
		resourceManager.stopByDevice(null);
		for (Map.Entry<String , List<ResourceDownloadTask>> entry : downloadTasks.entrySet()) {
			for (ResourceDownloadTask task : entry.getValue()) {
				task.stopAndRelease();
			}
		}
		ResourceDownloadTask.releaseBluetoothClient();
		liveState = 0;
	}

	/**
	 * The manager is switched for that client, and every stored task is asked to resume with it.
	 */
	public void onNetworkChanged(String remoteClientId) {
		resourceManager.changeBtToWifi(remoteClientId);
		for (Map.Entry<String, List<ResourceDownloadTask>> entry : downloadTasks.entrySet()) {
			for (ResourceDownloadTask task : entry.getValue()) {
				task.resumeDownload(remoteClientId);
			}
		}
	}

	/**
	 * Matches the task by identity. If it is the only task under the id, the whole entry is
	 * removed; this also avoids calling remove on the immutable single-task lists made by
	 * singletonList.
	 */
	public void removeTask(String resourceId, ResourceDownloadTask task) {
		List<ResourceDownloadTask> taskList = downloadTasks.get(resourceId);
		if (taskList != null) {
			for (ResourceDownloadTask dlTask : taskList) {
				if (dlTask == task) {
					if (taskList.size() == 1) {
						downloadTasks.remove(resourceId);
					}
					else {
						taskList.remove(dlTask);
					}
					// Leaving right after the removal keeps the loop from continuing over a list
					// that was just changed.
					break;
				}
			}
		}
	}

	/**
	 * files maps each upload field to its temporary file, and params gives the original name under
	 * the same key. An entry with no name is skipped without a report.
	 */
	public void onHttpUpload(Map<String, String> files, Map<String, List<String>> params) {
		AlogLogger.info(TAG, "http upload receive " + files.size() + " file(s)");
		for (Map.Entry<String, String> fileEntry : files.entrySet()) {
			List<String> nameList = params.get(fileEntry.getKey());
			if (nameList != null && nameList.size() > 0) {
				File sourceFile = new File(fileEntry.getValue());
				// The size is read before the rename, because the temporary path no longer holds
				// the file afterwards.
				long fileSize = sourceFile.length();

				String fileName = nameList.get(0);
				ResourceData resourceData = new ResourceData();
				resourceData.type = FileCategory.getCategoryByExtension(fileName);
				resourceData.displayName = fileName;
				// The destination path is chosen from the category and display name, and its
				// parent directory is created when missing.
				SdkUtils.allocateFilePath(resourceData);

				File resourceFile = new File(resourceData.pathName);
				File dir = new File(resourceFile.getParent());

				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						runOnService(() -> reportMkdirFail(resourceData));
						AlogLogger.info(TAG, "mkdirs fail! ");
						continue;
					}
				}
				// renameTo moves the temporary file and fails if the two paths are on different
				// filesystems. A failure is reported, and no transfer record is saved.
				if (!sourceFile.renameTo(resourceFile)) {
					AlogLogger.error(TAG, "http upload rename fail");
					runOnService(() -> reportRenameFail(resourceData));
				}
				else {
					ShareWebServer.ShareEntry shareEntry = new ShareWebServer.ShareEntry();
					shareEntry.label = resourceData.type;
					shareEntry.name = resourceData.displayName;
					shareEntry.path = resourceData.pathName;
					shareEntry.size = fileSize;

					// The record is saved only after a successful move. The result is posted to
					// the service thread.
					TransferRecordManager.getInstance().saveWebTransfer(shareEntry, true);

					runOnService(() -> reportUploadSuccess(resourceData));
					AlogLogger.info(TAG, "http upload receive " + resourceData.pathName);
				}
			}
		}
	}

	private static void reportMkdirFail(ResourceData resourceData) {
		WifiDirectManager.getInstance().notifyFileResult(resourceData.pathName, resourceData.displayName,
				EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_FILE);
	}

	private static void reportRenameFail(ResourceData resourceData) {
		WifiDirectManager.getInstance().notifyFileResult(resourceData.pathName, resourceData.displayName,
				EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_FILE);
	}

	private static void reportUploadSuccess(ResourceData resourceData) {
		WifiDirectManager.getInstance().notifyFileResult(resourceData.pathName, resourceData.displayName,
				EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS);
	}

	/**
	 * Acts only while waiting (state 1). If more than 5000 ms have passed since liveStartTime, it
	 * returns to idle and reports a timeout.
	 */
	public void checkLiveTimeout() {
		if (liveState == 1) {
			long now = System.currentTimeMillis();
			if (now - liveStartTime > 5000) {
				liveState = 0;
				WifiDirectManager.getInstance().notifyLiveError(EventListener2.LiveError.LIVE_ERROR_TIMEOUT);
			}
		}
	}
}
