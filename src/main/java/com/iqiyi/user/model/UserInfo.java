/*
 * Models a user and the login result and moves both between components as Parcelables. UserInfo
 * holds identity strings, a UserStatus, a download counter, an extras map and a LoginResponse.
 * LoginResponse in turn holds account fields, four single membership records and a list of
 * VipListBean records. Each parcelable type writes its fields in a fixed order in writeToParcel
 * and reads them back in that same order in its Parcel constructor, so the two must be edited
 * together. BaseVip supplies the shared membership fields and a toString whose label each subclass
 * picks through getVipType.
 */
package com.iqiyi.user.model;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserInfo implements Parcelable {

    private int userId;
    private String nickname;
    private String token;
    private String lastUname;


    /**
     * Defaults to LOGOUT for a new object; after unparceling it holds whatever status was sent,
     * which may be null.
     */
    private UserStatus userStatus = UserStatus.LOGOUT;

    private LoginResponse loginResponse;

    private String avatar;

    private String email;

    private String phone;

    private int currentDayDownloadCount;

    /**
     * Sent as one Serializable object, so every value put here must itself be Serializable, or
     * writeSerializable throws a RuntimeException during writeToParcel.
     */
    public HashMap<String, Object> extras = new HashMap<String, Object>();

    /**
     * 登录用户的状态
     */
    public enum UserStatus {
        /**
         * The parcel stores the ordinal of these constants, so reordering them or inserting one
         * before the end changes which status a written number is read back as.
         */
        LOGOUT, LOGIN, LOGOUT_FROMUSER, LOGOUT_LOGOUT;
    }


    public UserInfo() {
    }

    /**
     * Reads in the same order writeToParcel writes, where avatar comes before lastUname although
     * the fields are declared the other way; the write order is the one to keep, not the
     * declaration order.
     */
    protected UserInfo(Parcel in) {
        userId = in.readInt();
        nickname = in.readString();
        token = in.readString();
        avatar = in.readString();
        lastUname = in.readString();
        email = in.readString();
        phone = in.readString();
        int userInfoInt = in.readInt();
        // -1 is the marker writeToParcel uses for a null status; any other value indexes
        // UserStatus.values(), so 1 gives LOGIN and an out-of-range number throws
        // ArrayIndexOutOfBoundsException.
        userStatus = userInfoInt == -1 ? null : UserStatus.values()[userInfoInt];
        loginResponse = in.readParcelable(LoginResponse.class.getClassLoader());
        currentDayDownloadCount = in.readInt();
        // readSerializable returns null when null was written, so extras can be null after
        // unparceling; a serialized object that is not a HashMap ends in ClassCastException here.
        extras = (HashMap<String, Object>) in.readSerializable();
    }




    @Override
    public String toString() {
        // Prints only lastUname, status, the login response and the download count; userId,
        // nickname, token, avatar, email, phone and extras are left out of the text.
        return "UserInfo [mLastUname=" + lastUname + ", userStatus=" + userStatus
                + ", mLoginResponse=" + loginResponse
                + ", currentDayDownloadCount=" + currentDayDownloadCount + "]";
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adding a field means writing it here and reading it in the Parcel constructor at the same
     * position, or every value after it is read misaligned.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeString(nickname);
        dest.writeString(token);
        dest.writeString(avatar);
        dest.writeString(lastUname);
        dest.writeString(email);
        dest.writeString(phone);
        // Encodes the enum as its ordinal, with -1 for null, which the Parcel constructor decodes
        // back; for example LOGOUT_FROMUSER is written as 2.
        dest.writeInt(userStatus == null ? -1 : userStatus.ordinal());
        // Passes flags on to the nested LoginResponse; writeParcelable also records the class name
        // so readParcelable can locate the matching CREATOR.
        dest.writeParcelable(loginResponse, flags);
        dest.writeInt(currentDayDownloadCount);
        dest.writeSerializable(extras);
    }



    /**
     * Used by the Parcel machinery and by readParcelable in CommunicationMessage to rebuild a
     * UserInfo; newArray only allocates an empty typed array.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * Has no Parcelable code of its own, so each subclass writes and reads these fields itself and
     * decides which of them travel.
     */
    private static class BaseVip {
        public String code;
        public String msg;
        public String level;
        public String status;
        public String payType;             // pay_type
        public String name;
        public String vType;               // v_type
        public String type;
        public String deadline;
        public String extraField;          // 扩展字段
        public String autoRenew;           // 是否自动续费
        public String channel;             //渠道ID
        public String paidSign;
        public String yearExpire;
        public String extraField2;
        /**
         * Only VipListBean parcels this field and compares it in equals; elsewhere it keeps its
         * default of 0.
         */
        public long longestDeadline;

        /**
         * 子类可重写本方法修改输出内容
         */
        protected String getVipType() {
            return "BaseVip";
        }

        @Override
        public String toString() {
            // Dispatched to the subclass, so a FunVip prints as "FunVip [code=...]"; extraField
            // and extraField2 are not part of this text.
            String vipType = getVipType();
            return vipType + " [code=" + code + ", msg=" + msg + ", level=" + level + ", status=" + status + ", pay_type="
                    + payType + ", name=" + name + ", v_type=" + vType + ", type=" + type + ", deadline=" + deadline
                    + ", channel=" + channel + ", autoRenew=" + autoRenew + "，paidSign=" + paidSign + ", yearExpire=" + yearExpire + ", longestDeadline=" + longestDeadline +  "]";
        }
    }

    /**
     * Parcels twelve of the BaseVip strings, code through channel in declaration order; paidSign,
     * yearExpire, extraField2 and longestDeadline are not written, so after unparceling they hold
     * null or 0.
     */
    public static class FunVip extends BaseVip implements Parcelable {

        @Override
        protected String getVipType() {
            return "FunVip";
        }

        public FunVip() {

        }

        /**
         * One readString per field, in the same order as writeToParcel below.
         */
        protected FunVip(Parcel in) {
            code = in.readString();
            msg = in.readString();
            level = in.readString();
            status = in.readString();
            payType = in.readString();
            name = in.readString();
            vType = in.readString();
            type = in.readString();
            deadline = in.readString();
            extraField = in.readString();
            autoRenew = in.readString();
            channel = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * flags goes unused because every field here is a plain string.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(msg);
            dest.writeString(level);
            dest.writeString(status);
            dest.writeString(payType);
            dest.writeString(name);
            dest.writeString(vType);
            dest.writeString(type);
            dest.writeString(deadline);
            dest.writeString(extraField);
            dest.writeString(autoRenew);
            dest.writeString(channel);
        }

        public static final Creator<FunVip> CREATOR = new Creator<FunVip>() {
            @Override
            public FunVip createFromParcel(Parcel in) {
                return new FunVip(in);
            }

            @Override
            public FunVip[] newArray(int size) {
                return new FunVip[size];
            }
        };
    }

    /**
     * Uses the same twelve-field parcel layout and order as FunVip; only the label from getVipType
     * differs.
     */
    public static class TennisVip extends BaseVip implements Parcelable {

        @Override
        protected String getVipType() {
            return "TennisVip";
        }

        public TennisVip() {
        }

        protected TennisVip(Parcel in) {
            code = in.readString();
            msg = in.readString();
            level = in.readString();
            status = in.readString();
            payType = in.readString();
            name = in.readString();
            vType = in.readString();
            type = in.readString();
            deadline = in.readString();
            extraField = in.readString();
            autoRenew = in.readString();
            channel = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(msg);
            dest.writeString(level);
            dest.writeString(status);
            dest.writeString(payType);
            dest.writeString(name);
            dest.writeString(vType);
            dest.writeString(type);
            dest.writeString(deadline);
            dest.writeString(extraField);
            dest.writeString(autoRenew);
            dest.writeString(channel);
        }

        public static final Creator<TennisVip> CREATOR = new Creator<TennisVip>() {
            @Override
            public TennisVip createFromParcel(Parcel in) {
                return new TennisVip(in);
            }

            @Override
            public TennisVip[] newArray(int size) {
                return new TennisVip[size];
            }
        };
    }

    /**
     * Uses the same twelve-field parcel layout and order as FunVip, labeled SportVip in toString.
     */
    public static class SportVip extends BaseVip implements Parcelable {

        @Override
        protected String getVipType() {
            return "SportVip";
        }

        public SportVip() {
        }

        protected SportVip(Parcel in) {
            code = in.readString();
            msg = in.readString();
            level = in.readString();
            status = in.readString();
            payType = in.readString();
            name = in.readString();
            vType = in.readString();
            type = in.readString();
            deadline = in.readString();
            extraField = in.readString();
            autoRenew = in.readString();
            channel = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(msg);
            dest.writeString(level);
            dest.writeString(status);
            dest.writeString(payType);
            dest.writeString(name);
            dest.writeString(vType);
            dest.writeString(type);
            dest.writeString(deadline);
            dest.writeString(extraField);
            dest.writeString(autoRenew);
            dest.writeString(channel);
        }

        public static final Creator<SportVip> CREATOR = new Creator<SportVip>() {
            @Override
            public SportVip createFromParcel(Parcel in) {
                return new SportVip(in);
            }

            @Override
            public SportVip[] newArray(int size) {
                return new SportVip[size];
            }
        };
    }

    /**
     * Carries the same twelve strings as FunVip but sends channel before extraField and autoRenew,
     * so its parcel layout is not interchangeable with the other three single records.
     */
    public static class Vip extends BaseVip implements Parcelable {

        @Override
        protected String getVipType() {
            return "Vip";
        }

        public Vip() {
        }

        /**
         * channel is read tenth to match this class's own writeToParcel.
         */
        protected Vip(Parcel in) {
            code = in.readString();
            msg = in.readString();
            level = in.readString();
            status = in.readString();
            payType = in.readString();
            name = in.readString();
            vType = in.readString();
            type = in.readString();
            deadline = in.readString();
            channel = in.readString();
            extraField = in.readString();
            autoRenew = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(msg);
            dest.writeString(level);
            dest.writeString(status);
            dest.writeString(payType);
            dest.writeString(name);
            dest.writeString(vType);
            dest.writeString(type);
            dest.writeString(deadline);
            dest.writeString(channel);
            dest.writeString(extraField);
            dest.writeString(autoRenew);
        }

        public static final Creator<Vip> CREATOR = new Creator<Vip>() {
            @Override
            public Vip createFromParcel(Parcel in) {
                return new Vip(in);
            }

            @Override
            public Vip[] newArray(int size) {
                return new Vip[size];
            }
        };
    }

    /**
     * Parcels fifteen strings plus longestDeadline as a long, in its own order with paidSign, name
     * and channel late in the sequence; LoginResponse keeps a list of these.
     */
    public static class VipListBean extends BaseVip implements Parcelable {

        @Override
        protected String getVipType() {
            return "VipListBean";
        }

        public VipListBean() {
        }

        protected VipListBean(Parcel in) {
            code = in.readString();
            msg = in.readString();
            level = in.readString();
            status = in.readString();
            payType = in.readString();
            vType = in.readString();
            type = in.readString();
            deadline = in.readString();
            extraField = in.readString();
            autoRenew = in.readString();
            paidSign = in.readString();
            name = in.readString();
            channel = in.readString();
            yearExpire = in.readString();
            extraField2 = in.readString();
            // The only long in any membership parcel; it is read last because writeToParcel writes
            // it last.
            longestDeadline = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(msg);
            dest.writeString(level);
            dest.writeString(status);
            dest.writeString(payType);
            dest.writeString(vType);
            dest.writeString(type);
            dest.writeString(deadline);
            dest.writeString(extraField);
            dest.writeString(autoRenew);
            dest.writeString(paidSign);
            dest.writeString(name);
            dest.writeString(channel);
            dest.writeString(yearExpire);
            dest.writeString(extraField2);
            dest.writeLong(longestDeadline);
        }

        public static final Creator<VipListBean> CREATOR = new Creator<VipListBean>() {
            @Override
            public VipListBean createFromParcel(Parcel in) {
                return new VipListBean(in);
            }

            @Override
            public VipListBean[] newArray(int size) {
                return new VipListBean[size];
            }
        };

        /**
         * 比较这些相关的字段是否一致
         *
         * @param obj
         * @return true 则认为是一样，false 是不一样
         */
        @Override
        public boolean equals(Object obj) {
            // Two beans are equal when autoRenew, level, paidSign, status, payType, vType, type,
            // deadline, extraField, yearExpire, extraField2 and longestDeadline all match, with
            // null matching null; code, msg, name and channel are ignored, so beans differing only
            // in msg compare equal.
            if (this == obj) {
                return true;
            }
            // Anything that is not a VipListBean, including null, falls through to false.
            if (obj instanceof VipListBean) {
                VipListBean vipEntity = (VipListBean) obj;
                // Objects.equals needs API 19; the else branch repeats the same twelve checks with
                // a hand-written null-safe test, so both branches give the same answer and must be
                // kept in step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String obj1 = autoRenew;
                    String obj2 = vipEntity.autoRenew;
                    if (!Objects.equals(obj1, obj2)) {
                        return false;
                    }
                    obj1 = level;
                    obj2 = vipEntity.level;
                    if (!Objects.equals(obj1, obj2)) {
                        return false;
                    }
                    obj1 = paidSign;
                    obj2 = vipEntity.paidSign;
                    if (!Objects.equals(obj1, obj2)) {
                        return false;
                    }
                    obj1 = status;
                    obj2 = vipEntity.status;
                    if (!Objects.equals(obj1, obj2)) {
                        return false;
                    }
                    obj1 = payType;
                    obj2 = vipEntity.payType;
                    if (!Objects.equals(obj1, obj2)) {
                        return false;
                    }
                    obj1 = vType;
                    obj2 = vipEntity.vType;
                    if (!Objects.equals(obj1, obj2)) {
                        return false;
                    }
                    obj1 = type;
                    obj2 = vipEntity.type;
                    if (!Objects.equals(obj1, obj2)) {
                        return false;
                    }
                    obj1 = deadline;
                    obj2 = vipEntity.deadline;
                    if (!Objects.equals(obj1, obj2)) {
                        return false;
                    }
                    obj1 = extraField;
                    obj2 = vipEntity.extraField;
                    if (!Objects.equals(obj1, obj2)) {
                        return false;
                    }
                    obj1 = yearExpire;
                    obj2 = vipEntity.yearExpire;
                    if (!Objects.equals(obj1, obj2)) {
                        return false;
                    }
                    obj1 = extraField2;
                    obj2 = vipEntity.extraField2;
                    if (!Objects.equals(obj1, obj2)) {
                        return false;
                    }
                    // longestDeadline is a primitive, so it is compared with != rather than a
                    // null-safe check.
                    if (longestDeadline != vipEntity.longestDeadline) {
                        return false;
                    }
                    return true;
                } else {
                    String obj1 = autoRenew;
                    String obj2 = vipEntity.autoRenew;
                    // Matches when both refer to the same object, which covers both being null, or
                    // when obj1 is non-null and equals obj2; a null obj1 against a non-null obj2
                    // is unequal.
                    if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
                    } else {
                        return false;
                    }
                    obj1 = level;
                    obj2 = vipEntity.level;
                    if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
                    } else {
                        return false;
                    }
                    obj1 = paidSign;
                    obj2 = vipEntity.paidSign;
                    if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
                    } else {
                        return false;
                    }
                    obj1 = status;
                    obj2 = vipEntity.status;
                    if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
                    } else {
                        return false;
                    }
                    obj1 = payType;
                    obj2 = vipEntity.payType;
                    if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
                    } else {
                        return false;
                    }
                    obj1 = vType;
                    obj2 = vipEntity.vType;
                    if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
                    } else {
                        return false;
                    }
                    obj1 = type;
                    obj2 = vipEntity.type;
                    if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
                    } else {
                        return false;
                    }
                    obj1 = deadline;
                    obj2 = vipEntity.deadline;
                    if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
                    } else {
                        return false;
                    }
                    obj1 = extraField;
                    obj2 = vipEntity.extraField;
                    if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
                    } else {
                        return false;
                    }
                    obj1 = yearExpire;
                    obj2 = vipEntity.yearExpire;
                    if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
                    } else {
                        return false;
                    }
                    obj1 = extraField2;
                    obj2 = vipEntity.extraField2;
                    if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
                    } else {
                        return false;
                    }
                    if (longestDeadline != vipEntity.longestDeadline) {
                        return false;
                    }
                    return true;
                }
            }
            return false;
        }
    }

    public static class LoginResponse implements Parcelable {

        @Override
        public String toString() {
            // uid is private; in this code it is read only here and in writeToParcel.
            return "LoginResponse [uid=" + uid + ", uname=" + uname + ", cookie_qencry=" + cookieQencry + ", vip="
                    + vip
                    + ", accountType=" + accountType + ", tennisVip=" + tennisVip + ", funVip=" + funVip
                    + ", sportVip= " + sportVip + "]";
        }

        /**
         * These defaults hold only for objects made with the no-argument constructor; the Parcel
         * constructor overwrites each of them with the value read back.
         */
        public String areaCode = "A00000";
        public String description = "";
        public String message = "";
        public String token = "";
        public boolean isLogin = false;
        public boolean isVerified = false;
        public boolean isBound = false;
        public String phone = "";
        public String deviceId = "";
        public int tokenVersion;
        private String uid;
        public String uname;
        public String cookieQencry = "";
        public Vip vip;
        public TennisVip tennisVip;
        public FunVip funVip;
        public SportVip sportVip;
        public String vipType;
        public String vipExpireDate;
        public String vipStatus;
        public String vipRenewTime;
        public int vipCount;
        /**
         * The field initializer runs before the Parcel constructor body, so readTypedList can fill
         * this list in place; CopyOnWriteArrayList lets readers iterate while another thread
         * changes entries.
         */
        public List<VipListBean> vipList = new CopyOnWriteArrayList<VipListBean>(); //vip_list
        // Not written to the parcel
        public int listCount = 0;

        public String vipChannel;
        public String accountType = "0";
        public String sessionId;
        public String pptUid;
        public String passportToken;
        public String registerTime;
        public String ptid;
        public String qyid;
        public String region;
        public String country;
        public String province;
        public String city;
        public String gender;
        public String birthday;
        public String avatarLarge;
        public String address;
        public String zipCode;
        public String idCard;
        public String realName;
        public String lastLoginTime;
        public String lastLoginExtra;
        public String lastLoginDevice;
        public String lastLoginPlace;
        public int loginCount;
        public String appVersion;
        public String channelId;
        public String osVersion;
        public long lastActiveTime;
        public boolean isTrial;
        public String extraInfoA;
        public String extraInfoB;
        public String extraInfoC;
        public String extraInfoD;

        public LoginResponse() {
        }

        /**
         * Read order must match writeToParcel exactly; vipCount sits right after tokenVersion and
         * vipExpireDate before vipType, unlike the declaration order.
         */
        protected LoginResponse(Parcel in) {
            areaCode = in.readString();
            description = in.readString();
            message = in.readString();
            token = in.readString();
            isLogin = in.readByte() != 0;
            isVerified = in.readByte() != 0;
            isBound = in.readByte() != 0;
            phone = in.readString();
            deviceId = in.readString();
            tokenVersion = in.readInt();
            vipCount = in.readInt();
            uid = in.readString();
            uname = in.readString();
            cookieQencry = in.readString();
            // Each membership record may be null; readParcelable returns null for a null that
            // writeParcelable wrote, and otherwise finds the record's CREATOR through the given
            // loader.
            vip = in.readParcelable(Vip.class.getClassLoader());
            tennisVip = in.readParcelable(TennisVip.class.getClassLoader());
            funVip = in.readParcelable(FunVip.class.getClassLoader());
            sportVip = in.readParcelable(SportVip.class.getClassLoader());
            // Reads a count and that many VipListBean records into the existing list, overwriting,
            // adding or removing entries until its size matches what was written.
            in.readTypedList(vipList, VipListBean.CREATOR);
            vipExpireDate = in.readString();
            vipType = in.readString();
            vipStatus = in.readString();
            vipRenewTime = in.readString();
            vipChannel = in.readString();
            accountType = in.readString();
            sessionId = in.readString();
            pptUid = in.readString();
            passportToken = in.readString();
            registerTime = in.readString();
            ptid = in.readString();
            qyid = in.readString();
            region = in.readString();
            country = in.readString();
            province = in.readString();
            city = in.readString();
            gender = in.readString();
            birthday = in.readString();
            avatarLarge = in.readString();
            address = in.readString();
            zipCode = in.readString();
            idCard = in.readString();
            realName = in.readString();
            lastLoginTime = in.readString();
            lastLoginExtra = in.readString();
            lastLoginDevice = in.readString();
            lastLoginPlace = in.readString();
            loginCount = in.readInt();
            appVersion = in.readString();
            channelId = in.readString();
            osVersion = in.readString();
            lastActiveTime = in.readLong();
            isTrial = in.readByte() != 0;
            extraInfoA = in.readString();
            extraInfoB = in.readString();
            extraInfoC = in.readString();
            extraInfoD = in.readString();
        }


        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes in the order the Parcel constructor reads, which differs from the field
         * declaration order in several places.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(areaCode);
            dest.writeString(description);
            dest.writeString(message);
            dest.writeString(token);
            dest.writeByte((byte) (isLogin ? 1 : 0));
            dest.writeByte((byte) (isVerified ? 1 : 0));
            dest.writeByte((byte) (isBound ? 1 : 0));
            dest.writeString(phone);
            dest.writeString(deviceId);
            dest.writeInt(tokenVersion);
            dest.writeInt(vipCount);
            dest.writeString(uid);
            dest.writeString(uname);
            dest.writeString(cookieQencry);
            // The nested records are written with flags 0, not the flags passed in.
            dest.writeParcelable(vip, 0);
            dest.writeParcelable(tennisVip, 0);
            dest.writeParcelable(funVip, 0);
            dest.writeParcelable(sportVip, 0);
            // writeTypedList writes the size and then each bean through its own writeToParcel,
            // matching readTypedList with VipListBean.CREATOR.
            dest.writeTypedList(vipList);
            dest.writeString(vipExpireDate);
            dest.writeString(vipType);
            dest.writeString(vipStatus);
            dest.writeString(vipRenewTime);
            dest.writeString(vipChannel);
            dest.writeString(accountType);
            dest.writeString(sessionId);
            dest.writeString(pptUid);
            dest.writeString(passportToken);
            dest.writeString(registerTime);
            dest.writeString(ptid);
            dest.writeString(qyid);
            dest.writeString(region);
            dest.writeString(country);
            dest.writeString(province);
            dest.writeString(city);
            dest.writeString(gender);
            dest.writeString(birthday);
            dest.writeString(avatarLarge);
            dest.writeString(address);
            dest.writeString(zipCode);
            dest.writeString(idCard);
            dest.writeString(realName);
            dest.writeString(lastLoginTime);
            dest.writeString(lastLoginExtra);
            dest.writeString(lastLoginDevice);
            dest.writeString(lastLoginPlace);
            dest.writeInt(loginCount);
            dest.writeString(appVersion);
            dest.writeString(channelId);
            dest.writeString(osVersion);
            dest.writeLong(lastActiveTime);
            dest.writeInt(isTrial ? 1 : 0);
            dest.writeString(extraInfoA);
            dest.writeString(extraInfoB);
            dest.writeString(extraInfoC);
            dest.writeString(extraInfoD);
        }


        public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
            @Override
            public LoginResponse createFromParcel(Parcel in) {
                return new LoginResponse(in);
            }

            @Override
            public LoginResponse[] newArray(int size) {
                return new LoginResponse[size];
            }
        };
    }


}
