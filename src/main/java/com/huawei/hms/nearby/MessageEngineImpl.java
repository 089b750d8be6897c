/*
 * Both constructors reject a null argument and then build the delegate, a MessageApiImpl tied to
 * either an Activity or a plain Context. The get, put, unget and unput methods and the
 * status-callback methods check their arguments with Preconditions before handing off; the
 * single-argument get and put fill in GetOption.DEFAULT and PutOption.DEFAULT. The three engine
 * methods pass their argument on without any check.
 */
package com.huawei.hms.nearby;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.hms.common.internal.Preconditions;
import com.huawei.hms.nearby.message.GetOption;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageEngine;
import com.huawei.hms.nearby.message.MessageEnginePicker;
import com.huawei.hms.nearby.message.MessageHandler;
import com.huawei.hms.nearby.message.MessageOption;
import com.huawei.hms.nearby.message.PutOption;
import com.huawei.hms.nearby.message.StatusCallback;

import java.util.List;

/**
 * Checks arguments and then forwards each call to the MessageApi built by createMessageClient. It
 * adds no state of its own.
 */
public final class MessageEngineImpl extends MessageEngine {
    public MessageApi delegate;

    public MessageEngineImpl(Context context, MessageOption option) {
        Preconditions.checkNotNull(context);
        // Passing an Activity here still reaches the Activity constructor of MessageApiImpl,
        // because createMessageClient checks the runtime type.
        delegate = createMessageClient(context, option);
    }

    public MessageEngineImpl(Activity activity, MessageOption option) {
        Preconditions.checkNotNull(activity);
        delegate = createMessageClient(activity, option);
    }

    /**
     * Creates the instance of MessageApi
     *
     * @param context the current context
     * @param messageOption the message api options
     * @return the MessageApi. null return with illegal param.
     */
    public static MessageApi createMessageClient(Context context, MessageOption messageOption) {
        // Returns null for a null context; both constructors reject null before calling it, so
        // their delegate never comes from this branch.
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return new MessageApiImpl(activity, messageOption);
        }

        return new MessageApiImpl(context, messageOption);
    }

    @Override
    public com.huawei.b.a.g<Void> get(MessageHandler listener) {
        // Goes through the two-argument overload, so the same null checks run on the default
        // option.
        return get(listener, GetOption.DEFAULT);
    }

    @Override
    public com.huawei.b.a.g<Void> get(MessageHandler listener, GetOption option) {
        Preconditions.checkNotNull(listener);
        Preconditions.checkNotNull(option);
        // The option's policy must be set as well; a null policy is rejected here rather than
        // inside the delegate.
        Preconditions.checkNotNull(option.getPolicy());

        return delegate.getMessage(listener, option);
    }

    @Override
    public com.huawei.b.a.g<Void> get(PendingIntent intent) {
        return get(intent, GetOption.DEFAULT);
    }

    @Override
    public com.huawei.b.a.g<Void> get(PendingIntent pendingIntent, GetOption getOption) {

        Preconditions.checkNotNull(pendingIntent);
        Preconditions.checkNotNull(getOption);
        Preconditions.checkNotNull(getOption.getPolicy());

        return delegate.getMessageIntent(pendingIntent, getOption);
    }

    @Override
    public void handleIntent(Intent intent, MessageHandler listener) {
        Preconditions.checkNotNull(intent);
        Preconditions.checkNotNull(listener);
        delegate.handlePendingIntent(intent, listener);
    }

    @Override
    public com.huawei.b.a.g<Void> put(Message message) {
        return put(message, PutOption.DEFAULT);
    }

    @Override
    public com.huawei.b.a.g<Void> put(Message message, PutOption option) {
        Preconditions.checkNotNull(message);
        Preconditions.checkNotNull(option);
        Preconditions.checkNotNull(option.getPolicy());

        return delegate.putMessage(message, option);
    }

    @Override
    public com.huawei.b.a.g<Void> unget(PendingIntent pendingIntent) {
        Preconditions.checkNotNull(pendingIntent);

        return delegate.unregisterIntent(pendingIntent);
    }

    @Override
    public com.huawei.b.a.g<Void> unget(MessageHandler listener) {
        Preconditions.checkNotNull(listener);
        return delegate.unregisterHandler(listener);
    }

    @Override
    public com.huawei.b.a.g<Void> unput(Message message) {
        Preconditions.checkNotNull(message);
        return delegate.unputMessage(message);
    }

    @Override
    public com.huawei.b.a.g<List<MessageEnginePicker>> onListMessageEngine() {
        return delegate.listEngines();
    }

    @Override
    public com.huawei.b.a.g<Void> onTriggerMessageEngine(MessageEnginePicker messageEnginePicker) {
        // A null picker is not rejected here and reaches the delegate as is, as in the list and
        // cancel methods.
        return delegate.triggerEngine(messageEnginePicker);
    }

    @Override
    public com.huawei.b.a.g<Void> onCancelMessageEngine(MessageEnginePicker messageEnginePicker) {
        return delegate.cancelEngine(messageEnginePicker);
    }

    @Override
    public com.huawei.b.a.g<Void> registerStatusCallback(StatusCallback callback) {
        Preconditions.checkNotNull(callback);
        return delegate.registerStatusCallback(callback);
    }

    @Override
    public com.huawei.b.a.g<Void> unregisterStatusCallback(StatusCallback callback) {
        Preconditions.checkNotNull(callback);
        return delegate.unregisterStatusCallback(callback);
    }
}
