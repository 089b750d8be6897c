package com.iqiyi.amoeba.cast.listener;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * Base Class for Action Callback result
 *
 */

@Keep
public class QimoActionBaseResult implements Parcelable {

    public static final int ERROR_CODE_SUCCESS = 0;
    public static final int ERROR_CODE_FAIL = -110;
    public static final int ERROR_CODE_NULL = -810;

    /**
     * Shared instances handed out by getBooleanInstance, so equal outcomes may return the same
     * object.
     */
    public static final QimoActionBaseResult SUCCESS = new QimoActionBaseResult(ERROR_CODE_SUCCESS);
    public static final QimoActionBaseResult FAIL = new QimoActionBaseResult(ERROR_CODE_FAIL);
    public static final QimoActionBaseResult NULL = new QimoActionBaseResult(ERROR_CODE_NULL);

    private int mErrorCode;

    private String mTime;

    public QimoActionBaseResult(int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * Leaves mErrorCode at 0, so a result built from a time alone also reports success.
     */
    public QimoActionBaseResult(String time) {
        mTime = time;
    }

    /**
     * Maps true to 0 and false to -110.
     */
    protected QimoActionBaseResult(boolean success) {
        mErrorCode = success ? ERROR_CODE_SUCCESS : ERROR_CODE_FAIL;
    }

    public static QimoActionBaseResult getBooleanInstance(boolean success) {
        return success ? SUCCESS : FAIL;
    }

    /**
     * Whether the action is success.
     *
     * @return True if success, false otherwise.
     */
    public boolean isSuccess() {
        return mErrorCode == ERROR_CODE_SUCCESS;
    }

    /**
     * Get the error code of the action.
     *
     * @return 0 for success. Error code for failed action.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Get the time of the action.
     *
     * @return The time string, or null if none was set.
     */
    public String getTime() {
        return mTime;
    }

    /**
     * Describing the kinds of special objects contained in this Parcelable
     * instance's marshaled representation.
     *
     * @return A bitmask indicating the set of special object types marshaled
     * by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the error code is written. After a Parcel round trip, getTime returns null.
        dest.writeInt(mErrorCode);
    }

    /**
     * Must read the values in the same order that writeToParcel wrote them.
     */
    protected QimoActionBaseResult(Parcel in) {
        mErrorCode = in.readInt();
    }


    /**
     * Always builds the base class, so a subclass needs its own CREATOR to keep its type.
     */
    public static final Parcelable.Creator<QimoActionBaseResult> CREATOR = new Creator<QimoActionBaseResult>() {

        public QimoActionBaseResult createFromParcel(Parcel source) {
            return new QimoActionBaseResult(source);
        }

        public QimoActionBaseResult[] newArray(int size) {
            return new QimoActionBaseResult[size];
        }
    };
}
