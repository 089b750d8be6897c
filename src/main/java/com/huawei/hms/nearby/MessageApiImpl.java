/*
 * Implements MessageApi on HuaweiApi: each public call runs environment checks, records the
 * caller's message, handler, intent or engine picker in CallbackRegistry, fills a request with the
 * app identity captured by initialize, and passes an API-call object to doWrite. Registry entries
 * let a repeat put or get for an already known object return success without a new request, and
 * the unput and unget paths read back the stored request ids or ranges. Timeouts and the
 * eight-hour engine cancel are posted through MainThreadPoster. Results arriving by PendingIntent
 * are decoded from JSON extras and routed through a BeaconMessagesResponseHandler kept per request
 * id.
 */
package com.huawei.hms.nearby;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.b.a.g;
import com.huawei.hms.api.Api;
import com.huawei.hms.common.HuaweiApi;
import com.huawei.hms.nearby.framework.internal.SafeIntent;
import com.huawei.hms.nearby.message.BaseRequest;
import com.huawei.hms.nearby.message.CancelMessageEngineRequest;
import com.huawei.hms.nearby.message.GetCallback;
import com.huawei.hms.nearby.message.GetMessageRequest;
import com.huawei.hms.nearby.message.GetMessageResponse;
import com.huawei.hms.nearby.message.GetMsgPendingIntentRequest;
import com.huawei.hms.nearby.message.GetOption;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageEnginePicker;
import com.huawei.hms.nearby.message.MessageHandler;
import com.huawei.hms.nearby.message.MessageOption;
import com.huawei.hms.nearby.message.MessagePicker;
import com.huawei.hms.nearby.message.PutMessageRequest;
import com.huawei.hms.nearby.message.PutOption;
import com.huawei.hms.nearby.message.StatusCallback;
import com.huawei.hms.nearby.message.StopEngineRequest;
import com.huawei.hms.nearby.message.TriggerMessageEngineRequest;
import com.huawei.hms.nearby.message.UnGetMessageRequest;
import com.huawei.hms.nearby.message.UnGetMsgPendingIntentRequest;
import com.huawei.hms.nearby.message.UnPutMessageRequest;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MessageApiImpl extends HuaweiApi<MessageOption> implements MessageApi {
    public static final Api<MessageOption> API = new Api<>("nearby.api");

    public static final NearbyClientBuilder CLIENT_BUILDER = new NearbyClientBuilder();

    /**
     * Identity fields are read once in initialize and copied into each request by fillRequest.
     */
    public String apiKey;

    public String region;

    public String packageName;

    public String versionName;

    public int appUid;

    public Context context;

    /**
     * Pairs the caller's objects with their listener, holder or task entries; every put, get,
     * unput, unget and trigger path reads or writes it.
     */
    public CallbackRegistry callbackRegistry;

    public MessageOption messageOption;

    public int apiLevel;

    /**
     * With a plain Context, getMessage, unregisterHandler, putMessage and unputMessage fail with
     * 8055, because checkActivityEnvironment requires an Activity.
     */
    public MessageApiImpl(Context context, MessageOption option) {
        super(context, API, option, CLIENT_BUILDER, 50000301);
        initialize(context, option);
    }

    public MessageApiImpl(Activity activity, MessageOption option) {
        super(activity, API, option, CLIENT_BUILDER, 50000301);
        initialize(activity, option);
        // The lifecycle callbacks are registered on the whole Application but are built with this
        // activity and this instance.
        activity.getApplication().registerActivityLifecycleCallbacks(new MessageActivityLifecycleCallbacks(activity, this));
    }

    /**
     * Values are read once here and reused by fillRequest, so a change to them after construction
     * is not seen by this instance.
     */
    public final void initialize(Context context, MessageOption option) {
        this.context = context;
        this.apiLevel = StatusUtil.getMinApiLevel(context);
        this.apiKey = StatusUtil.getApiKey(context);
        this.region = StatusUtil.getRegion(context);
        this.packageName = StatusUtil.getPackageName(context);
        this.versionName = StatusUtil.getVersionName(context);
        this.appUid = NearbyUtils.getAppUid(context);
        this.messageOption = option;
        this.callbackRegistry = CallbackRegistry.getInstance();
    }

    @Override
    public int getApiLevel() {
        return this.apiLevel;
    }

    /**
     * Handler callbacks and message listeners are cleared locally before the stop request is sent;
     * sessions are dropped only when stopType is 2, other stop types keep them for later
     * pending-intent results.
     */
    public void onActivityStop(int stopType) {
        StopEngineRequest stopEngineRequest = fillRequest(new StopEngineRequest(stopType));
        this.callbackRegistry.clearHandlerCallbacks();
        this.callbackRegistry.clearMessageListeners();
        if (stopType == 2)
            this.callbackRegistry.clearSessions();
        // The reply to this request is only logged by StopMessageEngineApiCall.
        doWrite(new StopMessageEngineApiCall(stopEngineRequest));
        NearbyLog.debug("MessageApiImpl", "Activity onStop, clear all handler.");
    }

    @Override
    public g<Void> putMessage(Message message, PutOption option) {
        int i = checkEnvironment(this.context);
        if (i != 0)
            return NearbyTasks.failedTask(i);
        Preconditions2.checkNotNull(message);
        Preconditions2.checkNotNull(option);
        Preconditions2.checkNotNull(option.getPolicy());
        if (this.callbackRegistry.getMessageListener(message) != null)
            return NearbyTasks.successfulVoidTask();
        IntRange intRange = new IntRange();
        this.callbackRegistry.addMessageListener(message, intRange);
        PutMessageRequest putMessageRequest = fillRequest(new PutMessageRequest(message, option.getPolicy()));
        putMessageRequest.setPermissions(this.messageOption.getPermissions());
        intRange.setFlags(1);
        return doWrite(new PutMessageTask(putMessageRequest, option));
    }

    @Override
    public g<Void> cancelEngine(MessageEnginePicker picker) {
        Preconditions2.checkNotNull(picker);
        return cancelPicker(picker);
    }

    @Override
    public g<List<MessageEnginePicker>> listEngines() {
        BaseRequest baseRequest = fillRequest(new BaseRequest());
        return doWrite(new ListEnginesTask(baseRequest));
    }

    @Override
    public g<Void> unputMessage(Message message) {
        int i = checkEnvironment(this.context);
        if (i != 0)
            return NearbyTasks.failedTask(i);
        Preconditions2.checkNotNull(message);
        IntRange intRange = this.callbackRegistry.getMessageListener(message);
        if (intRange == null)
            return NearbyTasks.successfulVoidTask();
        UnPutMessageRequest unPutMessageRequest = fillRequest(new UnPutMessageRequest(message));
        unPutMessageRequest.setLower(intRange.getLower());
        unPutMessageRequest.setUpper(intRange.getUpper());
        intRange.setFlags(3);
        return doWrite(new UnPutMessageTask(unPutMessageRequest));
    }

    @Override
    public g<Void> getMessage(MessageHandler handler, GetOption option) {
        int i = checkActivityEnvironment(this.context);
        if (i != 0)
            return NearbyTasks.failedTask(i);
        Preconditions2.checkNotNull(handler);
        Preconditions2.checkNotNull(option);
        Preconditions2.checkNotNull(option.getPolicy());
        if (this.callbackRegistry.getHandlerCallback(handler, false) != null)
            return NearbyTasks.successfulVoidTask();
        // The holder is registered before the request id exists and filled right after, so
        // removeHandler can later send UnGetMessageRequest with that id.
        StringHolder stringHolder = new StringHolder();
        this.callbackRegistry.addHandlerCallback(handler, stringHolder);
        GetMessageRequest getMessageRequest = fillRequest(new GetMessageRequest(option.getPolicy(), option.getPicker(), 0));
        getMessageRequest.setPermissions(this.messageOption.getPermissions());
        stringHolder.setValue(getMessageRequest.getRequestId());
        // A picker that asks for messages must pass checkPermissions. Failing it drops the handler
        // registered above and returns 8002.
        if (!isAllowed(getMessageRequest.getMessagePicker())) {
            this.callbackRegistry.getHandlerCallback(handler, true);
            return NearbyTasks.failedTask(8002);
        }
        // The timeout is armed before the request is sent, and only when the option carries a
        // callback.
        scheduleTimeout(getMessageRequest.getTimeoutSeconds(), option.getCallback(), handler, null);
        return doWrite(new GetMessageTaskApiCall(getMessageRequest, option.getCallback(), handler));
    }

    @Override
    public g<Void> getMessageIntent(PendingIntent intent, GetOption option) {
        int i = checkEngineAvailability(this.context);
        if (i != 0)
            return NearbyTasks.failedTask(i);
        Preconditions2.checkNotNull(intent);
        Preconditions2.checkNotNull(option);
        Preconditions2.checkNotNull(option.getPolicy());
        if (this.callbackRegistry.getIntentCallback(intent, false) != null)
            return NearbyTasks.successfulVoidTask();
        // A known intent returns success before the capacity check runs; a new one is refused with
        // 8059 when the registry reports the intent slots full.
        if (this.callbackRegistry.isIntentCallbacksFull())
            return NearbyTasks.failedTask(8059);
        NameHolder nameHolder = new NameHolder();
        this.callbackRegistry.addIntentCallback(intent, nameHolder);
        GetMsgPendingIntentRequest getMsgPendingIntentRequest = fillRequest(new GetMsgPendingIntentRequest(option
                .getPolicy(), option.getPicker()));
        getMsgPendingIntentRequest.setPermissions(this.messageOption.getPermissions());
        if (!isAllowed(getMsgPendingIntentRequest.getMessagePicker())) {
            this.callbackRegistry.getIntentCallback(intent, true);
            return NearbyTasks.failedTask(8002);
        }
        // Unlike getMessage, the request id is stored in the holder only after the permission
        // check has passed.
        nameHolder.setName(getMsgPendingIntentRequest.getRequestId());
        scheduleTimeout(getMsgPendingIntentRequest.getTimeoutSeconds(), option.getCallback(), null, intent);
        return doWrite(new GetPendingMessageApiCall(getMsgPendingIntentRequest, intent));
    }

    @Override
    public g<Void> unregisterHandler(MessageHandler handler) {
        int i = checkActivityEnvironment(this.context);
        if (i != 0)
            return NearbyTasks.failedTask(i);
        Preconditions2.checkNotNull(handler);
        return removeHandler(handler);
    }

    @Override
    public g<Void> unregisterIntent(PendingIntent intent) {
        int i = checkEngineAvailability(this.context);
        if (i != 0)
            return NearbyTasks.failedTask(i);
        Preconditions2.checkNotNull(intent);
        return removeIntent(intent);
    }

    /**
     * When isPickerValid is false (non-null picker, includeAll false, and a null or empty type
     * list) the request is allowed without calling checkPermissions; otherwise checkPermissions
     * must return 0. Example: a null picker counts as valid, so it needs permissions and network.
     */
    public final boolean isAllowed(MessagePicker picker) {
        return (!isPickerValid(picker) || checkPermissions(this.context) == 0);
    }

    public final g<Void> removeHandler(MessageHandler handler) {
        // Looked up with the true flag; when no entry comes back, success is returned without a
        // request, otherwise the stored request id is sent in UnGetMessageRequest.
        StringHolder stringHolder = this.callbackRegistry.getHandlerCallback(handler, true);
        if (stringHolder == null)
            return NearbyTasks.successfulVoidTask();
        UnGetMessageRequest unGetMessageRequest = fillRequest(new UnGetMessageRequest(stringHolder.getValue()));
        return doWrite(new UnGetMessageTask(unGetMessageRequest));
    }

    public final g<Void> removeIntent(PendingIntent intent) {
        // Same pattern as removeHandler, using the request id kept in the NameHolder.
        NameHolder nameHolder = this.callbackRegistry.getIntentCallback(intent, true);
        if (nameHolder == null)
            return NearbyTasks.successfulVoidTask();
        UnGetMsgPendingIntentRequest unGetMsgPendingIntentRequest = fillRequest(new UnGetMsgPendingIntentRequest(nameHolder
                .getName()));
        return doWrite(new UnGetMsgPendingIntentTask(unGetMsgPendingIntentRequest));
    }

    @Override
    public g<Void> registerStatusCallback(StatusCallback callback) {
        Preconditions2.checkNotNull(callback);
        return NearbyTasks.checkAndRun(this.context, 0, () -> {
            NearbyStateReceiver.getInstance().addCallback(callback);
            return null;
        });
    }

    @Override
    public g<Void> unregisterStatusCallback(StatusCallback callback) {
        Preconditions2.checkNotNull(callback);
        return NearbyTasks.checkAndRun(this.context, 0, () -> {
            NearbyStateReceiver.getInstance().removeCallback(callback);
            return null;
        });
    }

    @Override
    public void handlePendingIntent(Intent intent, MessageHandler handler) {
        Preconditions2.checkNotNull(intent);
        Preconditions2.checkNotNull(handler);
        SafeIntent safeIntent = new SafeIntent(intent);
        String requestId = safeIntent.getStringExtra("neaby.onPendingRequestId");
        GetMessageResponse getMessageResponse = JsonUtils.fromJson(safeIntent.getStringExtra("neaby.onPendingMessage"), GetMessageResponse.class);
        String pickerJson = safeIntent.getStringExtra("neaby.onPendingMessagePicker");
        if (requestId != null && getMessageResponse != null) {
            MessagePicker messagePicker = JsonUtils.fromJson(pickerJson, MessagePicker.class);
            dispatchResponse(requestId, getMessageResponse, messagePicker, handler);
        }
    }

    /**
     * Only response types 5, 4 and 2 are acted on; other types return before a session is created.
     * The session for a request id is built from the first handler seen for it, so a later intent
     * with the same id but another handler still goes to the first one.
     */
    public final void dispatchResponse(String requestId, GetMessageResponse response, MessagePicker picker, MessageHandler handler) {
        if (response == null)
            return;
        int i = response.getType();
        if (i != 5 && i != 4 && i != 2)
            return;
        BeaconMessagesResponseHandler beaconMessagesResponseHandler = this.callbackRegistry.getSession(requestId);
        if (beaconMessagesResponseHandler == null) {
            beaconMessagesResponseHandler = new BeaconMessagesResponseHandler(handler);
            this.callbackRegistry.putSession(requestId, beaconMessagesResponseHandler);
        }
        NearbyLog.debug("MessageApiImpl", "isNeedAppMessage:" + MessagePickerChecks.isIncludeAllOrTyped(picker) + " -->>isNeedBeaconMessage:" + MessagePickerChecks.isPickerAcceptable(picker) + " -->>isNeedIBeacon:" + MessagePickerChecks.hasBeaconInfo(picker) + " -->>isNeedEddystone:" + MessagePickerChecks.hasEddystoneUid(picker));
        // Type 5 needs an Eddystone UID in the picker; type 4 needs beacon info in the picker and
        // in the response; type 2 breaks out of the switch and reaches handleBeaconResponse when
        // isPickerAcceptable holds.
        switch (i) {
            default:
                NearbyLog.debug("MessageApiImpl", "other type, no action.");
                return;
            case 5:
                if (MessagePickerChecks.hasEddystoneUid(picker))
                    beaconMessagesResponseHandler.handleEddystone(response);
                return;
            case 4:
                if (MessagePickerChecks.hasBeaconInfo(picker) && response.getBeaconInfo() != null)
                    beaconMessagesResponseHandler.handleIbeacon(response);
                return;
            case 2:
                break;
        }
        if (MessagePickerChecks.isPickerAcceptable(picker))
            beaconMessagesResponseHandler.handleBeaconResponse(response);
    }

    public final boolean isPickerValid(MessagePicker picker) {
        // A null picker counts as valid; otherwise includeAll or a non-empty msgType list is
        // required.
        if (picker == null)
            return true;
        return (picker.getIncludeAll() || (picker.getMsgType() != null && !picker.getMsgType().isEmpty()));
    }

    @Override
    public g<Void> triggerEngine(MessageEnginePicker picker) {
        Preconditions2.checkNotNull(picker);
        int i = checkEngineAvailability(this.context);
        if (i != 0)
            return NearbyTasks.failedTask(i);
        // Unlike getMessage, permissions are checked here regardless of the picker's contents.
        if (checkPermissions(this.context) != 0)
            return NearbyTasks.failedTask(8002);
        PendingTask pendingTask = this.callbackRegistry.getPickerCallback(picker);
        if (pendingTask != null && pendingTask.getPriority() != 1)
            return NearbyTasks.failedTask(2707);
        TriggerMessageEngineRequest triggerMessageEngineRequest = fillRequest(new TriggerMessageEngineRequest(picker));
        if (pendingTask != null) {
            pendingTask.setPriority(0);
            triggerMessageEngineRequest.setRequestId(pendingTask.getName());
        } else {
            // The new task's name is the request id, which cancelPicker later sends back in
            // CancelMessageEngineRequest.
            pendingTask = new PendingTask(triggerMessageEngineRequest.getRequestId(), () -> runCancelPicker(picker));
            this.callbackRegistry.addPickerCallback(picker, pendingTask);
        }
        postTask(pendingTask.getTask());
        return doWrite(new TriggerMessageEngineTask(triggerMessageEngineRequest));
    }

    // Copies the caller's identity into every outgoing request.
    public final <T extends BaseRequest> T fillRequest(T request) {
        request.setApiKey(this.apiKey);
        request.setRegion(this.region);
        request.setAppUid(this.appUid);
        // The app id is fetched from the superclass on each call instead of being cached by
        // initialize.
        request.setAppId(super.getAppID());
        request.setPackageName(this.packageName);
        request.setVersionName(this.versionName);
        return request;
    }

    /**
     * Without a callback nothing is scheduled, so the handler or intent is not removed by a
     * timeout. Seconds become milliseconds, for example 60 becomes 60000.
     */
    public final void scheduleTimeout(int seconds, GetCallback callback, MessageHandler handler, PendingIntent intent) {
        if (callback != null)
            MainThreadPoster.getInstance().postDelayed(() -> handleTimeout(handler, intent, callback), TimeUnit.SECONDS.toMillis(seconds));
    }

    private void handleTimeout(MessageHandler handler, PendingIntent intent, GetCallback callback) {
        // The two callers pass either a handler or an intent, never both; the matching entry is
        // removed, sending its unget request when one is still registered, and then onTimeout
        // runs.
        if (handler != null)
            removeHandler(handler);
        if (intent != null)
            removeIntent(intent);
        callback.onTimeout();
    }

    private void runCancelPicker(MessageEnginePicker picker) {
        cancelPicker(picker);
    }

    /**
     * No stored task gives success without a request, and a priority other than 1 gives 2707.
     * Otherwise priority becomes 3 before the cancel is sent, so a later trigger or cancel for the
     * same picker fails with 2707.
     */
    public final g<Void> cancelPicker(MessageEnginePicker picker) {
        PendingTask pendingTask = this.callbackRegistry.getPickerCallback(picker);
        NearbyLog.debug("MessageApiImpl", "MessageEngine picker: " + picker.toString());
        if (pendingTask == null)
            return NearbyTasks.successfulVoidTask();
        if (pendingTask.getPriority() != 1)
            return NearbyTasks.failedTask(2707);
        pendingTask.setPriority(3);
        CancelMessageEngineRequest cancelMessageEngineRequest = fillRequest(new CancelMessageEngineRequest(pendingTask.getName(), picker));
        return doWrite(new CancelMessageEngineTaskApiCall(cancelMessageEngineRequest));
    }

    // Restarts the eight-hour delay before the engine is cancelled.
    public final void postTask(Runnable runnable) {
        // Removing any earlier posting of this runnable first leaves a single pending cancel for
        // it.
        MainThreadPoster.getInstance().removeCallbacks(runnable);
        MainThreadPoster.getInstance().postDelayed(runnable, TimeUnit.HOURS.toMillis(8L));
    }

    /**
     * Order is Activity check, then permission group 3 and Bluetooth, then permission group 4 and
     * network; the first non-zero code wins. Example: a non-Activity context returns 8055 before
     * any permission is checked.
     */
    public static int checkEnvironment(Context context) {
        int i = checkActivityEnvironment(context);
        if (i != 0)
            return i;
        i = checkPermissions(context);
        if (i != 0)
            return i;
        return 0;
    }

    public static int checkEngineAvailability(Context context) {
        int i = PermissionCheck.checkPermissions(context, 3);
        if (i != 0)
            return i;
        // Reached only after the permission check passes; Bluetooth being off yields 8054.
        if (!StatusUtil.isBluetoothEnabled())
            return 8054;
        return 0;
    }

    public static int checkActivityEnvironment(Context context) {
        if (!(context instanceof Activity))
            return 8055;
        return checkEngineAvailability(context);
    }

    public static int checkPermissions(Context context) {
        int i = PermissionCheck.checkPermissions(context, 4);
        if (i != 0)
            return i;
        i = checkLocation(context);
        if (i != 0)
            return i;
        return 0;
    }

    public static int checkLocation(Context context) {
        // Returns 8002 when NearbyUtils reports no network, the same code getMessage and
        // triggerEngine return for a failed checkPermissions.
        if (!NearbyUtils.isNetworkAvailable(context))
            return 8002;
        return 0;
    }
}
