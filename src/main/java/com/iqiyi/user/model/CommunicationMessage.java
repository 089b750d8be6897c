/*
 * Defines a message object passed between modules. It extends ModuleBean with routing, identity,
 * login and result fields and crosses processes as a Parcelable. obtain reuses an instance from a
 * shared pool or builds a new one, and recycle clears every field this class declares before
 * handing the instance back. Both obtain paths and the int constructor normalize action through
 * hasExtraFlags. Only the strings, flags, counts, login, user and bundle fields travel through a
 * parcel; context, payload, request, response and error stay in memory.
 */
package com.iqiyi.user.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pools;

import com.iqiyi.user.model.UserInfo.LoginResponse;
import com.iqiyi.user.net.ApiResult;
import com.iqiyi.user.net.ApiService;
import com.iqiyi.user.net.request.HttpRequest;

import org.velreren.video.module.icommunication.ModuleBean;

/**
 * 模块通信 entity
 */
public class CommunicationMessage extends ModuleBean implements Parcelable {
    /**
     * Starts true and recycle restores true, so a pooled message is persistent unless the caller
     * clears it; it is parceled as one byte, 1 or 0.
     */
    public boolean persistent = true;
    public String action2;
    public int sequenceNo;
    public LoginResponse loginResponse;
    public String sourceId;
    public String targetId;
    public String tag;
    public String extra;

    /**
     * 调用方包名
     */
    public String callerPackage;

    public UserInfo userInfo;

    /**
     * 链路id
     */
    public String traceId;
    /**
     * 结果 code
     */
    public String resultCode;
    /**
     * Held only in memory, so an unparceled message has a null context; recycle nulls it so a
     * pooled instance does not keep the Context reachable.
     */
    public Context context;
    public Bundle bundle;

    public Object payload;

    public HttpRequest request;
    public ApiService response;

    public ApiResult error;


    // Pool of recycled instances, holding at most 5
    private static final Pools.SynchronizedPool<CommunicationMessage> POOL2 = new Pools.SynchronizedPool<>(5);


    /**
     * Reads fields in exactly the order writeToParcel writes them, starting with the ModuleBean
     * part via super; a change to either method's order must be mirrored in the other, or every
     * later value is read from the wrong position.
     */
    protected CommunicationMessage(Parcel in) {
        super(in);
        persistent = in.readByte() != 0;
        action2 = in.readString();
        sequenceNo = in.readInt();
        loginResponse = in.readParcelable(LoginResponse.class.getClassLoader());
        sourceId = in.readString();
        targetId = in.readString();
        tag = in.readString();
        extra = in.readString();
        callerPackage = in.readString();
        userInfo = in.readParcelable(UserInfo.class.getClassLoader());
        traceId = in.readString();
        resultCode = in.readString();

        //exclude : Context nonSerializable
        bundle = in.readBundle(this.getClass().getClassLoader());

    }

    private CommunicationMessage() {
    }

    /**
     * For action 5 no bit from 22 to 30 is set, so action becomes 5 | 0x800000 = 0x800005; for
     * 0x400001 bit 22 is set and the value is stored unchanged.
     */
    private CommunicationMessage(int action) {
        if (hasExtraFlags(action)) {
            this.action = action;
        } else {
            this.action = action | 0x800000;
        }
    }

    /**
     * Action 0 fails hasExtraFlags, so the message ends up with action 0x800000.
     */
    public static CommunicationMessage obtain() {
        return obtain(0);
    }

    public static CommunicationMessage obtain(int action) {
        // acquire returns null when the pool is empty, which sends control to the constructor; a
        // reused instance already had its fields cleared by recycle.
        CommunicationMessage m = POOL2.acquire();
        if (m != null) {

            if (hasExtraFlags(action)) {
                m.action = action;
            } else {
                m.action = action | 0x800000;
            }
        } else {
            m = new CommunicationMessage(action);
        }
        return m;
    }

    /**
     * The argument must not be null, and the caller must stop using it afterwards, since a later
     * obtain can hand the same object to someone else; releasing an instance already in the pool
     * makes the androidx pool throw IllegalStateException.
     */
    public static void recycle(CommunicationMessage communicationMessage) {
        communicationMessage.action = 0;
        communicationMessage.persistent = true;
        communicationMessage.action2 = null;
        communicationMessage.sequenceNo = 0;
        communicationMessage.loginResponse = null;
        communicationMessage.sourceId = null;
        communicationMessage.targetId = null;
        communicationMessage.tag = null;
        communicationMessage.extra = null;
        communicationMessage.callerPackage = null;
        communicationMessage.userInfo = null;
        communicationMessage.traceId = null;
        communicationMessage.resultCode = null;
        communicationMessage.context = null;
        communicationMessage.bundle = null;
        communicationMessage.payload = null;
        communicationMessage.request = null;
        communicationMessage.response = null;
        communicationMessage.error = null;
        // Release comes last so that no other caller can acquire the object while its fields are
        // still being reset.
        POOL2.release(communicationMessage);

    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(persistent ? (byte) 1 : (byte) 0);
        dest.writeString(action2);
        dest.writeInt(sequenceNo);
        dest.writeParcelable(loginResponse, flags);
        dest.writeString(sourceId);
        dest.writeString(targetId);
        dest.writeString(tag);
        dest.writeString(extra);
        dest.writeString(callerPackage);
        dest.writeParcelable(userInfo, flags);
        dest.writeString(traceId);
        dest.writeString(resultCode);
        dest.writeBundle(bundle);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommunicationMessage> CREATOR = new Creator<CommunicationMessage>() {
        @Override
        public CommunicationMessage createFromParcel(Parcel in) {
            return new CommunicationMessage(in);
        }

        @Override
        public CommunicationMessage[] newArray(int size) {
            return new CommunicationMessage[size];
        }
    };

    // True when any bit above the low 22 bits is set (and the sign bit is clear)
    private static boolean hasExtraFlags(int action) {
        // For 0x400000 the masked value is 0x400000 > 0, so this returns true; for 0x80000000 the
        // masked value is negative, so it returns false.
        return (action & ~0x3fffff) > 0;
    }

}
