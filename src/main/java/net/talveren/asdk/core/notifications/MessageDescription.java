/*
 * Mutable holder for one banner. The constructor sets the text and the click intent, and setters
 * fill in the rest afterwards. Int fields that are never set stay 0 and reference fields stay
 * null. Getters read back the message, click intent, type, uid, duration, badge, icon id and
 * bitmap.
 */
package net.talveren.asdk.core.notifications;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * One in-app banner of a client push: its text, icon, badge, duration and what a tap opens.
 */
public class MessageDescription {
    private String mMessage;
    private Intent mOnClickIntent;
    private int mType;
    private String mUid;
    private String mContentType;
    /**
     * Read by MessageDispatcher, which uses it only when it is positive.
     */
    private int mDuration;
    private int mDefaultFlag;
    private int mBadge;
    private int mSoundFlag;
    private String mAdditionnalResId;
    private String mRawSound;
    /**
     * The icon may be given as a resource id or as a bitmap; the two are kept separately.
     */
    private int mIconId;
    private Bitmap mBitmapIcon;

    public MessageDescription(String message, Intent onClickIntent) {
        mMessage = message;
        mOnClickIntent = onClickIntent;
    }

    /**
     * Returned as a CharSequence, though it is stored and set as a String.
     */
    public CharSequence getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public Intent getOnClickIntent() {
        return mOnClickIntent;
    }

    public void setOnClickIntent(Intent onClickIntent) {
        mOnClickIntent = onClickIntent;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    /** Display time in milliseconds; 0 means the dispatcher's default. */
    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setDefaultFlag(int defaultFlag) {
        mDefaultFlag = defaultFlag;
    }

    public int getBadge() {
        return mBadge;
    }

    public void setBadge(int badge) {
        mBadge = badge;
    }

    public void setSoundFlag(int soundFlag) {
        mSoundFlag = soundFlag;
    }

    public void setAdditionnalResId(String additionnalResId) {
        mAdditionnalResId = additionnalResId;
    }

    public void setRawSound(String rawSound) {
        mRawSound = rawSound;
    }

    public int getIconId() {
        return mIconId;
    }

    /**
     * Named setIcon, but it sets the value that getIconId returns.
     */
    public void setIcon(int iconId) {
        mIconId = iconId;
    }

    public Bitmap getBitmapIcon() {
        return mBitmapIcon;
    }

    public void setBitmapIcon(Bitmap bitmapIcon) {
        mBitmapIcon = bitmapIcon;
    }
}
