/*
 * Adds the common parameter set to each pingback: identity, app, device, network and session
 * values taken from the PingbackContext and DeviceInfo2. It is a lazily created singleton. Its
 * work runs through the inherited process method, which ensures that context and config are
 * non-null here.
 */
package org.velreren.android.pingback.processor;

import android.content.Context;
import android.text.TextUtils;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.internal.utils.PingbackNetworkUtils;
import org.velreren.android.pingback.device.DeviceInfo2;

public class CommonParamsProcessor extends BasePingbackProcessor {
  private CommonParamsProcessor() {
  }

  private static volatile CommonParamsProcessor instance;

  /**
   * Uses double-checked locking. The volatile field stops other threads from seeing a half-built
   * instance.
   */
  public static CommonParamsProcessor getInstance() {
    if (instance == null) {
      synchronized (CommonParamsProcessor.class) {
        if (instance == null) {
          instance = new CommonParamsProcessor();
        }
      }
    }
    return instance;
  }


  @Override
  protected boolean doProcess(Pingback pingback, Context context, PingbackContext pingbackContext) {
    // The device id is read once because it fills both de and sid; sid is the device id passed
    // through the session sequence helper.
    String deviceId = pingbackContext.getDeviceId();
    pingback.addParam("p1", pingbackContext.getSourceTag())
            .addParam("u", pingbackContext.getClientId())
            .addParam("pu", pingbackContext.getUserId())
            .addParam("v", pingbackContext.getAppVersion())
            .addParam("de", deviceId)
            .addParam("sid", DeviceInfo2.withSessionSeq(deviceId))
            .addParam("hu", pingbackContext.getStatus())
            .addParam("mkey", pingbackContext.getPlatformId())
            .addParam("stime", String.valueOf(pingback.getCreateTime()))
            .addParam("mod", pingbackContext.getChannel())
            .addParam("model", DeviceInfo2.getDeviceModel())
            .addParam("ntwk", PingbackNetworkUtils.getNetworkType(context))
            .addParam("dfp", pingbackContext.getExtraInfo())
            .addParam("iqid", DeviceInfo2.getIqid(context))
            .addParam("biqid", DeviceInfo2.getBiqid(context))
            .addParam("re", DeviceInfo2.getScreenResolution())
            .addParam("minimode", DeviceInfo2.getMinimode(context))
            .addParam("oaid", DeviceInfo2.getOaid(context))
            .addParam("os", "android")
            .addParam("osv", DeviceInfo2.getOsVersion())
            .addParam("citime", String.valueOf(DeviceInfo2.getSessionCreateTime()));

    // hwt and grayv are optional and are added only when non-empty, unlike the fixed parameters
    // above, which are passed to addParam whatever their value.
    if (!TextUtils.isEmpty(pingbackContext.getExtraParams())) {
      pingback.addParam("hwt", pingbackContext.getExtraParams());
    }
    if (!TextUtils.isEmpty(pingbackContext.getSourceId())) {
      pingback.addParam("grayv", pingbackContext.getSourceId());
    }
    // Always reports success. Missing device values show up as empty strings rather than as a
    // failure.
    return true;
  }
}
