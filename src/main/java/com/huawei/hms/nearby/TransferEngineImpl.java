/*
 * Sends data and cancels transfers through the remote engine, running each call inside
 * NearbyTasks.checkAndRun with mode 0 and turning a nonzero status into an ApiException. Before
 * sending, validateData enforces a size limit on type 2 data and a permission check on type 1
 * data. A single-endpoint send fails on any nonzero code, while a multi-endpoint send tries each
 * endpoint separately and fails only if none succeeded. Each successful send is also cached in a
 * NearbyServiceProxy's inner engine.
 */
package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.nearby.transfer.TransferEngine;
import com.huawei.hms.support.api.client.Status;

import java.util.Arrays;
import java.util.List;

public class TransferEngineImpl extends TransferEngine {

    public INearbyEngineService engine;

    public Context context;

    public TransferEngineImpl(Context context) {
        engine = NearbyServiceConnector.getInstance(context).getProxy();
        this.context = context;
    }

    @Override
    public Task<Void> cancelDataTransfer(final long l) {
        NearbyLog.debug("TransferEngineImpl", "call cancelDataTransfer");
        return NearbyTasks.checkAndRun(context, 0,
            () -> {
                // The transfer id goes to queryStatus; zero completes the task and any other code
                // fails it.
                int statusCode = engine.queryStatus(l);
                if (statusCode != 0) {
                    throw new ApiException(
                        new Status(statusCode, StatusCode.getStatusCode(statusCode)));
                }
                return null;
            });
    }

    @Override
    public Task<Void> sendData(final String endpointId, final Data data) {
        Preconditions2.checkNotNull(endpointId);
        Preconditions2.checkNotNull(data);
        NearbyLog.debug("TransferEngineImpl", "call sendData to endpoint");
        return NearbyTasks.checkAndRun(context, 0,
            () -> {
                // Validation runs inside the task lambda, not when sendData is called.
                validateData(data);
                int statusCode = engine
                    .sendData2(Arrays.asList(new String[] {endpointId}), data);
                if (statusCode != 0) {
                    throw new ApiException(
                        new Status(statusCode, StatusCode.getStatusCode(statusCode)));
                }
                if (engine instanceof NearbyServiceProxy) {
                    ((NearbyServiceProxy) engine).getEngine().cacheData(endpointId, data);
                }
                return null;
            });
    }

    /**
     * Checks only types 2 and 1; data of any other type passes unchecked.
     */
    public final void validateData(Data data) throws ApiException {
        if (data.getType() == 2) {
            // Type 2 is measured through asBytes; a payload one byte over MAX_SIZE_DATA throws
            // IllegalArgumentException.
            if (data.asBytes().length > TransferEngine.MAX_SIZE_DATA) {
                throw new IllegalArgumentException(
                    "Data cannot be longer than " + TransferEngine.MAX_SIZE_DATA + " bytes");
            }
        }
        if (data.getType() == 1) {
            // Type 1 needs a zero result from the permission check with argument 2; any other
            // value becomes an ApiException with that code.
            int statusCode = PermissionCheck.checkPermissions(context, 2);
            if (statusCode != 0) {
                throw new ApiException(
                    new Status(statusCode, StatusCode.getStatusCode(statusCode)));
            }
        }
    }

    @Override
    public Task<Void> sendData(final List<String> list, final Data data) {
        Preconditions2.checkNotNull(list);
        Preconditions2.checkNotNull(data);
        NearbyLog.debug("TransferEngineImpl", "call sendData to endpoints");
        return NearbyTasks.checkAndRun(context, 0,
            () -> {
                validateData(data);
                // Starts at -1, so an empty list sends nothing and fails with -1.
                int statusCode = -1;
                boolean isSent = false;
                // Each endpoint is sent on its own. For example, codes 5, 0 and 7 for three
                // endpoints succeed overall, while codes 5 and 7 fail with 7, the last code seen.
                for (String endpoint : list) {
                    statusCode = engine
                        .sendData2(Arrays.asList(new String[] {endpoint}), data);
                    if (statusCode == 0) {
                        // Only endpoints that returned zero are cached with the proxy's inner
                        // engine.
                        if (engine instanceof NearbyServiceProxy) {
                            ((NearbyServiceProxy) engine).getEngine().cacheData(endpoint, data);
                        }
                        isSent = true;
                    }
                }
                if (!isSent) {
                    throw new ApiException(
                        new Status(statusCode, StatusCode.getStatusCode(statusCode)));
                }
                return null;
            });
    }
}
