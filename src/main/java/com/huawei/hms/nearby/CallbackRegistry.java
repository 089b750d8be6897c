/*
 * Keeps process-wide registries that tie message-side callbacks to their owners. Messages map to
 * IntRange values, message handlers and pending intents map to holders compared against session
 * ids, session ids map to BeaconMessagesResponseHandler objects, and MessageEnginePicker objects
 * map to PendingTask results. One lazily built instance is shared through getInstance. Each map is
 * a ConcurrentHashMap, and compound check-then-act steps also lock on that map, so a containsKey
 * test and the following put cannot interleave with another locked writer. Pending-intent
 * registrations are capped at five.
 */
package com.huawei.hms.nearby;

import android.app.PendingIntent;
import android.text.TextUtils;

import com.huawei.hms.nearby.message.BaseSessionRequest;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageEnginePicker;
import com.huawei.hms.nearby.message.MessageHandler;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class CallbackRegistry {
    /**
     * Volatile so a thread that skips the lock in getInstance sees a fully constructed registry.
     */
    public static volatile CallbackRegistry instance;
    public final Map<Message, IntRange> messageListeners = new ConcurrentHashMap<>();
    public final Map<MessageHandlerHolder, StringHolder> handlerCallbacks = new ConcurrentHashMap<>();
    public final Map<PendingIntent, NameHolder> intentCallbacks = new ConcurrentHashMap<>();
    public final Map<String, BeaconMessagesResponseHandler> sessions = new ConcurrentHashMap<>();
    public final Map<MessageEnginePicker, PendingTask> pickerCallbacks = new ConcurrentHashMap<>();

    /**
     * Double-checked locking: the outer null test avoids the lock after first creation, and the
     * inner test stops two threads that both saw null from each building an instance.
     */
    public static CallbackRegistry getInstance() {
        if (instance == null) {
            synchronized (CallbackRegistry.class) {
                if (instance == null) {
                    instance = new CallbackRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps only the first IntRange for a message and returns false for later ones, leaving the
     * earlier value in place; a null message or waitTime makes ConcurrentHashMap throw
     * NullPointerException.
     */
    public boolean addMessageListener(Message message, IntRange waitTime) {
        synchronized (messageListeners) {
            if (messageListeners.containsKey(message)) {
                return false;
            } else {
                messageListeners.put(message, waitTime);
                return true;
            }
        }
    }

    public void removeMessageListener(Message message) {
        synchronized (messageListeners) {
            messageListeners.remove(message);
        }
    }

    public void clearMessageListeners() {
        synchronized (messageListeners) {
            messageListeners.clear();
        }
    }

    public IntRange getMessageListener(Message message) {
        return messageListeners.get(message);
    }

    /**
     * The handler is wrapped in a fresh MessageHandlerHolder, so the duplicate test depends on
     * that holder's equals and hashCode.
     */
    public boolean addHandlerCallback(MessageHandler handler, StringHolder sessionId) {
        MessageHandlerHolder handlerHolder = new MessageHandlerHolder(handler);
        synchronized (handlerCallbacks) {
            if (handlerCallbacks.containsKey(handlerHolder)) {
                return false;
            } else {
                handlerCallbacks.put(handlerHolder, sessionId);
                return true;
            }
        }
    }

    /**
     * Removes every entry whose value matches the request's session id, not just the first;
     * TextUtils.equals treats two nulls as equal, and ConcurrentHashMap iterators allow removal
     * during the loop.
     */
    public void removeHandlerCallbacks(BaseSessionRequest request) {
        synchronized (handlerCallbacks) {
            for (Entry<MessageHandlerHolder, StringHolder> entry : handlerCallbacks.entrySet()) {
                if (TextUtils.equals(entry.getValue().getValue(), request.getSessionId())) {
                    handlerCallbacks.remove(entry.getKey());
                }
            }
        }
    }

    public void clearHandlerCallbacks() {
        synchronized (handlerCallbacks) {
            handlerCallbacks.clear();
        }
    }

    /**
     * Finds the callback registered for a handler.
     *
     * @param handler MessageHandler
     * @param needRemove remove the handler or not.
     * @return the registered holder, or null if none
     */
    public StringHolder getHandlerCallback(MessageHandler handler, boolean needRemove) {
        // Matches by reference to the wrapped handler with a linear scan; with needRemove the
        // entry is dropped before its value is returned, so a second lookup yields null.
        synchronized (handlerCallbacks) {
            for (Entry<MessageHandlerHolder, StringHolder> entry : handlerCallbacks.entrySet()) {
                if (entry.getKey().getHandler() == handler) {
                    StringHolder stringHolder = entry.getValue();
                    if (needRemove) {
                        handlerCallbacks.remove(entry.getKey());
                    }
                    return stringHolder;
                }
            }
        }
        return null;
    }

    public void removeIntentCallbacks(BaseSessionRequest request) {
        synchronized (intentCallbacks) {
            for (Entry<PendingIntent, NameHolder> entry : intentCallbacks.entrySet()) {
                if (TextUtils.equals(entry.getValue().getName(), request.getSessionId())) {
                    intentCallbacks.remove(entry.getKey());
                }
            }
        }
    }

    public boolean isIntentCallbacksFull() {
        synchronized (intentCallbacks) {
            return intentCallbacks.size() >= 5;
        }
    }

    public NameHolder getIntentCallback(PendingIntent intent, boolean needRemove) {
        synchronized (intentCallbacks) {
            for (Entry<PendingIntent, NameHolder> entry : intentCallbacks.entrySet()) {
                // PendingIntent.equals compares the operation the system tracks, so a separately
                // obtained but matching PendingIntent finds the entry.
                if (entry.getKey().equals(intent)) {
                    NameHolder nameHolder = entry.getValue();
                    if (needRemove) {
                        intentCallbacks.remove(entry.getKey());
                    }
                    return nameHolder;
                }
            }
        }
        return null;
    }

    public boolean addIntentCallback(PendingIntent intent, NameHolder sessionIdHolder) {
        synchronized (intentCallbacks) {
            // The cap is tested before the duplicate check, so with five entries even an intent
            // already present yields false; with four entries a new intent succeeds and makes
            // five, and the next add fails.
            if (intentCallbacks.size() >= 5) {
                return false;
            }
            if (intentCallbacks.containsKey(intent)) {
                return false;
            } else {
                intentCallbacks.put(intent, sessionIdHolder);
                return true;
            }
        }
    }

    public BeaconMessagesResponseHandler getSession(String sessionId) {
        synchronized (sessions) {
            return sessions.get(sessionId);
        }
    }

    /**
     * Overwrites any handler already stored under the id, unlike the add methods, which keep the
     * first.
     */
    public void putSession(String sessionId, BeaconMessagesResponseHandler handler) {
        synchronized (sessions) {
            sessions.put(sessionId, handler);
        }
    }

    public void removeSession(String sessionId) {
        synchronized (sessions) {
            sessions.remove(sessionId);
        }
    }

    public void clearSessions() {
        synchronized (sessions) {
            sessions.clear();
        }
    }

    public PendingTask getPickerCallback(MessageEnginePicker engine) {
        return pickerCallbacks.get(engine);
    }

    public void addPickerCallback(MessageEnginePicker engine, PendingTask result) {
        synchronized (pickerCallbacks) {
            // An existing non-null task is kept and the new one ignored; only an absent entry is
            // filled.
            if (pickerCallbacks.containsKey(engine) && pickerCallbacks.get(engine) != null) {
                return;
            } else {
                pickerCallbacks.put(engine, result);
            }
        }
    }

    public void removePickerCallback(MessageEnginePicker engine) {
        synchronized (pickerCallbacks) {
            pickerCallbacks.remove(engine);
        }
    }
}
