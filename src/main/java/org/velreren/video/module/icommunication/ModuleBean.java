/*
 * Carries an int action, a module name, a deprecated Parcelable event payload and a map of extras
 * between modules. writeToParcel and the Parcel constructor must use the same field order.
 * writeExtras writes the extras as a count followed by key/value pairs, the layout that
 * Parcel.readMap reads back.
 */
package org.velreren.video.module.icommunication;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.ArrayMap;
import androidx.core.util.Pools;

import java.util.Map;
import java.util.Set;

import org.velreren.video.module.utils.APMUtils;
import org.velreren.video.module.utils.LogUtils;
import org.velreren.video.module.v2.exception.BizException;

/**
 * <pre>
 * 提供模块之间通信时使用的消息封装数据结构，
 * 实现了Parcelable从而能够支持跨进程通信
 * </pre>
 */
public class ModuleBean implements Parcelable {

    /** 重用池 */
    private static final Pools.SynchronizedPool<ModuleBean> POOL =
            new Pools.SynchronizedPool<>(10);

    /**
     * Required by the Parcelable contract; unmarshalling goes through the Parcel constructor.
     */
    public static final Creator<ModuleBean> CREATOR = new Creator<ModuleBean>() {
        @Override
        public ModuleBean createFromParcel(Parcel in) {
            return new ModuleBean(in);
        }

        @Override
        public ModuleBean[] newArray(int size) {
            return new ModuleBean[size];
        }
    };

    /** 单次消息操作 */
    protected int action;

    /** 扩展键值对，传递Object类型值 */
    protected ArrayMap<String, Object> extras = new ArrayMap<>();

    /** 消息发送或接收模块名称 */
    protected String moduleName;

    /**
     * 通知事件触发时携带的数据
     */
    @Deprecated
    private Parcelable eventData;

    public ModuleBean() {
    }

    public int getAction() {
        return action;
    }

    public int getEventId() {
        // The low 22 bits hold the event id. ModuleManager.notifyEvent sets action to 0xc00000 |
        // event, so event 5 gives action 0xc00005 and an id of 5.
        return action & 0x3fffff;
    }

    public int getEventType() {
        // Keeps every bit above the low 22, so for that example action the type is 0xc00000.
        return action & ~0x3fffff;
    }

    @Deprecated
    public void setEventData(Parcelable eventData) {
        this.eventData = eventData;
    }

    public ModuleBean(Parcel in) {
        action = in.readInt();
        moduleName = in.readString();
        // Read in the same order writeToParcel writes; changing one side without the other
        // misreads every later field.
        eventData = in.readParcelable(ModuleBean.class.getClassLoader());
        try {
            in.readMap(extras, ModuleBean.class.getClassLoader());
        } catch (RuntimeException e) {
            // A failure while reading extras is logged and reported rather than thrown. action,
            // moduleName and eventData stay set, and extras may be only partly filled.
            LogUtils.e("MMV2_ModuleBean", "read from Parcel error !");
            APMUtils.reportBizException(new BizException(e), "read from Parcel");
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action);
        dest.writeString(moduleName);
        dest.writeParcelable(eventData, flags);
        writeExtras(dest, extras);
    }

    /**
     * 逐项写入扩展键值对，某项值写入失败时写入null
     */
    void writeExtras(Parcel dest, Map<String, Object> val) {
        if (val == null) {
            // A count of -1 stands for a null map.
            dest.writeInt(-1);
            return;
        }
        Set<Map.Entry<String, Object>> entries = val.entrySet();
        int size = entries.size();
        dest.writeInt(size);
        for (Map.Entry<String, Object> e : entries) {
            dest.writeValue(e.getKey());
            int valuePos = dest.dataPosition();
            try {
                dest.writeValue(e.getValue());
            } catch (RuntimeException ex) {
                // Drops any partial data, then writes null so each key still has one value after
                // it, matching the count written above.
                dest.setDataSize(valuePos);
                dest.setDataPosition(valuePos);
                dest.writeValue(null);
                LogUtils.e("MMV2_ModuleBean", "write to Parcel error !");
                APMUtils.reportBizException(new BizException(ex), "write to Parcel");
            }
        }
    }

    @Override
    public String toString() {
        return "ModuleBean{" +
                "mAction=" + action +
                ", mExtra=" + extras +
                ", mModuleName='" + moduleName + '\'' +
                ", mEventData=" + eventData +
                '}';
    }
}
