// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.DiscoveryEngine;
import com.huawei.hms.nearby.discovery.ScanEndpointCallback;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.nearby.transfer.DataCallback;
import com.huawei.hms.nearby.transfer.TransferEngine;
import com.huawei.hms.support.api.client.Status;

/**
 * Entry point of Nearby. The engines run inside the HMS Core app on the phone, which is not
 * installed here: every call fails with the "HMS Core not available" status, as on a phone
 * without HMS Core.
 */
public final class Nearby {
    public static final int STATUS_HMS_NOT_AVAILABLE = 8001;

    private Nearby() {
    }

    private static <T> Task<T> unavailable() {
        return Task.forException(new ApiException(new Status(STATUS_HMS_NOT_AVAILABLE, "HMS Core not available")));
    }

    public static DiscoveryEngine getDiscoveryEngine(Context context) {
        return new DiscoveryEngine() {
            @Override
            public Task<Void> requestConnect(String endpointName, String endpointId, ConnectCallback callback) {
                return unavailable();
            }

            @Override
            public Task<Void> acceptConnect(String endpointId, DataCallback dataCallback) {
                return unavailable();
            }

            @Override
            public Task<Void> rejectConnect(String endpointId) {
                return unavailable();
            }

            @Override
            public Task<Void> startScan(String serviceId, ScanEndpointCallback callback, ScanOption option) {
                return unavailable();
            }

            @Override
            public void stopScan() {
            }

            @Override
            public Task<Void> startBroadcasting(String name, String serviceId, ConnectCallback callback, BroadcastOption option) {
                return unavailable();
            }

            @Override
            public void stopBroadcasting() {
            }

            @Override
            public void disconnect(String endpointId) {
            }

            @Override
            public void disconnectAll() {
            }
        };
    }

    public static TransferEngine getTransferEngine(Context context) {
        return new TransferEngine() {
            @Override
            public Task<Void> sendData(String endpointId, Data data) {
                return unavailable();
            }

            @Override
            public Task<Void> cancelDataTransfer(long dataId) {
                return unavailable();
            }
        };
    }
}
