package com.huawei.hms.nearby.message;

import android.app.PendingIntent;
import android.content.Intent;

import com.huawei.b.a.g;

import java.util.List;

/**
 * Abstract entry point for the message API. put and unput publish, and get and unget subscribe
 * through either a MessageHandler or a PendingIntent. Messages delivered to a PendingIntent are
 * passed to a handler through handleIntent. unput identifies a message by namespace, type and
 * content, the same fields Message.equals compares, so an equal new Message object matches. The
 * engine methods take MessageEnginePicker values, which compare by requestId and both lists in
 * order.
 */
public abstract class MessageEngine {

    /**
     * Unregister instant message pending intent.
     * @param pendingIntent Intent to be removed.
     * @return Unregister operation result.
     */
    public abstract g<Void> unget(PendingIntent pendingIntent);

    /**
     * Unregister a message handler. This handler will no longer receive callbacks when
     * Messages of interest are obtained from nearby devices.
     * @param handler Message handler to be removed.
     * @return Unregister operation result.
     */
    public abstract g<Void> unget(MessageHandler handler);

    /**
     * Uses the given PendingIntent to receive Messages from nearby devices.
     *
     * @param pendingIntent The Intent to receive the messages.
     * @return Message obtainment result.
     */
    public abstract g<Void> get(PendingIntent pendingIntent);

    /**
     * Uses the given PendingIntent to receive Messages from nearby devices,
     * Messages will be filtered according to the given options.
     *
     * @param pendingIntent The Intent to receive the messages.
     * @param getOption     Configure options of received messages.
     * @return Message obtainment result.
     */
    public abstract g<Void> get(PendingIntent pendingIntent, GetOption getOption);

    /**
     * Uses the given callback, to receive Messages from nearby devices.
     *
     * @param handler The callback to receive the messages.
     * @return Message obtainment result.
     */
    public abstract g<Void> get(MessageHandler handler);

    /**
     * Uses the given callback, to receive Messages from nearby devices,
     * Messages will be filtered according to the given filter of Options.
     *
     * @param handler   The callback to receive the messages.
     * @param getOption Configure options of received messages.
     * @return Message completion.
     */
    public abstract g<Void> get(MessageHandler handler, GetOption getOption);

    /**
     * Handle the PendingIntent to dispatch the messages
     *
     * @param intent  Intent.
     * @param handler Handler that receives the dispatched messages.
     */
    public abstract void handleIntent(Intent intent, MessageHandler handler);

    /**
     * Sets the status callback for Message.
     * @param messageStatusCallback Message status callback.
     */
    public abstract g<Void> registerStatusCallback(StatusCallback messageStatusCallback);

    /**
     * Removes the status callback associated with the Message object.
     * @param messageStatusCallback Message status callback.
     */
    public abstract g<Void> unregisterStatusCallback(StatusCallback messageStatusCallback);

    /**
     * Publishes a message to nearby devices.
     *
     * @param message Message object to be published.
     * @return Message published result.
     */
    public abstract g<Void> put(Message message);

    /**
     * Publishes a message to nearby devices, whose publication behavior will follow the policy specified in Option.
     * Publishing behavior can be defined in policy.
     *
     * @param message Message object to be published.
     * @param option  Policy object to publish settings.
     * @return Message published result.
     */
    public abstract g<Void> put(Message message, PutOption option);

    /**
     * Unpublish the message from the namespace to which the message belongs.
     * You can unpublish the obtains as long as the message contains the correct namespace, type and content.
     *
     * @param message Message object to be unpublished.
     * @return Message unpublished result.
     */
    public abstract g<Void> unput(Message message);

    /**
     * Trigger MessageEngine.
     *
     * @param messageEnginePicker Parameters for starting MessageEngine.
     */
    public abstract g<Void> onTriggerMessageEngine(MessageEnginePicker messageEnginePicker);

    /**
     * Cancel MessageEngine.
     *
     * @param messageEnginePicker Parameters for shutting down the MessageEngine.
     */
    public abstract g<Void> onCancelMessageEngine(MessageEnginePicker messageEnginePicker);

    /**
     * List MessageEngine.
     */
    public abstract g<List<MessageEnginePicker>> onListMessageEngine();

}
