/*
 * Implements the Messages API over HuaweiApiClient by adapting each call to a PendingResult. Every
 * method wraps one message-engine operation in a TaskCall lambda and hands it to a new
 * PendingResultImpl. The engine is looked up through Nearby.getMessageEngine with the client's
 * context when the lambda runs, not when the method is called. Handler-based and
 * PendingIntent-based get variants, the GetOption and PutOption overloads, and status-callback
 * registration all follow this shape.
 */
package com.huawei.hms.nearby;

import android.app.PendingIntent;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.nearby.message.GetOption;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageHandler;
import com.huawei.hms.nearby.message.Messages;
import com.huawei.hms.nearby.message.PutOption;
import com.huawei.hms.nearby.message.StatusCallback;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Status;
import com.huawei.tasks.core.TaskSource;

public class MessagesImpl implements Messages {
    /**
     * Holds no state, so one shared object serves every caller.
     */
    public static final MessagesImpl INSTANCE = new MessagesImpl();

    @Override
    public PendingResult<Status> get(HuaweiApiClient client, MessageHandler handler) {
        return new PendingResultImpl<>(() -> {
            // The returned task comes from this fresh TaskSource rather than from the engine call,
            // which has already returned by the time the task is handed back.
            TaskSource taskSource = new TaskSource<>();
            Nearby.getMessageEngine(client.getContext()).get(handler);
            return taskSource.getTask();
        });
    }

    @Override
    public PendingResult<Status> put(HuaweiApiClient client, Message message) {
        return new PendingResultImpl<>(() -> {
            TaskSource taskSource = new TaskSource<>();
            // Same deferral as get: put(message) reaches the engine only when the TaskCall is
            // invoked.
            Nearby.getMessageEngine(client.getContext()).put(message);
            return taskSource.getTask();
        });
    }

    @Override
    public PendingResult<Status> registerStatusCallback(HuaweiApiClient client, StatusCallback callback) {
        return new PendingResultImpl<>(() -> {
            TaskSource taskSource = new TaskSource<>();
            // The callback object is passed through as given; registration happens only when the
            // TaskCall runs.
            Nearby.getMessageEngine(client.getContext()).registerStatusCallback(callback);
            return taskSource.getTask();
        });
    }

    @Override
    public PendingResult<Status> unget(HuaweiApiClient client, MessageHandler handler) {
        return new PendingResultImpl<>(() -> {
            TaskSource taskSource = new TaskSource<>();
            // Takes the same handler object given to get; like the other methods, it runs once per
            // TaskCall invocation.
            Nearby.getMessageEngine(client.getContext()).unget(handler);
            return taskSource.getTask();
        });
    }

    @Override
    public PendingResult<Status> unput(HuaweiApiClient client, Message message) {
        return new PendingResultImpl<>(() -> {
            TaskSource taskSource = new TaskSource<>();
            Nearby.getMessageEngine(client.getContext()).unput(message);
            return taskSource.getTask();
        });
    }

    @Override
    public PendingResult<Status> unregisterStatusCallback(HuaweiApiClient client, StatusCallback callback) {
        return new PendingResultImpl<>(() -> {
            TaskSource taskSource = new TaskSource<>();
            Nearby.getMessageEngine(client.getContext()).unregisterStatusCallback(callback);
            return taskSource.getTask();
        });
    }

    @Override
    public PendingResult<Status> get(HuaweiApiClient client, MessageHandler handler, GetOption option) {
        return new PendingResultImpl<>(() -> {
            TaskSource taskSource = new TaskSource<>();
            // GetOption is passed through unchanged; no defaults are applied at this layer.
            Nearby.getMessageEngine(client.getContext()).get(handler, option);
            return taskSource.getTask();
        });
    }

    @Override
    public PendingResult<Status> put(HuaweiApiClient client, Message message, PutOption option) {
        return new PendingResultImpl<>(() -> {
            TaskSource taskSource = new TaskSource<>();
            // PutOption is forwarded as given alongside the message.
            Nearby.getMessageEngine(client.getContext()).put(message, option);
            return taskSource.getTask();
        });
    }

    @Override
    public PendingResult<Status> unget(HuaweiApiClient client, PendingIntent intent) {
        return new PendingResultImpl<>(() -> {
            TaskSource taskSource = new TaskSource<>();
            Nearby.getMessageEngine(client.getContext()).unget(intent);
            return taskSource.getTask();
        });
    }

    @Override
    public PendingResult<Status> get(HuaweiApiClient client, PendingIntent intent, GetOption option) {
        return new PendingResultImpl<>(() -> {
            TaskSource taskSource = new TaskSource<>();
            // The PendingIntent form of get with an option; the intent and option go to the engine
            // unchanged.
            Nearby.getMessageEngine(client.getContext()).get(intent, option);
            return taskSource.getTask();
        });
    }

    @Override
    public PendingResult<Status> get(HuaweiApiClient client, PendingIntent intent) {
        return new PendingResultImpl<>(() -> {
            TaskSource taskSource = new TaskSource<>();
            Nearby.getMessageEngine(client.getContext()).get(intent);
            return taskSource.getTask();
        });
    }
}
