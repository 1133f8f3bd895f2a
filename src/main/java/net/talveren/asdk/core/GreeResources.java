package net.talveren.asdk.core;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package.
 */
public class GreeResources implements InternalGreeResourcesImpl {

    private final Context mContext;

    public GreeResources(Context context) {
        mContext = context;
    }

    public int getIdentifier(String name, String type) {
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }
}
