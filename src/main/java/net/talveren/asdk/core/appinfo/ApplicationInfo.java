package net.talveren.asdk.core.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.inject.Inject;

/**
 * The host application's package, version and app id.
 */
public class ApplicationInfo {

    private final Context mContext;

    @Inject
    public ApplicationInfo(Context context) {
        mContext = context;
    }

    public String getPackageName() {
        return mContext.getPackageName();
    }

    private PackageInfo packageInfo() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }

    public int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public String getAppId() {
        return Core.getAppId();
    }
}
