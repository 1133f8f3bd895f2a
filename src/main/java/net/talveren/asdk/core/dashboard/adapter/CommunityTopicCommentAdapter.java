/*
 * Adapts a list of comment objects to list rows. getView fills a row with the avatar, name, date,
 * text, photo and delete button, and wires their clicks. Each click is turned either into a JSON
 * view request or into a direct callback to the hosting screen, such as loading a URL, showing a
 * photo or reloading. Deleting asks for confirmation, then sends a delete request for the comment
 * with the community and thread ids set on the adapter. On success it reloads; on failure it only
 * hides the loading indicator.
 */
package net.talveren.asdk.core.dashboard.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.DashboardUtil;
import net.talveren.asdk.core.dashboard.community.request.TopicRequest;
import net.talveren.asdk.core.dashboard.community.request.response.DeleteCommentResponse;
import net.talveren.asdk.core.dashboard.emoji.EmojiUtil;
import net.talveren.asdk.core.notifications.FormatDate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the community topic's comment lists. The list is the fragment's own and is changed by
 * it in place. A row shows the avatar, name, relative date, the text with emoji and links, an
 * optional photo, and a delete button when the viewer may delete that comment.
 */
public class CommunityTopicCommentAdapter extends BaseAdapter {
    private static final String TAG = "CommunityTopicCommentAdapter";
    private static final String CURRENT_VIEW_NAME = "community_bbs_native";

    /**
     * Implemented by the hosting screen; the adapter only reports actions and never navigates
     * itself.
     */
    public static interface OnPushViewCallback {
        void onPushView(JSONObject data);

        void onReload();

        void onShowLoading();

        void onHideLoading();

        boolean isDeletableComment(String userId);

        void onUrlLoad(String url);

        void onShowPhotoView(JSONObject params);
    }

    private final Context mContext;
    private final List<CommunityTopicComment> mData;
    /**
     * May stay null: every use checks it first, so without it clicks do nothing and no delete
     * buttons appear.
     */
    private OnPushViewCallback mCallback;
    private String mCommunityId;
    private String mThreadId;

    /**
     * The list is kept by reference, not copied, so changes made through it show after
     * notifyDataSetChanged.
     */
    public CommunityTopicCommentAdapter(Context context, List<CommunityTopicComment> data) {
        mContext = context;
        mData = data;
    }

    public void SetCallback(OnPushViewCallback callback) {
        mCallback = callback;
    }

    public void setCommunityId(String communityId) {
        mCommunityId = communityId;
    }

    public void setThreadId(String threadId) {
        mThreadId = threadId;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change when comments are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows keep values from earlier comments, so every branch below sets or clears
        // each view it touches.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.gree_dashboard_community_topic_comment_row, parent, false);
        }
        final CommunityTopicComment item = mData.get(position);

