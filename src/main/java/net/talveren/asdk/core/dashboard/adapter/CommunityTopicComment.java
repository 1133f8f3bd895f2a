package net.talveren.asdk.core.dashboard.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * One comment row of the community topic screen. Avatar, photo and remote-emoji bitmaps may
 * arrive after the row was added to its list.
 */
public class CommunityTopicComment {
    private String mName;
    private String mComment;
    private String mUserId;
    private String mCommentId;
    private long mDatetime;
    private Drawable mIcon;
    private Drawable mPhoto;
    private String mPhotoUrl;
    private int mEmojiCount;
    private final HashMap<String, Bitmap> mHashMap = new HashMap<String, Bitmap>();

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getCommentId() {
        return mCommentId;
    }

    public void setCommentId(String commentId) {
        mCommentId = commentId;
    }

    /** Posting time in milliseconds. */
    public long getDatetime() {
        return mDatetime;
    }

    public void setDatetime(long datetime) {
        mDatetime = datetime;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getPhoto() {
        return mPhoto;
    }

    public void setPhoto(Drawable photo) {
        mPhoto = photo;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        mPhotoUrl = photoUrl;
    }

    /** Number of remote emoji in the text that are still expected (lowered when one fails). */
    public int getEmojiCount() {
        return mEmojiCount;
    }

    public void setEmojiCount(int emojiCount) {
        mEmojiCount = emojiCount;
    }

    /** A remote-emoji bitmap under its URL. */
    public void setHashMap(String url, Bitmap bitmap) {
        mHashMap.put(url, bitmap);
    }

    public HashMap<String, Bitmap> getHashMap() {
        return mHashMap;
    }
}
