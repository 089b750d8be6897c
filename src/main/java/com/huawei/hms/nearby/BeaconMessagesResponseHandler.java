/*
 * Reports beacon sightings to a MessageHandler in two forms. handleBeaconResponse walks a list of
 * cloud beacon entries: found and new ones are kept in beaconList and passed to onFound, and a
 * lost entry is matched by attachment id against beaconList, removed and passed to onLost.
 * handleEddystone and handleIbeacon turn a single raw beacon id into a message of a fixed type and
 * report found, lost, distance and signal changes without keeping any state. Distance and signal
 * callbacks are built from the response's rssi and tx power.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.nearby.discovery.internal.BleSignalImpl;
import com.huawei.hms.nearby.discovery.internal.DistanceImpl;
import com.huawei.hms.nearby.message.CloudBeaconMsgResponseInfo;
import com.huawei.hms.nearby.message.GetMessageResponse;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * handle cloud beacon message, and call the listener...
 */
public class BeaconMessagesResponseHandler {

    private static final String TAG = "BeaconMessagesResponseHandler";

    // store the existing beacon message list
    public List<CloudBeaconMsgResponseInfo> beaconList;

    /**
     * May be null; each handle method then returns without reporting anything.
     */
    public MessageHandler handler;

    public BeaconMessagesResponseHandler(MessageHandler handler) {
        this.handler = handler;
        this.beaconList = new ArrayList<>();
    }

    public synchronized void handleEddystone(GetMessageResponse cloudMessageResponse) {
        handleRawBeacon(cloudMessageResponse, 5);
    }

    public synchronized void handleIbeacon(GetMessageResponse cloudMessageResponse) {
        handleRawBeacon(cloudMessageResponse, 4);
    }

    /**
     * Distance comes from NearbyUtils.calculateDistance, 10 raised to (power - rssi) / 25 and
     * rounded to two places; for rssi -70 and power -45 that is 10^1 = 10.0. The level from
     * getFixedValue is always 1.
     */
    public final void notifyDistanceChanged(Message message, int rssi, int power) {
        double distance = NearbyUtils.calculateDistance(rssi, power);
        int distanceLevel = NearbyUtils.getFixedValue(rssi, power);
        DistanceImpl distanceObj = new DistanceImpl(distanceLevel, distance);
        this.handler.onDistanceChanged(message, distanceObj);
    }

    public final void notifySignalChanged(Message message, int rssi, int power) {
        BleSignalImpl signal = new BleSignalImpl(rssi, power);
        this.handler.onBleSignalChanged(message, signal);
    }

    /**
     * report the beacon message to app, when found/lost
     *
     * @param cloudMessageResponse response
     */
    public synchronized void handleBeaconResponse(GetMessageResponse cloudMessageResponse) {
        // Returns early on a missing handler, response or beacon list; an empty list is logged and
        // ignored as well.
        if (this.handler == null || cloudMessageResponse == null || cloudMessageResponse.getBeaconMessages() == null) {
            NearbyLog.debug(TAG, "beacon message list null");

            return;
        }

        List<CloudBeaconMsgResponseInfo> cloudBeaconMsgInfoList = cloudMessageResponse.getBeaconMessages();
        if (cloudBeaconMsgInfoList.isEmpty()) {
            NearbyLog.debug(TAG, "beacon message list empty");

            return;
        }

        Iterator<CloudBeaconMsgResponseInfo> it = cloudBeaconMsgInfoList.iterator();

        while (it.hasNext()) {
            CloudBeaconMsgResponseInfo cloudBeaconMsgInfo = it.next();
            // Entries without an attachment id are skipped here, which is why everything stored in
            // beaconList has a non-null id for removeLostBeacon to compare.
            if (cloudBeaconMsgInfo == null || cloudBeaconMsgInfo.getAttachmentId() == null) {
                NearbyLog.debug(TAG, "beacon message info invalid");

                continue;
            }

            if (cloudBeaconMsgInfo.isFound()) {
                if (cloudBeaconMsgInfo.getValue() == null) {
                    NearbyLog.debug(TAG, "beacon message value null");

                    continue;
                }

                // The value is Base64 text; stringToBytes decodes it and yields an empty array for
                // empty text or a decode failure.
                byte[] content = NearbyUtils.stringToBytes(cloudBeaconMsgInfo.getValue());
                Message message = new Message(content, cloudBeaconMsgInfo.getType(),
                    cloudBeaconMsgInfo.getNamespace());

                // Only new entries are stored and reported found; a repeat sighting still triggers
                // the distance and signal callbacks below.
                if (cloudBeaconMsgInfo.isNew()) {
                    beaconList.add(cloudBeaconMsgInfo);
                    this.handler.onFound(message);
                }

                if (cloudBeaconMsgInfo.isDistanceChanged()) {
                    notifyDistanceChanged(message, cloudMessageResponse.getRssi(), cloudMessageResponse.getTxPower());
                }

                if (cloudBeaconMsgInfo.isSignalChanged()) {
                    notifySignalChanged(message, cloudMessageResponse.getRssi(), cloudMessageResponse.getTxPower());
                }
            } else {
                // call the listener
                removeLostBeacon(cloudBeaconMsgInfo.getAttachmentId());
            }
        }
    }

