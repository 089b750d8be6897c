/*
 * Tracks nearby peers reported by an HmsNearbyClient and moves each through three states: found
 * (pendingPeers), connecting with at most one queued message (connectingPeers), and connected
 * (connectedPeers). Client callbacks are reposted with AmoebaService.postTask before they touch
 * that state, and discoveries, losses and state changes are forwarded to WifiDirectManager.
 * Incoming JSON "download" requests open local content and send it as an upload tracked in
 * transfers, whose progress is reported by resource id. Incoming streams are read on a lazily
 * started HandlerThread and passed chunk by chunk to the StreamListener set by sendWithListener.
 * init must run before any send or connect, since those use nearbyClient.
 */
package com.iqiyi.amoeba.sdk.connect;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.bluetooth2.HmsNearbyClient;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.message.FileListMessage;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.service2.AppService;
import com.iqiyi.amoeba.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HmsNearbyManager {
    private static volatile HmsNearbyManager instance;
    private static String TAG = "HmsNearbyManager";

    /**
     * A peer is here once found and while it is neither connecting nor connected. Connecting
     * removes it, and disconnecting puts it back.
     */
    private Set<String> pendingPeers = new HashSet<>();
    /**
     * The value is the one message to send when the connection comes up, or null when none is
     * queued; a later sendTo replaces it.
     */
    private Map<String, PeerMessage> connectingPeers = new HashMap<>();
    private Set<String> connectedPeers = new HashSet<>();
    /**
     * Maps the id carried in the advertised info string to the client's peer handle; registerPeer
     * fills it.
     */
    private Map<String, String> idToPeer = new HashMap<>();
    private Map<String, String> peerToId = new HashMap<>();
    private HmsNearbyClient nearbyClient;
    private String localName;

    /**
     * Outgoing streams keyed by the id sendStream returned; an entry leaves when its final byte is
     * reported or on stopUpload.
     */
    private Map<Long, PendingTransfer> transfers = new HashMap<>();
    private long lastProgressTime = 0;

    /**
     * streaming and listener are read by the worker thread in readStream and written from other
     * threads, hence volatile.
     */
    private volatile boolean streaming;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private volatile StreamListener listener;
    private InputStream inputStream;

    private HmsNearbyManager() {
    }

    public static HmsNearbyManager getInstance() {
        if (instance == null) {
            synchronized (BluetoothController.class) {
                if (instance == null) {
                    instance = new HmsNearbyManager();
                }
            }
        }
        return instance;
    }

    /**
     * Registers this manager with the client for callbacks, then keeps the client and the name
     * passed to every connect call.
     */
    public void init(HmsNearbyClient nearbyClient, String localName) {
        nearbyClient.init(this);
        this.localName = localName;
        this.nearbyClient = nearbyClient;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    /**
     * Returns false when the id was never registered; otherwise it returns sendTo's result.
     */
    public boolean sendById(PeerMessage message, String id) {
        String peer = idToPeer.get(id);
        if (peer != null) {
            return sendTo(message, peer);
        } else {
            return false;
        }
    }

    /**
     * Chooses by state. A connected peer gets the message at once, and a connecting peer gets it
     * queued in place of any earlier one. A found peer starts a connect with the message queued,
     * and an unknown peer returns false. True means sent or queued, not delivered.
     */
    public boolean sendTo(PeerMessage message, String peer) {
        if (connectedPeers.contains(peer)) {
            nearbyClient.sendMessage(message, peer);
        } else if (connectingPeers.containsKey(peer)) {
            connectingPeers.put(peer, message);
        } else if (pendingPeers.contains(peer)) {
            nearbyClient.connect(peer, localName, null);
            connectingPeers.put(peer, message);
        } else {
            AlogLogger.debug(TAG, "no way to send message");
            return false;
        }
        return true;
    }

    /**
     * After cancelling and clearing, later progress callbacks for these ids find no entry and are
     * dropped.
     */
    public void stopUpload() {
        AlogLogger.debug(TAG, "stop upload");
        for (Long id: transfers.keySet()) {
            nearbyClient.cancelStream(id);
        }
        transfers.clear();
    }

    // device list status-related
    public boolean isConnected(String peer) {
        // Takes an advertised id, not a peer handle, and translates it through idToPeer first.
        String token = idToPeer.get(peer);
        if (token != null) {
            return connectedPeers.contains(token);
        } else {
            return false;
        }
    }

    /**
     * Ignores unknown ids and peers already connecting; the null value marks a connect with no
     * queued message.
     */
    public void requestConnect(String id) {
        String peer = idToPeer.get(id);
        if (peer != null && !connectingPeers.containsKey(peer)) {
            pendingPeers.remove(peer);
            connectingPeers.put(peer, null);
            nearbyClient.connect(peer, localName, null);
        }
    }
    /**
     * Unlike requestConnect, takes a peer handle and connects even when a connect is already in
     * progress, replacing any queued message with null.
     */
    public void connectTo(String target, StatusListener statusListener) {
        pendingPeers.remove(target);
        connectingPeers.put(target, null);
        nearbyClient.connect(target, localName, statusListener);
    }

    /**
     * A peer that was connecting or connected goes back to pendingPeers, so a later sendTo can
     * reconnect it; an unknown peer is not added.
     */
    public void disconnect(String target) {
        if (connectedPeers.contains(target) || connectingPeers.containsKey(target)) {
            pendingPeers.add(target);
        }
        connectingPeers.remove(target);
        connectedPeers.remove(target);
        nearbyClient.disconnect(target);
    }

    // download big file out
    public void sendWithListener(PeerMessage message, String id, StreamListener listener) {
        // Sends the download request and sets the listener that readStream needs. The listener is
        // set even when the id is unknown and stays until clearListener or readStream clears it.
        String peer = idToPeer.get(id);
        if (peer != null) {
            AlogLogger.debug(TAG, "send to: " + peer);
            nearbyClient.sendMessage(message, peer);
        } else {
            AlogLogger.debug(TAG, "not found: " + id);
        }
        this.listener = listener;
    }

    /**
     * Either change makes readStream's loop stop after the read in progress, and the stream is
     * then closed as cancelled.
     */
    public void clearListener() {
        this.listener = null;
        streaming = false;
    }

    // manager callbacks
    public void onPeerFound(String peer, String info) {
        // Handled later on AmoebaService's task queue, like the other client callbacks.
        AmoebaService.postTask(() -> registerPeer(info, peer));
    }

    private void registerPeer(String info, String peer) {
        // info is split on '+' into id, name and avatar char, then an optional group id and
        // channel. For example, "a1+Tom+x" gives three fields, so group and channel are passed as
        // null. Fewer than three fields are ignored.
        String[] arr = info.split("\\+");
        if (arr.length >= 3) {
            String id = arr[0];
            String name = arr[1];
            int avatar = SdkUtils.avatarCharToId(arr[2]);
            // A re-advertised peer that is connecting or connected keeps its state; only otherwise
            // is it marked found.
            if (!connectingPeers.containsKey(peer) && !connectedPeers.contains(peer)) {
                pendingPeers.add(peer);
            }
            idToPeer.put(id, peer);
            peerToId.put(peer, id);
            if (arr.length >= 5) {
                String groupId = arr[3];
                String channel = arr[4];
                WifiDirectManager.getInstance().onHmsDeviceFound(peer, id, name, avatar, groupId, channel);
            } else {
                WifiDirectManager.getInstance().onHmsDeviceFound(peer, id, name, avatar, null, null);
            }
        }
    }

    public void onPeerLost(String peer) {
        AmoebaService.postTask(() -> removePeer(peer));
    }

    /**
     * Only the found state is dropped; connecting or connected entries and both id maps stay.
     */
    private void removePeer(String peer) {
        if (pendingPeers.contains(peer)) {
            pendingPeers.remove(peer);
        }
        WifiDirectManager.getInstance().onHmsDeviceLost(peer);
    }

    public void onConnectionStateChanged(String peer, CommonDevice.DeviceState state) {
        AmoebaService.postTask(() -> handleConnectionStateChanged(state, peer));
    }

    private void handleConnectionStateChanged(CommonDevice.DeviceState state, String peer) {
        if (state == CommonDevice.DeviceState.CONNECTED) {
            AlogLogger.debug(TAG, "hms " + peer + " connected");
            // A message queued by sendTo goes out first, then the peer moves to connected.
            if (connectingPeers.containsKey(peer)) {
                PeerMessage pending = connectingPeers.get(peer);
                if (pending != null) {
                    nearbyClient.sendMessage(pending, peer);
                }
            }
            pendingPeers.remove(peer);
            connectingPeers.remove(peer);
            connectedPeers.add(peer);
        } else if (state == CommonDevice.DeviceState.DISCONNECTED || state == CommonDevice.DeviceState.AVAILABLE) {
            AlogLogger.debug(TAG, "hms " + peer + " disconnected");
            if (connectingPeers.containsKey(peer) || connectedPeers.contains(peer)) {
                pendingPeers.add(peer);
            }
            connectingPeers.remove(peer);
            connectedPeers.remove(peer);
        }
        // Every state, including ones not handled above, reaches WifiDirectManager.
        WifiDirectManager.getInstance().onConnectionStateChanged(peer, state);
    }

    public void onPayload(String peer, byte[] data) {
        AmoebaService.postTask(() -> handlePayload(data,  peer));
    }

    private void handlePayload(byte[] data, String peer) {
        // The data is parsed first to read type, then parsed again as the matching message class.
        PeerMessage message = new PeerMessage(data);
        // Type 8 carries JSON; a download request means the other side wants content from here, so
        // an upload starts.
        if (message.type == 8) {
            JsonMessage jsonMessage = new JsonMessage(data);
            try {
                JSONObject jsonObject = new JSONObject(jsonMessage.msg);
                if (jsonObject.has("type") && jsonObject.getString("type").equals("download")) {
                    // we need to send
                    startSendingStream(peer, jsonObject);
                } else {
                    AppService.getInstance().handleJsonPeerMsg(jsonMessage, "", peer);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.type == 7) {
            // Type 7 carries a file list, forwarded as a share broadcast.
            FileListMessage fileListMessage = new FileListMessage(data);
            WifiDirectManager.getInstance().onShareBroadcast(fileListMessage);
        } else {
            AlogLogger.error(TAG, "unrecogize type: " + message.type + " from: " + peer);
        }
    }

    public void onStreamReceived(String peer, InputStream stream) {
        AlogLogger.debug(TAG, "download: got stream");
        // One worker thread starts on first use and is reused for later streams; streaming is set
        // before posting so the read loop runs.
        if (workerThread == null) {
            workerThread = new HandlerThread("HmsTransfer");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        streaming = true;
        inputStream = stream;
        workerHandler.post(() -> readStream(stream));
    }

    private void readStream(InputStream inputStream) {
        AlogLogger.debug(TAG, "download: start read");
        boolean success = false;
        // The 128 KiB buffer is reused for every read, so onChunk must consume or copy the bytes
        // before it returns.
        byte[] temp = new byte[128 * 1024];
        try {
            // The loop ends at end of stream, or when clearListener makes streaming false or the
            // listener null.
            while (streaming && listener != null) {
                int count = inputStream.read(temp);
                if (count == -1) {
                    AlogLogger.debug(TAG, "download: done");
                    success = true;
                    break;
                } else {
                    // The listener is read once into a local, so a concurrent clearListener cannot
                    // null it between the check and the call.
                    StreamListener current = listener;
                    if (current != null) {
                        current.onChunk(temp, count);
                    }
                }
            }
            if (!success) {
                AlogLogger.debug(TAG, "download: cancelled");
                // the stream is only closed here when reading was cancelled
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            StreamListener current = listener;
            if (current != null) {
                current.onError();
            }
        }
        // State is cleared on every exit path, and the listener captured first still gets
        // onComplete after success.
        StreamListener listener = this.listener;
        streaming = false;
        this.inputStream = null;
        this.listener = null;
        if (success) {
            AlogLogger.debug(TAG, "download: complete");
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    public void onTransferProgress(long id, long count) {
        AmoebaService.postTask(() -> reportProgress(id, count));
    }

    private void reportProgress(long id, long count) {
        PendingTransfer transfer = transfers.get(id);
        if (transfer != null) {
            long t = System.currentTimeMillis();
            // Reports are limited to one per 500 ms across transfers. A count equal to streamSize
            // is always reported and drops the transfer.
            if (count == transfer.streamSize || t - lastProgressTime > 500) {
                boolean complete = false;
                if (count == transfer.streamSize) {
                    transfers.remove(id);
                    complete = true;
                }

                final long fCount = count;
                final boolean fComplete = complete;
                // The final report passes 0 and earlier ones pass 1, so progress stays one byte
                // short until the end. With nextOffset 1000 and streamSize 500, count 499 reports
                // 1498 and count 500 reports 1500.
                AmoebaService.postTask(() -> notifyTransferProgress(transfer, fCount, fComplete?0:1));
                lastProgressTime = t;
            }
        }
    }

    private static void notifyTransferProgress(PendingTransfer transfer, long count, int complete) {
        WifiDirectManager.getInstance().onFileProgress(transfer.resourceId, transfer.nextOffset + count - complete, transfer.totalSize, false);
    }

    public void cancelTransfer(long id) {
        AmoebaService.postTask(() -> abortTransfer(id));
    }

    /**
     * An upload id reports a network failure and cancels by the requester's token. Otherwise, if a
     * download is being read, its input stream is closed.
     */
    private void abortTransfer(long id) {
        PendingTransfer transfer = transfers.get(id);
        if (transfer != null) {
            WifiDirectManager.getInstance().onFileFailed(transfer.resourceId, EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK);
            WifiDirectManager.getInstance().cancelDownloadFile(transfer.peerId, EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK, false);
        } else if (streaming) {
            if (inputStream != null) {
                AlogLogger.debug(TAG, "download: close stream");
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * nextOffset is where this stream's bytes start within the whole transfer; streamSize is the
     * bytes this stream sends, matched against count to detect completion.
     */
    private class PendingTransfer {
        String resourceId;
        String peerId;
        long nextOffset;
        long totalSize;
        long streamSize;
    }

    /**
     * Reads id (the content token), resourceId, clientid and start; path and otherFile are
     * optional.
     */
    private void startSendingStream(String peer, JSONObject msg) {
        AlogLogger.debug(TAG, "begin send stream");
        try {
            String token = msg.getString("id");
            String resourceId = msg.getString("resourceId");
            String mainPeer = msg.getString("clientid");
            long offset = msg.getLong("start");
            if (msg.has("nearbyshare")) {
                boolean isCategoryBased = msg.getBoolean("nearbyshare");
            }

            String category = null;
            if (msg.has("path")) {
                category = msg.getString("path");
            }
            long otherFileOffset = 0;
            if (msg.has("otherFile")) {
                otherFileOffset = msg.getLong("otherFile");
            }

            // With a null result from AppService, nothing is sent and no transfer is recorded.
            Pair<InputStream, Long> info = AppService.getInstance().getContent(token, category);
            if (info == null) {
                AlogLogger.error(TAG, "cannot get stream");
                return;
            }


            AlogLogger.debug(TAG, "send stream start: " + offset);
            long id = 0;
            try {
                // The stream is advanced to the requested start. If sendStream throws or returns
                // 0, the finally closes it; otherwise it stays open for the client.
                info.first.skip(offset);
                id = nearbyClient.sendStream(peer, info.first);
            } finally {
                if (id == 0) {
                    info.first.close();
                }
            }
            if (id != 0) {
                PendingTransfer pendingTransfer = new PendingTransfer();
                pendingTransfer.resourceId = resourceId;
                pendingTransfer.peerId = token;
                // For example, a total of 10000 with start 4000 and otherFile 0 gives streamSize
                // 6000, nextOffset 4000 and a first report of 4000 of 10000.
                pendingTransfer.nextOffset = offset + otherFileOffset;
                pendingTransfer.totalSize = info.second;
                pendingTransfer.streamSize = info.second - offset;
                transfers.put(id, pendingTransfer);

                WifiDirectManager.getInstance().onFileProgress(resourceId, offset + otherFileOffset, info.second, false);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks run on the HmsTransfer worker thread. onComplete follows end of stream and onError
     * follows a read failure; a cancelled read gets neither.
     */
    public interface StreamListener {
        void onChunk(byte[] data, int size);
        void onError();
        void onComplete();
    }
}
