/*
 * Gives the HMS client framework a factory that builds a NearbyClient from a context, client
 * settings and the connection callbacks; NearbyInstallClient passes it to its HuaweiApi
 * superclass.
 */
package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hms.common.internal.AbstractClientBuilder;
import com.huawei.hms.common.internal.BaseHmsClient;
import com.huawei.hms.common.internal.ClientSettings;

/**
 * Builder for {@link NearbyClient}
 */
public class NearbyClientBuilder extends AbstractClientBuilder<NearbyClient, Object> {

    @Override
    public NearbyClient buildClient(Context context, ClientSettings clientSettings,
        BaseHmsClient.OnConnectionFailedListener connectionFailedListener,
        BaseHmsClient.ConnectionCallbacks connectionCallbacks) {
        return new NearbyClient(context, clientSettings, connectionFailedListener, connectionCallbacks);
    }
}
