/*
 * Starts the MDID SDK and relays its result: initSdk passes this object as the SDK listener and
 * logs the returned code, and the SDK later calls OnSupport, which forwards the OAID, VAID and
 * AAID to the IdsCallback given at construction.
 */
package org.velreren.video.util.oaid;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidListener implements IIdentifierListener {

    private IdsCallback callback;

    public MdidListener(IdsCallback callback) {
        this.callback = callback;
    }

    public int initSdk(Context context) {
        long start = System.currentTimeMillis();
        // The code goes back to the caller unchanged. The IDs themselves arrive only through
        // OnSupport, not through this return value.
        int value = MdidSdkHelper.InitSdk(context, true, this);
        long duration = System.currentTimeMillis() - start;
        String msg = "unkown";

        // Known codes are turned into names only for the log line. Any other code keeps the
        // default text.
        if (value == 1008612) {
            msg = "INIT_ERROR_DEVICE_NOSUPPORT";
        } else if (value == 1008613) {
            msg = "INIT_ERROR_LOAD_CONFIGFILE";
        } else if (value == 1008611) {
            msg = "INIT_ERROR_MANUFACTURER_NOSUPPORT";
        } else if (value == 1008614) {
            msg = "INIT_ERROR_RESULT_DELAY";
        } else if (value == 1008615) {
            msg = "INIT_HELPER_CALL_ERROR";
        } else if (value == 1008610) {
            msg = "INIT_ERROR_BEGIN";
        }
        String tag = this.getClass().getSimpleName();
        // 获取等错误码情况下，可输出日志进一步排查是否为配置问题
        Log.i(tag, "getIds value:" + value + " msg:" + msg + msg + " time:" + duration);
        return value;
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
        // With no supplier or no callback there is nothing to report, so the supplier is never
        // queried.
        if (idSupplier == null || callback == null) {
            return;
        }
        String oaid = idSupplier.getOAID();
        String vaid = idSupplier.getVAID();
        String aaid = idSupplier.getAAID();

        callback.onIdsAvailable(isSupport, oaid, vaid, aaid);
    }

    public interface IdsCallback {
        void onIdsAvailable(boolean isSupport, String oaid, String vaid, String aaid);
    }
}
