/*
 * Wraps reads of device identifiers, network details, clipboard contents, installed-package lists
 * and location behind a per-item gate, and records each result on a shared access object. Each
 * gated method gets its access object from PrivacyFields and asks PrivacyChecker.checkCondition
 * for a level. It stores that level with setValueStrategy, and when isLevelEnabled rejects the
 * level it returns what the object already yields instead of calling the system. Otherwise it
 * checks a runtime permission where one applies, calls the platform API and counts the call
 * through recordSystemApiCall. It then writes the value, the permission flag and a timestamp back
 * to the object and returns the object's getter result. All public methods except
 * getCurrentProcessName are static synchronized, so they run one at a time on the class lock.
 */
package com.velreren.baselib.privacy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velreren.baselib.privacy.config.CipherUtils;
import com.velreren.baselib.privacy.location.LocationCache;
import com.velreren.baselib.privacy.support.PrivacyUtils;
import com.velreren.baselib.privacy.support.Reflector;
import com.velreren.baselib.privacy.visit.ApplicationInfoAccess;
import com.velreren.baselib.privacy.visit.BasePrivacyAccess;
import com.velreren.baselib.privacy.visit.ClipDataAccess;
import com.velreren.baselib.privacy.visit.ClipDescriptionAccess;
import com.velreren.baselib.privacy.visit.IntAccess;
import com.velreren.baselib.privacy.visit.PackageInfoAccess;
import com.velreren.baselib.privacy.visit.StringAccess;