    /**
     * Removes the first stored entry with this attachment id and reports it lost; an id that was
     * never stored is ignored. The break right after list.remove ends the loop, so the iterator is
     * never advanced over the modified list.
     */
    public final synchronized void removeLostBeacon(String attachmentId) {
        if (attachmentId == null || beaconList.isEmpty()) {
            NearbyLog.debug(TAG, "sdk beacon message list null");

            return;
        }

        Iterator<CloudBeaconMsgResponseInfo> it = this.beaconList.iterator();

        while (it.hasNext()) {
            CloudBeaconMsgResponseInfo cloudBeaconMsgResponseInfo = it.next();

            if (cloudBeaconMsgResponseInfo.getAttachmentId().equals(attachmentId)) {
                byte[] content = NearbyUtils.stringToBytes(cloudBeaconMsgResponseInfo.getValue());
                Message message = new Message(content, cloudBeaconMsgResponseInfo.getType(),
                    cloudBeaconMsgResponseInfo.getNamespace());
                this.beaconList.remove(cloudBeaconMsgResponseInfo);

                // report as api need
                this.handler.onLost(message);

                break;
            }
        }
    }

    /**
     * Raw beacons are not stored: a found response with isNew set fires onFound and a lost
     * response fires onLost, and the message content is the response id decoded from hex, two
     * characters per byte.
     */
    public final void handleRawBeacon(GetMessageResponse cloudBeaconMsgResponse, int frameType) {
        if (this.handler == null || cloudBeaconMsgResponse == null || cloudBeaconMsgResponse.getId() == null) {
            return;
        }

        String type;
        // 5 gives the Eddystone UID type; 4 or any other value gives the iBeacon type.
        if (frameType == 5) {
            type = "_eddystone_uid";
        } else {
            type = "_ibeacon_id";
        }

        String scanResult = cloudBeaconMsgResponse.getId();
        byte[] content = HexUtils.fromHexString(scanResult);
            Message message = new Message(content, type);

        NearbyLog.debug(TAG, "try to onFound raw beacon:" + scanResult + " -->>isFound:" +
            cloudBeaconMsgResponse.isFound() + " -->>type:" + type);

        if (cloudBeaconMsgResponse.isFound()) {
            if (cloudBeaconMsgResponse.isNew()) {
                this.handler.onFound(message);
            }

            if (cloudBeaconMsgResponse.isDistanceChanged()) {
                // call the listener
                notifyDistanceChanged(message, cloudBeaconMsgResponse.getRssi(), cloudBeaconMsgResponse.getTxPower());
            }

            if (cloudBeaconMsgResponse.isSignalChanged()) {
                notifySignalChanged(message, cloudBeaconMsgResponse.getRssi(), cloudBeaconMsgResponse.getTxPower());
            }
        } else {
            this.handler.onLost(message);
        }
    }
}