        ImageView icon = (ImageView) view.findViewById(R.id.gree_comment_icon);
        // Shows the default avatar until a downloaded icon has been set on the comment.
        if (item.getIcon() != null) {
            icon.setImageDrawable(item.getIcon());
        } else {
            icon.setImageResource(R.drawable.gree_notification_user_default);
        }
        TextView name = (TextView) view.findViewById(R.id.gree_comment_name);
        name.setText(item.getName());
        View.OnClickListener profileListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds {"user_id": <id>, "view": "profile_info"} and hands it to the callback as
                // a view request.
                push(put(put(new JSONObject(), "user_id", item.getUserId()), "view", "profile_info"));
            }
        };
        icon.setOnClickListener(profileListener);
        name.setOnClickListener(profileListener);

        Calendar calendar = Calendar.getInstance();
        // The stored time is read as epoch milliseconds and formatted into a relative date string.
        calendar.setTimeInMillis(item.getDatetime());
        ((TextView) view.findViewById(R.id.gree_comment_date))
                .setText(new FormatDate(mContext.getResources(), calendar).getResult());

        TextView text = (TextView) view.findViewById(R.id.gree_comment_text);
        String comment = item.getComment() == null ? "" : item.getComment();
        // If fewer remote-emoji bitmaps have arrived than expected, remote-emoji tags are removed
        // from the text. For example, with 2 expected and 1 loaded, the tags are removed.
        if (item.getHashMap().size() < item.getEmojiCount()) {
            comment = EmojiUtil.removedRemoteEmojiTag(comment);
        }
        // URLs in the text become link tags, and then emoji are drawn from the comment's bitmap
        // map. A tapped link is passed to the callback's onUrlLoad.
        new EmojiUtil(mContext, mContext.getResources().getDisplayMetrics(), item.getHashMap())
                .setTextWithEmoji(text, DashboardUtil.convertToLinkTag(comment),
                        new EmojiUtil.DashboardTextClickableSpan() {
                            @Override
                            public void onClick(View widget, URLSpan span) {
                                if (mCallback != null) {
                                    mCallback.onUrlLoad(span.getURL());
                                }
                            }
                        });
        // Without LinkMovementMethod, the clickable spans in the text would not receive taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView photo = (ImageView) view.findViewById(R.id.gree_comment_photo);
        if (item.getPhoto() != null) {
            photo.setImageDrawable(item.getPhoto());
            photo.setVisibility(View.VISIBLE);
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhoto(item);
                }
            });
        } else {
            // Clears the image and listener so a recycled row cannot show or open another
            // comment's photo.
            photo.setImageDrawable(null);
            photo.setOnClickListener(null);
            photo.setVisibility(View.GONE);
        }

        Button delete = (Button) view.findViewById(R.id.gree_comment_delete);
        // The hosting screen decides per author whether the viewer may delete this comment.
        if (mCallback != null && mCallback.isDeletableComment(item.getUserId())) {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(item);
                }
            });
        } else {
            delete.setOnClickListener(null);
            delete.setVisibility(View.GONE);
        }
        return view;
    }

    private void showPhoto(CommunityTopicComment item) {
        String url = item.getPhotoUrl();
        // Nothing opens without a photo URL or a callback to receive the request.
        if (url == null || mCallback == null) {
            return;
        }
        // GIF photos go to the plain image view as a view request. Other photos go to the photo
        // viewer with the parameters below.
        if (url.endsWith(".gif")) {
            push(put(put(new JSONObject(), "image", url), "view", "images_show"));
            return;
        }
        // The photo is described as a one-item sequence (sequence_count 1, index 0) with ids 0 and
        // no editing. from_view names this screen as the caller.
        JSONObject params = new JSONObject();
        put(params, "album_id", 0);
        put(params, "is_editable", 0);
        put(params, "photo_id", 0);
        put(params, "sequence_count", 1);
        put(params, "sequence_index", 0);
        put(params, "type", "photo");
        put(params, "user_id", item.getUserId());
        put(params, "url", url);
        put(params, "from_view", CURRENT_VIEW_NAME);
        mCallback.onShowPhotoView(params);
    }

    private void confirmDelete(final CommunityTopicComment item) {
        new AlertDialog.Builder(mContext)
                .setMessage(R.string.gree_community_topic_comment_alert_message_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is sent only after the user confirms; cancel just closes the
                        // dialog.
                        deleteComment(item);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void deleteComment(CommunityTopicComment item) {
        if (mCallback != null) {
            mCallback.onShowLoading();
        }
        // The delete request is addressed by the local user, the community and thread ids set on
        // the adapter, and the comment id.
        TopicRequest.deleteComment(Core.getLocalUserId(), mCommunityId, mThreadId, item.getCommentId(),
                new TopicRequest.DeleteCommentListener() {
                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> allHeaders,
                            DeleteCommentResponse.Response body) {
                        if (mCallback != null) {
                            mCallback.onHideLoading();
                            // Reloading after deletion lets the host fetch the list again instead
                            // of the adapter removing the row itself.
                            mCallback.onReload();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> allHeaders, String body) {
                        // On failure the error is logged and the loading indicator hidden; the
                        // list stays as it was.
                        GLog.w(TAG, "comment delete failed: " + statusCode + " " + body);
                        if (mCallback != null) {
                            mCallback.onHideLoading();
                        }
                    }
                });
    }

    private void push(JSONObject data) {
        if (mCallback != null) {
            mCallback.onPushView(data);
        }
    }

    /**
     * A put that throws JSONException is logged and skipped, so the JSON object is always returned
     * and calls can be chained.
     */
    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        }
        return json;
    }
}