import org.velreren.android.debuglog.DebugLog;
import org.velreren.basecore.sp.CoreExceptionReporter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class PrivacyApi2 {
    private static String cachedValue="";

    /**
     * android.telephony.TelephonyManager#getDeviceId()
     * 需要READ_PHONE_STATE
     */
    @SuppressLint("MissingPermission")
    public static synchronized String getDeviceId(Context context){
        // Reads the device id through the shared gate. The level returned for this access object
        // decides whether the telephony API is called at all or the object's present value is
        // handed back unchanged.
        StringAccess stringAccess= PrivacyFields.getDeviceId();
        String value="";
        boolean hasPermission = false;
        // A null key makes the checker treat the item as a single value rather than a per-slot or
        // per-interface one.
        int level=PrivacyChecker.checkCondition(stringAccess,null);
        stringAccess.setValueStrategy(level);
        // When the level is rejected, the permission check and the platform call are both skipped,
        // and the object's current value is returned as it is.
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getValue();
        }
        // Permission is checked against the application context. Without READ_PHONE_STATE the
        // telephony call is skipped, and an empty string is stored with readWithPermission set to
        // false.
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasPermission){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
            if (telephonyManager!=null){
                // Any exception from the platform call is swallowed and leaves value as the empty
                // string, so a failed read is stored the same way as a missing one.
                try {
                    value=telephonyManager.getDeviceId();
                } catch (Exception e) {
                }
                // Recording happens after the try block whenever a TelephonyManager was obtained,
                // so the call is counted even when it threw.
                recordSystemApiCall(stringAccess,value);
            }
        }
        // Both null and the literal "unknown" (in any case) become empty, so callers see either a
        // real id or "". This mapping of "unknown" appears only in the two device-id methods.
        if (value==null ||  "unknown".equalsIgnoreCase(value)){
            value="";
        }
        // Permission flag, value and timestamp are all written before the read-back through
        // getValue. The returned string is therefore whatever the access object yields after the
        // update, not necessarily the raw platform value.
        stringAccess.setReadWithPermission(hasPermission);
        stringAccess.setValue(value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getValue();
    }

    /**
     * android.telephony.TelephonyManager#getDeviceId(int)
     * 需要READ_PHONE_STATE
     */
    @SuppressLint("MissingPermission")
    public static synchronized String getDeviceIdForSlot(Context context,int slotIndex){
        // Per-slot variant. Results go into the access object's extra values, keyed by the slot
        // index as a decimal string: slot 0 is stored under "0" and slot 1 under "1", so slots do
        // not overwrite each other.
        StringAccess stringAccess= PrivacyFields.getDeviceIdIndex();
        String value="";
        boolean hasPermission = false;
        String key=slotIndex+"";
        // The same slot key is passed to the checker, so the gate can decide separately for each
        // slot.
        int level=PrivacyChecker.checkCondition(stringAccess,key);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getExtraValue(key);
        }
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasPermission){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
            // getDeviceId(int) exists only from API 23. On older releases the call and its
            // recording are skipped, and "" is stored for the slot even when permission is held.
            if (telephonyManager!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                try {
                    value=telephonyManager.getDeviceId(slotIndex);
                } catch (Exception e) {
                }
                // The logged value has the form key=value; for slot 1 the record is "1=" followed
                // by the id, or just "1=" if the call failed.
                recordSystemApiCall(stringAccess,key+"="+value);
            }
        }
        if (value==null ||  "unknown".equalsIgnoreCase(value)){
            value="";
        }
        stringAccess.setReadWithPermission(hasPermission);
        stringAccess.putExtraValue(key,value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getExtraValue(key);
    }

    /**
     * android.telephony.TelephonyManager#getDeviceSoftwareVersion()
     * 需要READ_PHONE_STATE
     */
    @SuppressLint("MissingPermission")
    public static synchronized String getDeviceSoftwareVersion(Context context){
        // Same gate-and-store sequence as getDeviceId, except that only null is mapped to "". A
        // literal "unknown" is stored as it is.
        StringAccess stringAccess= PrivacyFields.getDeviceSoftwareVersion();
        String value="";
        boolean hasPermission = false;
        int level=PrivacyChecker.checkCondition(stringAccess,null);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getValue();
        }
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasPermission){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
            if (telephonyManager!=null){
                try {
                    value= telephonyManager.getDeviceSoftwareVersion();
                } catch (Exception e) {
                }
                recordSystemApiCall(stringAccess,value);
            }
        }
        if (value==null){
            value="";
        }
        stringAccess.setReadWithPermission(hasPermission);
        stringAccess.setValue(value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getValue();
    }

    /**
     * Returns the empty string for any interface name, without touching the network interfaces or
     * any access object.
     */
    public static synchronized String getMacAddressStub(String interfaceName) throws SocketException {
        return "";
    }

    /**
     * java.net.NetworkInterface#getHardwareAddress()
     * @param interfaceName 网卡名
     * @throws SocketException
     */
    public static synchronized String getMacAddressByInterface(String interfaceName) throws SocketException {
        // Resolves a hardware address for one interface name, first from values already stored on
        // the access object and then from the live interface list. A live read needs no permission
        // check and is always marked as made with permission.
        StringAccess stringAccess= PrivacyFields.getHardwareAddress();
        List<Map<String,String>> extrasValue=stringAccess.getExtrasValue();

        // 优先返回已缓存的有效MAC地址
        if (extrasValue!=null){
            if (DebugLog.isDebug()){
                DebugLog.infoArgs("PrivacyApi","interfaceName:",interfaceName," extrasValue:",extrasValue);
            }
            ListIterator<Map<String,String>> extras=extrasValue.listIterator();
            while (extras!=null && extras.hasNext()) {
                Map<String,String> extra=extras.next();
                // Null entries in the stored list are skipped, so one bad entry does not stop the
                // scan.
                if (extra==null){
                    continue;
                }
                Collection<String> phMacs=extra.values();
                for (String phMac:phMacs){
                    if (!TextUtils.isEmpty(phMac) && !PrivacyApi.FAKE_MAC_ADDRESSES.contains(phMac)) {
                        DebugLog.infoArgs("PrivacyApi","use cached PhMac:",phMac," interfaceName:",interfaceName);
                        return phMac;
                    }
                }
            }
        }
        String value="";
        int level=PrivacyChecker.checkCondition(stringAccess,interfaceName);
        stringAccess.setValueStrategy(level);
        // When the gate rejects the level, the value stored for this interface key is returned and
        // the interfaces are never enumerated.
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getExtraValue(interfaceName);
        }
        Enumeration<NetworkInterface> interfaces=null;
        // A failure while listing interfaces is reported and leaves interfaces null. The loop then
        // does not run, and an empty address is stored for this interface.
        try {
            interfaces= NetworkInterface.getNetworkInterfaces();
        } catch (Exception e) {
                CoreExceptionReporter.report(e);
        }
        NetworkInterface networkInterface;
        String name;
        byte[] macBytes;
        StringBuilder macBufs;
        while (interfaces!=null && interfaces.hasMoreElements()){
            networkInterface=interfaces.nextElement();
            name=networkInterface.getName();
            // Only an interface whose name equals interfaceName exactly is used. A null
            // interfaceName matches nothing, so the result stays empty.
            if (TextUtils.isEmpty(name) || !name.equals(interfaceName)){
                continue;
            }
            macBytes=networkInterface.getHardwareAddress();
            // An interface that reports no hardware address is skipped, and the loop goes on to
            // the remaining interfaces.
            if (macBytes==null|| macBytes.length==0){
                continue;
            }
            macBufs=new StringBuilder();
            // Each byte becomes two upper-case hex digits plus a colon. Formatter treats a
            // negative byte as unsigned, so the bytes 2, 0, -86 give "02:00:AA:".
            for (byte b:macBytes){
                macBufs.append(String.format("%02X:", b));
            }
            // Drops the trailing colon, turning "02:00:AA:" into "02:00:AA". The length check
            // guards an empty builder.
            if (macBufs.length()>0){
                macBufs.deleteCharAt(macBufs.length()-1);
            }
            value= macBufs.toString();
            // Stops at the first matching interface that has an address, so at most one address is
            // formatted.
            break;
        }
        if ( TextUtils.isEmpty(value)){
            value="";
        }
        // The call is recorded even when no interface matched, with an empty value part, for
        // example "wlan0=".
        recordSystemApiCall(stringAccess,interfaceName+"="+value);
        stringAccess.setReadWithPermission(true);
        // Storing under interfaceName lets the cached scan above return this address on later
        // calls, unless it is empty or one of the listed fake addresses.
        stringAccess.putExtraValue(interfaceName,value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getExtraValue(interfaceName);
    }

    /**
     * android.telephony.TelephonyManager#getImei()
     * 需要READ_PHONE_STATE
     */
    @SuppressLint("MissingPermission")
    public static synchronized String getImei(Context context){
        // Reads the IMEI through the gate. getImei() exists only from API 26, so on older releases
        // nothing is called or recorded and "" is stored.
        StringAccess stringAccess= PrivacyFields.getImei();
        String value="";
        boolean hasPermission = false;
        int level=PrivacyChecker.checkCondition(stringAccess,null);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getValue();
        }
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasPermission){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
            if (telephonyManager!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                try {
                    value= telephonyManager.getImei();
                } catch (Exception e) {
                }
                recordSystemApiCall(stringAccess,value);
            }
        }
        if (value==null){
            value="";
        }
        stringAccess.setReadWithPermission(hasPermission);
        stringAccess.setValue(value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getValue();
    }

    /**
     * android.telephony.TelephonyManager#getImei(int)
     * 需要READ_PHONE_STATE
     */
    @SuppressLint("MissingPermission")
    public static synchronized String getImeiForSlot(Context context,int slotIndex){
        // Per-slot IMEI, stored under the decimal slot key like the other slot methods, with the
        // same API 26 floor.
        StringAccess stringAccess= PrivacyFields.getImeiIndex();
        String value="";
        String key=slotIndex+"";
        boolean hasPermission = false;
        int level=PrivacyChecker.checkCondition(stringAccess,key);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getExtraValue(key);
        }
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasPermission){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
            if (telephonyManager!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                try {
                    value=telephonyManager.getImei(slotIndex);
                } catch (Exception e) {
                }
                recordSystemApiCall(stringAccess,key+"="+value);
            }
        }
        if (value==null){
            value="";
        }
        stringAccess.setReadWithPermission(hasPermission);
        stringAccess.putExtraValue(key,value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getExtraValue(key);
    }

    /**
     * android.telephony.TelephonyManager#getLine1Number()
     * 需要READ_PHONE_STATE
     */
    @SuppressLint("MissingPermission")
    public static synchronized String getLine1Number(Context context){
        // Reads the phone number. Like the other single-value telephony methods, it maps only null
        // to "" and stores the result on its access object.
        StringAccess stringAccess= PrivacyFields.getLine1Number();
        String value="";
        boolean hasPermission = false;
        int level=PrivacyChecker.checkCondition(stringAccess,null);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getValue();
        }
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasPermission){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
            if (telephonyManager!=null){
                try {
                    value=telephonyManager.getLine1Number();
                } catch (Exception e) {
                }
                recordSystemApiCall(stringAccess,value);
            }
        }
        if (value==null){
            value="";
        }
        stringAccess.setReadWithPermission(hasPermission);
        stringAccess.setValue(value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getValue();
    }

    /**
     * android.telephony.TelephonyManager#getMeid()
     * 需要READ_PHONE_STATE
     */
    @SuppressLint("MissingPermission")
    public static synchronized String getMeid(Context context){
        // Reads the MEID, limited to API 26 and later in the same way as getImei.
        StringAccess stringAccess= PrivacyFields.getMeid();
        String value="";
        boolean hasPermission = false;
        int level=PrivacyChecker.checkCondition(stringAccess,null);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getValue();
        }
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasPermission){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
            if (telephonyManager!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                try {
                    value= telephonyManager.getMeid();
                } catch (Exception e) {
                }
                recordSystemApiCall(stringAccess,value);
            }
        }
        if (value==null){
            value="";
        }
        stringAccess.setReadWithPermission(hasPermission);
        stringAccess.setValue(value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getValue();
    }

    /**
     * android.telephony.TelephonyManager#getMeid(int)
     * 需要READ_PHONE_STATE
     */
    @SuppressLint("MissingPermission")
    public static synchronized String getMeidForSlot(Context context,int slotIndex){
        // Per-slot MEID, keyed by the decimal slot index and limited to API 26 and later.
        StringAccess stringAccess= PrivacyFields.getMeidIndex();
        String value="";
        String key=slotIndex+"";
        boolean hasPermission = false;
        int level=PrivacyChecker.checkCondition(stringAccess,key);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getExtraValue(key);
        }
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasPermission){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
            if (telephonyManager!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                try {
                    value=telephonyManager.getMeid(slotIndex);
                } catch (Exception e) {
                }
                recordSystemApiCall(stringAccess,key+"="+value);
            }
        }
        if (value==null){
            value="";
        }
        stringAccess.setReadWithPermission(hasPermission);
        stringAccess.putExtraValue(key,value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getExtraValue(key);
    }

    /**
     * android.telephony.TelephonyManager#getNetworkType()
     * 需要READ_PHONE_STATE
     */

    @SuppressLint("MissingPermission")
    public static synchronized int getNetworkType(Context context){
        // The fallback here is -1 rather than "". A missing permission, a null TelephonyManager or
        // a thrown call all leave -1 for fixNetworkType to handle.
        IntAccess intAccess= PrivacyFields.getNetworkType();
        int value=-1;
        boolean hasPermission = false;
        int level=PrivacyChecker.checkCondition(intAccess,null);
        intAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return intAccess.getValue();
        }
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasPermission){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
            if (telephonyManager!=null){
                try {
                    value= telephonyManager.getNetworkType();
                } catch (Exception e) {
                }
                // The int is turned into text only for the log record; -1, for example, is
                // recorded as "-1".
                recordSystemApiCall(intAccess,value+"");
            }
        }

        // fixNetworkType runs on every path past the gate, including when permission is missing,
        // and its result is what gets stored and returned.
        value= PrivacyUtils.fixNetworkType(context,value);

        intAccess.setReadWithPermission(hasPermission);
        intAccess.setValue(value);
        intAccess.setTimeStamp(System.currentTimeMillis());
        return intAccess.getValue();
    }

    /**
     * android.telephony.TelephonyManager#getSimSerialNumber()
     * 需要READ_PHONE_STATE
     */
    @SuppressLint("MissingPermission")
    public static synchronized String getSimSerialNumber(Context context){
        // Reads the SIM serial number, with the same permission check, null mapping and storage
        // order as getLine1Number.
        StringAccess stringAccess= PrivacyFields.getSimSerialNumber();
        String value="";
        boolean hasPermission = false;
        int level=PrivacyChecker.checkCondition(stringAccess,null);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getValue();
        }
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasPermission){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
            if (telephonyManager!=null){
                try {
                    value= telephonyManager.getSimSerialNumber();
                } catch (Exception e) {
                }
                recordSystemApiCall(stringAccess,value);
            }
        }
        if (value==null){
            value="";
        }
        stringAccess.setReadWithPermission(hasPermission);
        stringAccess.setValue(value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getValue();
    }

    /**
     * android.telephony.TelephonyManager#getSubscriberId()
     * 需要READ_PHONE_STATE
     */
    @SuppressLint("MissingPermission")
    public static synchronized String getSubscriberId(Context context){
        // Reads the subscriber id under READ_PHONE_STATE and stores it as the single value of its
        // access object.
        StringAccess stringAccess= PrivacyFields.getSubscriberId();
        String value="";
        boolean hasPermission = false;
        int level=PrivacyChecker.checkCondition(stringAccess,null);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getValue();
        }
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasPermission){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
            if (telephonyManager!=null){
                try {
                    value=telephonyManager.getSubscriberId();
                } catch (Exception e) {
                }
                recordSystemApiCall(stringAccess,value);
            }
        }
        if (value==null){
            value="";
        }
        stringAccess.setReadWithPermission(hasPermission);
        stringAccess.setValue(value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getValue();
    }

    /**
     * android.telephony.TelephonyManager#getSubscriberId(int)
     * 需要READ_PHONE_STATE
     */
    @SuppressLint("MissingPermission")
    public static synchronized String getSubscriberIdForSlot(Context context,int slotIndex){
        // Per-slot subscriber id, obtained by reflection on the runtime TelephonyManager class
        // rather than by a direct call.
        StringAccess stringAccess= PrivacyFields.getSubscriberIdIndex();
        String value="";
        String key=slotIndex+"";
        boolean hasPermission = false;
        int level=PrivacyChecker.checkCondition(stringAccess,key);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getExtraValue(key);
        }
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasPermission){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
            if (telephonyManager!=null){
                try {
                    // Looks up getSubscriberId(int) on the concrete manager class and invokes it.
                    // If the method is absent, access is refused or the call returns null, the
                    // exception (including the NullPointerException from toString on null) is
                    // swallowed and value stays "".
                    value= Class.forName(telephonyManager.getClass().getName()).getMethod
                            ("getSubscriberId", int.class).invoke(telephonyManager, slotIndex).toString();
                } catch (Exception e) {
                }
                recordSystemApiCall(stringAccess,key+"="+value);
            }
        }
        if (value==null){
            value="";
        }
        stringAccess.setReadWithPermission(hasPermission);
        stringAccess.putExtraValue(key,value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getExtraValue(key);
    }

    /**
     * android.telephony.TelephonyManager#getVoiceMailNumber()
     * 需要READ_PHONE_STATE
     */
    @SuppressLint("MissingPermission")
    public static synchronized String getVoiceMailNumber(Context context){
        // Reads the voice-mail number, gated and stored like the other single-value telephony
        // reads.
        StringAccess stringAccess= PrivacyFields.getVoiceMailNumber();
        String value="";
        boolean hasPermission = false;
        int level=PrivacyChecker.checkCondition(stringAccess,null);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getValue();
        }
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasPermission){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
            if (telephonyManager!=null){
                try {
                    value=telephonyManager.getVoiceMailNumber();
                } catch (Exception e) {
                }
                recordSystemApiCall(stringAccess,value);
            }
        }
        if (value==null){
            value="";
        }
        stringAccess.setReadWithPermission(hasPermission);
        stringAccess.setValue(value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getValue();
    }

    /**
     * android.net.wifi.WifiInfo#getMacAddress()
     * 需要ACCESS_WIFI_STATE
     */
    @SuppressLint("MissingPermission")
    public static synchronized String getWifiMacAddress(Context context){
        // Reads the Wi-Fi MAC address, gated on ACCESS_WIFI_STATE, with the WifiManager taken from
        // the application context. The platform calls here are not inside a try block, so an
        // exception from them reaches the caller.
        StringAccess stringAccess= PrivacyFields.getWifiMacAddress();
        String value="";
        boolean hasPermission = false;
        int level=PrivacyChecker.checkCondition(stringAccess,null);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getValue();
        }
        hasPermission=PrivacyUtils.hasPermission(context.getApplicationContext(), Manifest.permission.ACCESS_WIFI_STATE);
        if (hasPermission){
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager!=null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo!=null){
                    value=wifiInfo.getMacAddress();
                }
                // Recorded whenever a WifiManager exists, even if getConnectionInfo returned null
                // and value stayed "".
                recordSystemApiCall(stringAccess,value);
            }
        }
        if (value==null){
            value="";
        }
        stringAccess.setReadWithPermission(hasPermission);
        stringAccess.setValue(value);
        stringAccess.setTimeStamp(System.currentTimeMillis());
        return stringAccess.getValue();
    }

    /**
     * android.provider.Settings.Secure#getString()
     * 无需特殊权限
     */
    public static synchronized String getAndroidId(Context context){
        // Reading the Android id needs no permission. An empty or null result counts as invalid
        // and is neither recorded nor stored.
        StringAccess stringAccess= PrivacyFields.getAndroidId();
        String value="";
        boolean invalidValue = true;
        int level=PrivacyChecker.checkCondition(stringAccess,null);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getValue();
        }
        try {
            // An exception from the settings lookup is reported and leaves value as "", so the
            // invalid branch is taken.
            value= Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            CoreExceptionReporter.report(e);
        }
        invalidValue = TextUtils.isEmpty(value);
        if (!invalidValue){
            recordSystemApiCall(stringAccess,value);
            stringAccess.setReadWithPermission(true);
            stringAccess.setValue(value);
            stringAccess.setTimeStamp(System.currentTimeMillis());
            return stringAccess.getValue();
        }
        // On the invalid path the access object keeps its earlier value and timestamp, but the
        // caller gets "" rather than that earlier value.
        logInvalidValue(stringAccess.getVisitTag());
        return "";
    }

    /**
     * android.content.ClipboardManager#getPrimaryClip()
     */
    public static synchronized ClipData getPrimaryClip2(Context context) {
        // Reads the primary clip. A result counts as valid only if no exception occurred, so a
        // null clip from an empty clipboard is still recorded and stored.
        ClipDataAccess clipAccess=PrivacyFields.getPrimaryClip();
        ClipData value=null;
        boolean invalidValue = true;
        int level=PrivacyChecker.checkCondition(clipAccess,null);
        clipAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return clipAccess.getValue();
        }
        try {
            // A null ClipboardManager causes a NullPointerException on the next line. The catch
            // reports it and invalidValue stays true.
            ClipboardManager clipboardManager= (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            value=clipboardManager.getPrimaryClip();
            invalidValue=false;
        } catch (Exception e) {
            CoreExceptionReporter.report(e);
        }
        if (!invalidValue){
            recordSystemApiCall(clipAccess,value);
            clipAccess.setReadWithPermission(true);
            clipAccess.setValue(value);
            clipAccess.setTimeStamp(System.currentTimeMillis());
            return clipAccess.getValue();
        }
        // On failure this returns null and leaves the stored value untouched.
        logInvalidValue(clipAccess.getVisitTag());
        return null;
    }

    /**
     * android.content.ClipboardManager#getPrimaryClipDescription()
     */
    public static synchronized ClipDescription getPrimaryClipDescription2(Context context) {
        // Same flow as getPrimaryClip2, applied to the clip description; a null description is
        // stored as a valid result.
        ClipDescriptionAccess clipDescriptionAccess=PrivacyFields.getPrimaryClipDescription();
        ClipDescription value=null;
        boolean invalidValue = true;
        int level=PrivacyChecker.checkCondition(clipDescriptionAccess,null);
        clipDescriptionAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return  clipDescriptionAccess.getValue();
        }
        try {
            ClipboardManager clipboardManager= (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            value=clipboardManager.getPrimaryClipDescription();
            invalidValue=false;
        } catch (Exception e) {
            CoreExceptionReporter.report(e);
        }
        if (!invalidValue){
            recordSystemApiCall(clipDescriptionAccess,value);
            clipDescriptionAccess.setReadWithPermission(true);
            clipDescriptionAccess.setValue(value);
            clipDescriptionAccess.setTimeStamp(System.currentTimeMillis());
            return clipDescriptionAccess.getValue();
        }
        logInvalidValue(clipDescriptionAccess.getVisitTag());
        return null;
    }

    /**
     * android.content.pm.PackageManager#getInstalledPackages()
     */
    public static synchronized List<PackageInfo> getInstalledPackages2(Context context, int flags) {
        // Reads the installed-package list. Any call that does not throw counts as valid, and a
        // null list is replaced with an empty ArrayList before storing, so the stored value on
        // this path is never null.
        PackageInfoAccess packageInfoAccess=PrivacyFields.getInstalledPackages();
        List<PackageInfo> value=null;
        boolean invalidValue = true;
        int level=PrivacyChecker.checkCondition(packageInfoAccess,null);
        packageInfoAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return packageInfoAccess.getValue();
        }
        try {
            // flags are passed to PackageManager unchanged.
            value=context.getPackageManager().getInstalledPackages(flags);
            invalidValue=false;
        } catch (Exception e) {
            CoreExceptionReporter.report(e);
        }
        if (!invalidValue){
            recordSystemApiCall(packageInfoAccess,value);
            packageInfoAccess.setReadWithPermission(true);
            packageInfoAccess.setValue(value==null?new ArrayList<PackageInfo>():value);
            packageInfoAccess.setTimeStamp(System.currentTimeMillis());
            return packageInfoAccess.getValue();
        }
        // A thrown call returns a new empty list and leaves the stored list as it was.
        logInvalidValue(packageInfoAccess.getVisitTag());
        return new ArrayList<>();
    }

    /**
     * android.content.pm.PackageManager#getInstalledApplications()
     */
    public static synchronized List<ApplicationInfo> getInstalledApplications2(Context context, int flags) {
        // Same flow as getInstalledPackages2, applied to applications, including the
        // null-to-empty-list replacement and the new empty list on failure.
        ApplicationInfoAccess applicationInfoAccess=PrivacyFields.getInstalledApplications();
        List<ApplicationInfo> value=null;
        boolean invalidValue = true;
        int level=PrivacyChecker.checkCondition(applicationInfoAccess,null);
        applicationInfoAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return  applicationInfoAccess.getValue();
        }
        try {
            value=  context.getPackageManager().getInstalledApplications(flags);
            invalidValue=false;
        } catch (Exception e) {
            CoreExceptionReporter.report(e);
        }
        if (!invalidValue){
            recordSystemApiCall(applicationInfoAccess,value);
            applicationInfoAccess.setReadWithPermission(true);
            applicationInfoAccess.setValue(value==null?new ArrayList<ApplicationInfo>():value);
            applicationInfoAccess.setTimeStamp(System.currentTimeMillis());
            return applicationInfoAccess.getValue();
        }
        logInvalidValue(applicationInfoAccess.getVisitTag());
        return new ArrayList<>();
    }

    /**
     * 获取加密后的定位
     */
    public static synchronized String getEncryptedLocation(Context context) {
        // Location is not gated by PrivacyChecker. Coordinates come from LocationCache first, and
        // from the "default_sharePreference" preferences only when either cached coordinate is
        // empty.
        String longtitude = LocationCache.getLongitude();
        String latitude = LocationCache.getLatitude();
        if (TextUtils.isEmpty(longtitude) || TextUtils.isEmpty(latitude)) {
            // Both coordinates are replaced together from preferences, so a cached longitude is
            // never paired with a stored latitude.
            SharedPreferences sharedPreferences = context.getSharedPreferences("default_sharePreference", Context.MODE_PRIVATE);
            longtitude = sharedPreferences.getString("key_system_location_longitude", "");
            latitude = sharedPreferences.getString("key_system_location_latitude", "");
        }
        // Both coordinates must be non-empty after the fallback; otherwise "" is returned and
        // nothing is encrypted.
        if (TextUtils.isEmpty(longtitude) || TextUtils.isEmpty(latitude)) {
            return "";
        } else {
            // The plaintext is the longitude, a comma, then the latitude, for example
            // "116.39,39.91", encrypted with the key and IV that CipherUtils supplies.
            return CipherUtils.encrypt(longtitude + "," + latitude, CipherUtils.getKey(), CipherUtils.getIv());
        }
    }

    /**
     * 获取加密后的BI定位
     */
    public static synchronized String getEncryptedBiLocation(Context context) {
        // BI variant. It reads the separate BI coordinates from LocationCache and falls back to
        // the "bi4sdk" preferences under the same both-or-neither rule.
        String longtitude = LocationCache.getBiLongitude();
        String latitude = LocationCache.getBiLatitude();
        if (TextUtils.isEmpty(longtitude) || TextUtils.isEmpty(latitude)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("bi4sdk", Context.MODE_PRIVATE);
            longtitude = sharedPreferences.getString("BI_LOCATION_LONGTI", "");
            latitude = sharedPreferences.getString("BI_LOCATION_LATI", "");
        }
        if (TextUtils.isEmpty(longtitude) || TextUtils.isEmpty(latitude)) {
            return "";
        } else {
            // Uses the same CipherUtils key, IV and "longitude,latitude" layout as
            // getEncryptedLocation.
            return CipherUtils.encrypt(longtitude + "," + latitude, CipherUtils.getKey(), CipherUtils.getIv());
        }
    }

    /**
     * 获取当前进程名
     */
    public static String getCurrentProcessName(Context context) {
        // Process-name lookup, neither synchronized nor gated. On API 28 and later the result of
        // Application.getProcessName() is returned directly, without an empty check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            DebugLog.infoArgs("PrivacyApi", "getCurrentProcessName#Application.getProcessName:", name);
            return name;
        }

        // Before API 28 the name is first read reflectively from the activity thread. A null or
        // empty result falls through to the next source.
        String name = getProcessNameFromBoundApplication();
        if (!TextUtils.isEmpty(name)) {
            DebugLog.infoArgs("PrivacyApi", "getCurrentProcessName#getProcessNameFromBoundApplication:", name);
            return name;
        }

        //1)通过/proc/pid/cmdline来获取进程名
        FileReader fr = null;
        BufferedReader br = null;
        try {
            // The path is built from this process's pid, for example /proc/1234/cmdline.
            fr = new FileReader(String.format("/proc/%d/cmdline", Process.myPid()));
            br = new BufferedReader(fr);
            // trim() also drops trailing NUL bytes read from the file, because it strips every
            // leading and trailing character at or below U+0020.
            name= br.readLine().trim();
        } catch (IOException e) {
            CoreExceptionReporter.report(e);
        } finally {
            // Both readers are closed in finally, whether or not the read succeeded.
            PrivacyUtils.closeQuietly(br);
            PrivacyUtils.closeQuietly(fr);
        }
        // This is logged even when the name is empty, just before falling through to
        // ActivityManager.
        DebugLog.infoArgs("PrivacyApi", "getCurrentProcessName#cmdline:", name);
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        //2)通过ActivityManager
        int pid = android.os.Process.myPid();
        // Last resort: search the running app processes for an entry whose pid equals this
        // process's pid.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            try {
                if(activityManager.getRunningAppProcesses()!= null ){
                    // getRunningAppProcesses is called twice, once for the null test and once for
                    // the copy, and the loop walks its own ArrayList copy.
                    List<ActivityManager.RunningAppProcessInfo>  processList = new ArrayList<>(activityManager.getRunningAppProcesses());
                    for (RunningAppProcessInfo appProcess : processList) {
                        if (appProcess != null && appProcess.pid == pid) {
                            name = appProcess.processName;
                            DebugLog.infoArgs("PrivacyApi", "getCurrentProcessName#getRunningAppProcesses:", name);
                            return name;
                        }
                    }
                }
            } catch (NullPointerException  e) {
                // NullPointerException and other runtime exceptions are reported the same way,
                // after which the method returns "".
                CoreExceptionReporter.report(e);
            } catch (RuntimeException e) {
                CoreExceptionReporter.report(e);
            }
        }

        //3)都获取不到时返回空
        return "";
    }

    /**
     * 通过反射获取mBoundApplication中的进程名
     */
    private static String getProcessNameFromBoundApplication() {
        // Walks the static field sCurrentActivityThread of android.app.ActivityThread, then its
        // mBoundApplication, then that object's processName. A reflection failure is reported and
        // gives null, and so does a result that is not a String.
        try {
            Object processName = Reflector.of((Object) Reflector.of((Object) Reflector.of("android.app.ActivityThread")
                    .getField("sCurrentActivityThread")).getField("mBoundApplication")).getField("processName");
            if (processName instanceof String) {
                return (String) processName;
            }
        } catch (Reflector.ReflectException e) {
            CoreExceptionReporter.report(e);
        }
        return null;
    }

    /**
     * 获取WiFi ssid
     *
     * @return WiFi ssid
     */
    public static synchronized String getWifiSsid(Context context) {
        // Reads the SSID through the gate. ACCESS_WIFI_STATE is checked with
        // context.checkPermission for this process's pid and uid, not through PrivacyUtils.
        StringAccess stringAccess = PrivacyFields.getSsid();

        String result = "";
        boolean isFindValue = false;

        int level=PrivacyChecker.checkCondition(stringAccess,null);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getValue();
        }

        // isFindValue first holds the permission result and is later reused as the found-value
        // flag. A RuntimeException from the check counts as not granted.
        try {
            isFindValue = context.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            isFindValue = false;
        }

        if (isFindValue) {
            final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo info = null;
                try {
                    info = wm.getConnectionInfo();
                } catch (Exception e) {
                    CoreExceptionReporter.report(e);
                }

                // An empty or null SSID counts as not found. The SSID is kept as WifiInfo returns
                // it, which for a UTF-8 name includes the surrounding double quotes.
                if (info != null && !TextUtils.isEmpty(info.getSSID())) {
                    result = info.getSSID();
                    isFindValue = true;
                } else {
                    isFindValue = false;
                }
            } else {
                isFindValue = false;
            }
        }

        // Only a found, non-empty SSID is recorded and stored. Otherwise "" is returned and the
        // stored value is left alone.
        if (isFindValue) {
            recordSystemApiCall(stringAccess, result);
            stringAccess.setReadWithPermission(true);
            stringAccess.setValue(result);
            stringAccess.setTimeStamp(System.currentTimeMillis());
            return stringAccess.getValue();
        }
        logInvalidValue(stringAccess.getVisitTag());
        return "";
    }

    /**
     * 获取WiFi bssid
     *
     * @return WiFi bssid
     */
    public static synchronized String getWifiBssid(Context context) {
        // Reads the BSSID with the same permission check, flag reuse and store-only-on-success
        // rule as getWifiSsid.
        StringAccess stringAccess = PrivacyFields.getBssid();

        String result = "";
        boolean isFindValue = false;

        int level=PrivacyChecker.checkCondition(stringAccess,null);
        stringAccess.setValueStrategy(level);
        if (!PrivacyChecker.isLevelEnabled(level)){
            return stringAccess.getValue();
        }

        try {
            isFindValue = context.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            isFindValue = false;
        }

        if (isFindValue) {
            final WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo info = null;
                try {
                    info = wm.getConnectionInfo();
                } catch (Exception e) {
                    CoreExceptionReporter.report(e);
                }

                // The BSSID is taken as WifiInfo reports it; a null or empty one leads to the ""
                // result.
                if (info != null && !TextUtils.isEmpty(info.getBSSID())) {
                    result = info.getBSSID();
                    isFindValue = true;
                } else {
                    isFindValue = false;
                }
            } else {
                isFindValue = false;
            }
        }

        if (isFindValue) {
            recordSystemApiCall(stringAccess, result);
            stringAccess.setReadWithPermission(true);
            stringAccess.setValue(result);
            stringAccess.setTimeStamp(System.currentTimeMillis());
            return stringAccess.getValue();
        }
        logInvalidValue(stringAccess.getVisitTag());
        return "";
    }

    /**
     * Increments the call counter on the access object. In debug builds it also logs the visit
     * tag, the running count, the value and the current thread.
     */
    private static void recordSystemApiCall(BasePrivacyAccess privacyAccess, Object value) {
        privacyAccess.incrementCallNumber();
        if (DebugLog.isDebug()) {
            DebugLog.error("PrivacyApi", "callSystemApi:", privacyAccess.getVisitTag()," callNumber:",privacyAccess.getCallNumber(), " value:",value,"   "+Thread.currentThread());
        }
    }

    /**
     * Debug-only log for reads that produced no usable value. Callers pass the access object's
     * visit tag as methodName.
     */
    private static void logInvalidValue(String methodName) {
        if (DebugLog.isDebug()) {
            DebugLog.error("PrivacyApi", "callInValidValue, methodName:", methodName);
        }
    }
}
