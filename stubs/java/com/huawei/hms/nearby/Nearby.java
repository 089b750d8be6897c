// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hms.nearby.discovery.DiscoveryEngine;
import com.huawei.hms.nearby.transfer.TransferEngine;

/**
 * Entry point of Nearby: hands out the SDK's engines, which forward to HMS Core's Nearby service.
 */
public final class Nearby {
    private Nearby() {
    }

    public static DiscoveryEngine getDiscoveryEngine(Context context) {
        return new DiscoveryEngineImpl(context);
    }

    public static TransferEngine getTransferEngine(Context context) {
        return new TransferEngineImpl(context);
    }
}
