/*
 * Describes a popup that offers a return to another app: display text, target package, source id,
 * launch action and close options. Setters ignore empty content, action, source id and package
 * name, and setting non-empty content also turns shouldShow on. Parceling carries only the six
 * strings and three flags, so priority, shouldShow, icon, logo and topMargin come back as
 * defaults. jumpToThirdParty turns action into an Intent limited to packageName and starts it only
 * when some activity resolves it.
 */
package org.velreren.context.backpop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URISyntaxException;

import org.velreren.android.debuglog.DebugLog;
import org.velreren.context.QyContext;
import org.velreren.android.filecache.StringUtils2;
import com.velreren.baselib.display.DensityUtils;
import com.velreren.baselib.display.ScreenSize;

public class BackPopupInfo implements Parcelable {
    public static final Parcelable.Creator<BackPopupInfo> CREATOR = new Parcelable.Creator<BackPopupInfo>() {
        @Override
        public BackPopupInfo createFromParcel(Parcel source) {
            return new BackPopupInfo(source);
        }

        @Override
        public BackPopupInfo[] newArray(int size) {
            return new BackPopupInfo[size];
        }
    };
    public int priority;
    public boolean shouldShow;
    public String content;
    public String action;
    public String sourceId;
    public String subTitle, packageName;
    public Drawable icon, logo;
    public boolean showClose, showSlideClose, displayAll;
    public String guideText;
    /**
     * -9999 marks a margin that has not been computed yet; getTopMargin replaces it on first use.
     */
    private int topMargin;

    public BackPopupInfo() {
        shouldShow = false;
        content = "";
        action = "";
        sourceId = "";
        subTitle = "";
        packageName = "";
        icon = null;
        logo = null;
        guideText = "";
        showClose = true;
        showSlideClose = true;
        displayAll = false;
        topMargin = -9999;
    }

    /**
     * Defaults are set first, so fields that are not parceled start as in a new instance;
     * shouldShow stays false, so isShowable is false on the copy until content is set again.
     */
    BackPopupInfo(Parcel in) {
        shouldShow = false;
        content = "";
        action = "";
        sourceId = "";
        subTitle = "";
        packageName = "";
        icon = null;
        logo = null;
        guideText = "";
        showClose = true;
        showSlideClose = true;
        displayAll = false;
        topMargin = -9999;

        // The read order must mirror writeToParcel exactly; changing one side alone shifts every
        // later field.
        sourceId = in.readString();
        subTitle = in.readString();
        packageName = in.readString();
        action = in.readString();
        content = in.readString();
        guideText = in.readString();
        showClose = in.readByte() > 0;
        showSlideClose = in.readByte() > 0;
        displayAll = in.readByte() > 0;
    }

    public int getTopMargin() {
        // Computed once and then cached: 85 dp for the specially handled package, 73 dp otherwise,
        // converted to pixels, plus the navigation bar height. The package at the first call
        // decides the value. setTopMargin(-9999) forces a recompute.
        if (topMargin == -9999) {
            topMargin = DensityUtils.dp2px(QyContext.getAppContext(),
                    "com.baidu.tieba".equals(packageName) ? 85.0F : 73.0F) + ScreenSize.getNavigationBarHeight(QyContext.getAppContext());
        }
        return topMargin;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sourceId);
        dest.writeString(subTitle);
        dest.writeString(packageName);
        dest.writeString(action);
        dest.writeString(content);
        dest.writeString(guideText);
        dest.writeByte(showClose ? (byte) 1 : (byte) 0);
        dest.writeByte(showSlideClose ? (byte) 1 : (byte) 0);
        dest.writeByte(displayAll ? (byte) 1 : (byte) 0);
    }

    public boolean isShowable() {
        if (shouldShow && !StringUtils2.isNullString(content)) {
            return true;
        }
        return false;
    }

    /**
     * Needs an action plus a sourceId or a packageName; for example, packageName "a.b" with an
     * empty sourceId and a non-blank action passes.
     */
    public boolean hasValidTarget() {
        return (!StringUtils2.isNullString(sourceId) || !StringUtils2.isNullString(packageName))
                && !StringUtils2.isNullString(action);
    }

    public void setContent(String content) {
        // Empty input changes neither content nor shouldShow; only reset clears shouldShow.
        if (!StringUtils2.isNullString(content)) {
            this.content = content;
            shouldShow = true;
        }
    }

    public void setAction(String action) {
        if (!StringUtils2.isNullString(action)) {
            this.action = action;
        }
    }

    public void setSourceId(String sourceId) {
        if (!TextUtils.isEmpty(sourceId)) {
            this.sourceId = sourceId;
        }
    }

    public void setPackageName(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            this.packageName = packageName;
            // A package also fills an empty sourceId, which hasValidTarget then counts; an
            // existing sourceId is kept.
            if (TextUtils.isEmpty(sourceId)) {
                sourceId = packageName;
            }
        }
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setLogo(Drawable logo) {
        this.logo = logo;
    }

    public void setGuideText(String guideText) {
        this.guideText = guideText;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean jumpToThirdParty(Context context) {

        if (!StringUtils2.isNullString(action)) {
            Intent sendIntent = null;
            try {
                // From API 22, android-app: URIs are accepted as well as intent: URIs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    sendIntent = Intent.parseUri(action,
                            Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME);
                } else {
                    sendIntent = Intent.parseUri(action, Intent.URI_INTENT_SCHEME);
                }
            } catch (URISyntaxException e) {
                // A string that fails to parse is still tried as a plain VIEW of that URI.
                sendIntent = new Intent("android.intent.action.VIEW");
                sendIntent.setData(Uri.parse(action));
            }
            // This drops any explicit target that the URI named, so only the package set below
            // narrows the handler.
            sendIntent.setComponent(null);
            sendIntent.setSelector(null);
            if (!TextUtils.isEmpty(packageName)) {
                sendIntent.setPackage(packageName);
            }
            // setFlags replaces any flags parsed from the URI; NEW_TASK is required when starting
            // from a non-Activity context.
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DebugLog.info("BackPopLayerManager", new Object[]{"go back third party,action:", action});
            DebugLog.info("BackPopLayerManager", new Object[]{"go back third party,packagename:", packageName});
            // Resolving first returns false instead of letting startActivity throw when nothing
            // handles the intent.
            if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(sendIntent);
                DebugLog.infoObject("BackPopLayerManager", "go back third party success");
                return true;
            } else {
                DebugLog.infoObject("BackPopLayerManager", "go back third party failed");
            }
        }
        return false;
    }

    /**
     * sourceId, subTitle, the close flags, priority and a cached topMargin keep their values.
     */
    public void reset() {
        shouldShow = false;
        packageName = "";
        action = "";
        content = "";
        icon = null;
        logo = null;
        guideText = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "BackPopupInfo = "
                + "mShouldShow:" + shouldShow + "; mAction:"
                + action + "; mContent:" + content + "; mSourceId: " + sourceId + "; mPackageName: " + packageName +
                "; mShowClose: " + showClose + ": mShowSlideClose: " + showSlideClose + "; mDisplayAll: " + displayAll;
    }
}
