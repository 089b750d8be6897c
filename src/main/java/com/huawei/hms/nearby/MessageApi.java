/*
 * Public contract for publishing and subscribing to nearby messages and for starting, listing and
 * cancelling message engines. Every method except handlePendingIntent returns a g value;
 * handlePendingIntent returns nothing and hands a received Intent's contents to the given
 * MessageHandler. Subscription comes in two forms, a MessageHandler or a PendingIntent, each with
 * its own unregister call.
 */
package com.huawei.hms.nearby;

import android.app.PendingIntent;
import android.content.Intent;

import com.huawei.b.a.g;
import com.huawei.hms.nearby.message.GetOption;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageEnginePicker;
import com.huawei.hms.nearby.message.MessageHandler;
import com.huawei.hms.nearby.message.PutOption;
import com.huawei.hms.nearby.message.StatusCallback;

import java.util.List;

public interface MessageApi {
    g<Void> cancelEngine(MessageEnginePicker picker);

    void handlePendingIntent(Intent intent, MessageHandler handler);

    g<List<MessageEnginePicker>> listEngines();

    g<Void> getMessage(MessageHandler handler, GetOption option);

    g<Void> putMessage(Message message, PutOption option);

    g<Void> unputMessage(Message message);

    g<Void> getMessageIntent(PendingIntent intent, GetOption option);

    g<Void> unregisterHandler(MessageHandler handler);

    g<Void> unregisterIntent(PendingIntent intent);

    g<Void> registerStatusCallback(StatusCallback callback);

    g<Void> unregisterStatusCallback(StatusCallback callback);

    g<Void> triggerEngine(MessageEnginePicker picker);
}
