package fingerprint.sdk.internal.core.request;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.velreren.security.fingerprint.utils.SensitiveApi;
import com.velreren.security.fingerprint.wrapper.info.IFingerPrintInfo;

import app.fingerprint.device.DeviceRiskUtils;
import app.fingerprint.device.ObjectUtils;
import fingerprint.AppContextHolder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gathers the device environment the DFP server signs: build identity, screen, ids from the
 * app's adapter and the privacy-gated device ids, and the risk checks (root, hooks, multiple
 * instances, risky apps, emulator battery, group control).
 */
public class EnvInfoCollector {
    private final Context context;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public EnvInfoCollector(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Reads the facts that do not change while the app runs. The daily report (reportOnly) skips
     * the risk checks, which are only needed to sign a new fingerprint.
     */
    public void prepare(boolean reportOnly) {
        values.clear();
        values.put("brand", Build.BRAND);
        values.put("manufacturer", Build.MANUFACTURER);
        values.put("model", Build.MODEL);
        values.put("device", Build.DEVICE);
        values.put("hardware", Build.HARDWARE);
        values.put("os_ver", Build.VERSION.RELEASE);
        values.put("sdk_int", Build.VERSION.SDK_INT);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        values.put("screen", dm.widthPixels + "x" + dm.heightPixels + "@" + dm.densityDpi);
        values.put("pkg", context.getPackageName());
        values.put("sdk_ver", SensitiveApi.getJavaSdkVersion(context));
        values.put("report_only", reportOnly);
    }

    public String collect(boolean reportOnly) {
        if (values.isEmpty() || !Boolean.valueOf(reportOnly).equals(values.get("report_only"))) {
            prepare(reportOnly);
        }
        IFingerPrintInfo info = AppContextHolder.deviceInfo;
        if (info != null) {
            values.put("qyid", info.getDeviceId(context));
            values.put("iqid", info.getIqid(context));
            values.put("oaid", info.getOaid(context));
            values.put("uid", info.getUserId());
        }
        values.put("android_id", SensitiveApi.getAndroidID(context));
        values.put("mac", SensitiveApi.getMacAddress(context));
        values.put("net", SensitiveApi.getNetworkType(context));
        values.put("ldfp", SensitiveApi.getLocalDfp(context));
        values.put("debuggable", SensitiveApi.getApplicationInfoDebuggable(context));
        if (!reportOnly) {
            values.put("root", SensitiveApi.getRootResult(context));
            values.put("hook", SensitiveApi.getHookResult(context));
            values.put("multi", SensitiveApi.getMultiResult(context));
            values.put("risk_app", SensitiveApi.getRiskAppV2(context));
            values.put("emu_battery", SensitiveApi.getBatteryInfoForEmu(context));
            values.put("group_ctrl", DeviceRiskUtils.getGroupControlInfo(context));
            values.put("tv", DeviceRiskUtils.getTvTypeInfo(context));
        }
        return ObjectUtils.mapToJson(values).toString();
    }
}
