/*
 * Backs a notification list with a mutable list of NotificationData rows. Each row's cell type
 * picks a list-cell layout, and its JSON payload fills in the text, icon, date, badge and action
 * buttons. Rows come from the local json_data table through loadByFilter. A trailing autopagerize
 * footer pulls further pages, first from that table at a growing offset, then, once it runs dry,
 * from the server through NotificationDownloader, which caches results before the footer tries
 * again. Database and network work runs off the list's thread, and downloaded icons come back
 * through onDownload. Row clicks go to weakly held NotificationCallback listeners.
 */
package net.talveren.asdk.core.notifications.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fj.data.Option;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.dashboard.DashboardUtil;
import net.talveren.asdk.core.dashboard.emoji.EmojiGetter;
import net.talveren.asdk.core.notifications.FormatDate;
import net.talveren.asdk.core.notifications.NotificationCallback;
import net.talveren.asdk.core.notifications.NotificationDownloader;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.helper.OsRequest;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply loading and mark-as-read behaviour. This base owns binding, paging and click
 * dispatch, and serves as both the list's item-click listener and the image-download sink for rows
 * it appends itself.
 */
abstract public class NotificationAdapterBase extends BaseAdapter implements AdapterView.OnItemClickListener,
        NotificationDownloader.OnImageDownload {

    /**
     * Marks a row that getView renders as a bare, gone View with no content bound.
     */
    public static final int CELL_TYPE_ERROR = -1;

    /**
     * A regular notification row; only rows of this type take part in the feed_key dedup during
     * paging and in image delivery through onDownload.
     */
    public static final int CELL_TYPE_NORMAL = 0;

    /**
     * Section header row showing the item's text; unlike the launchable variant, its launch button
     * is always hidden.
     */
    public static final int CELL_TYPE_SEPARATOR = 1;

    /**
     * "See all" row with the item's text in bold and an optional unread badge taken from the
     * unread_count key of its JSON.
     */
    public static final int CELL_TYPE_SEEALL = 2;

    /**
     * Footer row whose binding starts the spinner and calls autopagerize, so scrolling it into
     * view requests the next page.
     */
    public static final int CELL_TYPE_AUTOPAGERIZE = 3;
    /**
     * Reported by getViewTypeCount; the non-negative cell types run from 0 to 6, seven values.
     */
    private static final int CELL_TYPE_COUNT = 7;

    /**
     * Placeholder row added by addNoNotification; it reuses the see-more layout with a fixed
     * string in the normal typeface.
     */
    public static final int CELL_TYPE_NO_NOTIFICATION = 4;

    /**
     * Footer with a still spinner that loads nothing until tapped; onItemClick then turns it into
     * CELL_TYPE_AUTOPAGERIZE so the next bind starts paging.
     */
    public static final int CELL_TYPE_AUTOPAGERIZE_PENDING = 5;
    /**
     * Section header whose launch button appears only when the item has an app id, and acts only
     * if the activity returns a launchable URL at click time.
     */
    public static final int CELL_TYPE_SEPARATOR_LAUNCHABLE = 6;

    /**
     * Page size for both the local-table query and the server request, and also the minimum
     * mContentCount for autopagerize to run at all.
     */
    public static final int LOAD_LIMIT = 7;

    /**
     * Category values stored on NotificationData; in this class only loadByFilter assigns them,
     * and only the target and others values.
     */
    public static final int CATEGORY_APPS_INVITE = 1;
    public static final int CATEGORY_APPS_TARGET = 2;
    public static final int CATEGORY_APPS_OTHERS = 3;
    public static final int CATEGORY_SNS = 4;
    public static final int CATEGORY_FRIENDS = 5;

    /**
     * Values of the _filter column in json_data; autopagerize maps mNotificationType 0, 1 and 2 to
     * the others, activity and friend filters.
     */
    public static final String FILTER_APPS_TARGET = "notification_target";
    public static final String FILTER_APPS_OTHERS = "notification_other";
    public static final String FILTER_FRIENDS = "notification_friend";
    public static final String FILTER_SNS_ACTIVITY = "notification_activity";

    private static final String TAG = NotificationAdapterBase.class.getName();

    /**
     * Also serves as the Context for inflation, resources and the launch-button URL lookup.
     */
    protected DashboardActivity mActivity;
    /**
     * Held by reference, not copied, so every add and remove here changes the caller's list;
     * getCount, getItem and removeItem all index into it.
     */
    protected List<NotificationData> mDisplayObjects;
    /**
     * Read by autopagerize, which returns early while it is below LOAD_LIMIT; with 6 rows counted,
     * no further page is requested.
     */
    protected int mContentCount;
    /**
     * Selects behaviour: 0 shows app names and pages the others filter, 1 pages the activity
     * filter, and 2 pages the friend filter and skips setting the unread-marking flag.
     */
    protected int mNotificationType;

    /**
     * Weak references, so registering a listener does not keep it alive; cleared references are
     * skipped in onItemClick.
     */
    private List<WeakReference<NotificationCallback>> mCallbacks;
    private LayoutInflater mInflater;

    private EmojiGetter mEmoji;
    /**
     * Set by the server-download success callback and read by onCached in the same autopagerize
     * call to choose between fetching again and dropping the footer.
     */
    private boolean mHasMore;
    private boolean mIsMarkingAsRead;

    /**
     * Guards autopagerize against re-entry, since every bind of the footer calls it. It is set
     * under the method's lock and cleared from UI, cache and failure callbacks, so volatile keeps
     * those writes visible across threads.
     */
    private volatile boolean mAutopagerizeDownloading = false;

    /**
     * Stored as the tag of each row view; type records the cell type the view was inflated for,
     * and only the fields matching that type are filled in.
     */
    static class ViewHolder {
        int type;
        View normal;
        View separator;
        View seemore;
        View autoPagerize;
        ImageView spinner;
        ImageView icon;
        TextView seeallText;
    }

    /**
     * The inflater and the emoji image getter are created once here; the emoji getter later
     * resolves the img tags that adaptEmoji produces.
     */
    public NotificationAdapterBase(DashboardActivity activity, DisplayMetrics display, List<NotificationData> displayObjects) {
        super();
        mDisplayObjects = displayObjects;
        mCallbacks = new ArrayList<WeakReference<NotificationCallback>>();
        mEmoji = new EmojiGetter(activity, display);
        mActivity = activity;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Listeners are held weakly and are not deduplicated, so a listener added twice is called
     * twice per click.
     */
    public void addCallback(NotificationCallback callback) {
        mCallbacks.add(new WeakReference<NotificationCallback>(callback));
    }

    public void clearCallbacks() {
        mCallbacks.clear();
    }

    /**
     * Queries json_data for rows whose _filter equals filter, newest _date first, capped at cnt
     * rows, and appends one normal item per row in that order. Returns the row count; zero or
     * fewer returns at once with nothing added. A stored image blob is decoded and rounded,
     * otherwise the passed-in image is used as is, and a row whose JSON fails to parse still
     * becomes an item with an empty object.
     */
    public int loadByFilter(SQLiteDatabase db, String filter, Bitmap image, int cnt) {
        int count;
        JSONStorage jsonStorage = Injector.getInstance(JSONStorage.class);

        String[] args = {
                filter
        };
        Cursor cursor = db.query("json_data", jsonStorage.getColums(), "_filter = ?", args,
                null, null, "_date desc", String.valueOf(cnt));

        count = cursor.getCount();
        if (count <= 0) {
            cursor.close();
            return count;
        }

        List<NotificationData> notificationDataList = new ArrayList<NotificationData>();

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            NotificationData newData = new NotificationData();
            newData.cellType = CELL_TYPE_NORMAL;

            // Only the target and others filters set a category; any other filter leaves the
            // item's default.
            if (FILTER_APPS_TARGET.equals(filter)) {
                newData.category = CATEGORY_APPS_TARGET;
            }
            else if (FILTER_APPS_OTHERS.equals(filter)) {
                newData.category = CATEGORY_APPS_OTHERS;
            }

            // A null blob means no stored image for this row, so the fallback bitmap passed by the
            // caller is shared by every such item.
            byte[] imageBlob = cursor.getBlob(JSONStorage.COLUM_INDEX_BLOB);
            if (imageBlob != null) {
                newData.image = Util.createRoundedCornerBitmap(BitmapFactory.decodeByteArray(imageBlob, 0,
                        imageBlob.length));
            } else {
                newData.image = image;
            }
            try {
                newData.json = new JSONObject(cursor.getString(JSONStorage.COLUM_INDEX_JSON));
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
                newData.json = new JSONObject();
            }
            newData.date = cursor.getString(JSONStorage.COLUM_INDEX_DATE);
            notificationDataList.add(newData);

            // Items are appended after whatever the list already holds, so calling this for
            // several filters builds the sections in call order.
            mDisplayObjects.add(newData);
        }
        cursor.close();
        Collections.sort(notificationDataList);
        return count;
    }

    /**
     * Appends one placeholder row at the end of the list; it does not notify the list view.
     */
    protected void addNoNotification() {
        NotificationData data = new NotificationData();
        data.cellType = CELL_TYPE_NO_NOTIFICATION;
        mDisplayObjects.add(data);
    }

    /**
     * Builds or recycles the row view for position, then binds it by cell type in four passes:
     * view choice, visibility, launch-button wiring and content. A recycled view is reused only
     * when its holder type equals the item's type, so holder fields that stay null for other types
     * are never touched.
     */
    @Override
    public View getView(final int position, View view, ViewGroup group) {
        final NotificationData item = getItem(position);
        ViewHolder holder = null;

        // Recreate view if type and holder doesn't match with current item
        if (view != null) {
            // Every view this method returns carries a ViewHolder tag, so a recycled view can be
            // cast directly.
            holder = (ViewHolder) view.getTag();
            // On a type mismatch, the old view's visible part is hidden and the view dropped,
            // forcing a fresh inflate below.
            if (holder.type != item.cellType) {
                // Reset current holder
                switch (holder.type) {
                    case CELL_TYPE_SEPARATOR:
                        holder.separator.setVisibility(View.INVISIBLE);
                        break;
                    case CELL_TYPE_SEPARATOR_LAUNCHABLE:
                        holder.separator.setVisibility(View.INVISIBLE);
                        break;
                    case CELL_TYPE_NORMAL:
                        holder.normal.setVisibility(View.INVISIBLE);
                        break;
                    case CELL_TYPE_SEEALL:
                        holder.seemore.setVisibility(View.INVISIBLE);
                        break;
                    case CELL_TYPE_AUTOPAGERIZE:
                        holder.autoPagerize.setVisibility(View.INVISIBLE);
                        break;
                    case CELL_TYPE_NO_NOTIFICATION:
                        holder.seemore.setVisibility(View.INVISIBLE);
                        break;
                    case CELL_TYPE_AUTOPAGERIZE_PENDING:
                        holder.autoPagerize.setVisibility(View.INVISIBLE);
                        break;
                }
                view = null;
            }
        }

        // Reached for a first-time row or after a mismatch reset. The layout depends only on the
        // cell type: see-more and no-notification share one layout, and both autopagerize types
        // share another.
        if (view == null) {
            holder = new ViewHolder();
            switch (item.cellType) {
                case CELL_TYPE_SEPARATOR:
                case CELL_TYPE_SEPARATOR_LAUNCHABLE:
                    view = mInflater.inflate(R.layout.gree_notification_cell_separator, group, false);
                    holder.separator = view;
                    break;
                case CELL_TYPE_NORMAL:
                    view = mInflater.inflate(R.layout.gree_notification_cell_normal, group, false);
                    holder.normal = view;
                    holder.icon = (ImageView) view.findViewById(R.id.gree_notification_icon);
                    break;
                case CELL_TYPE_SEEALL:
                    view = mInflater.inflate(R.layout.gree_notification_cell_seemore, group, false);
                    holder.seemore = view;
                    holder.seeallText = (TextView) view.findViewById(R.id.gree_notification_seeall_text);
                    break;
                case CELL_TYPE_AUTOPAGERIZE:
                    view = mInflater.inflate(R.layout.gree_notification_cell_autopagerize, group, false);
                    holder.autoPagerize = view;
                    holder.spinner = (ImageView) view.findViewById(R.id.gree_notification_autopaerizeSpinner);
                    break;
                case CELL_TYPE_NO_NOTIFICATION:
                    view = mInflater.inflate(R.layout.gree_notification_cell_seemore, group, false);
                    holder.seemore = view;
                    holder.seeallText = (TextView) view.findViewById(R.id.gree_notification_seeall_text);
                    break;
                case CELL_TYPE_AUTOPAGERIZE_PENDING:
                    view = mInflater.inflate(R.layout.gree_notification_cell_autopagerize, group, false);
                    holder.autoPagerize = view;
                    holder.spinner = (ImageView) view.findViewById(R.id.gree_notification_autopaerizeSpinner);
                    break;
                case CELL_TYPE_ERROR:
                    // Error rows get a bare View with no holder fields set; the later switches do
                    // nothing for this type.
                    view = new View(getContext());
                    view.setVisibility(View.GONE);
                    break;
            }
            // Records the type just inflated so a later recycle can detect a mismatch.
            holder.type = item.cellType;
        }
        view.setTag(holder);

        // Makes the sub-view for the current type visible again, undoing the INVISIBLE set when a
        // recycled view was reset.
        switch (item.cellType) {
            case CELL_TYPE_SEPARATOR:
            case CELL_TYPE_SEPARATOR_LAUNCHABLE:
                holder.separator.setVisibility(View.VISIBLE);
                break;
            case CELL_TYPE_NORMAL:
                holder.normal.setVisibility(View.VISIBLE);
                break;
            case CELL_TYPE_SEEALL:
            case CELL_TYPE_NO_NOTIFICATION:
                holder.seemore.setVisibility(View.VISIBLE);
                break;
            case CELL_TYPE_AUTOPAGERIZE:
            case CELL_TYPE_AUTOPAGERIZE_PENDING:
                holder.autoPagerize.setVisibility(View.VISIBLE);
                break;
        }

        // Plain separators always hide the launch button; the launchable type decides per item
        // below.
        switch (item.cellType) {
            case CELL_TYPE_SEPARATOR: {
                View v = holder.separator.findViewById(R.id.notificationAppLaunchBtn);
                v.setVisibility(View.GONE);
                break;
            }
            // The click listener re-checks the app id and asks the activity for a URL at click
            // time, so an empty result makes the tap do nothing; a successful launch is logged
            // with the app id.
            case CELL_TYPE_SEPARATOR_LAUNCHABLE: {
                holder.separator.setVisibility(View.VISIBLE);
                View v = holder.separator.findViewById(R.id.notificationAppLaunchBtn);
                final NotificationData launchableItem = getItem(position);
                if (launchableItem.appId.isSome()) {
                    v.setVisibility(View.VISIBLE);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (launchableItem.appId.isNone()) {
                                return;
                            }
                            Option<String> url = mActivity.getLaunchableUrl(launchableItem.appId.some());
                            if (url.isSome()) {
                                DashboardUtil.launchNativeBrowser(mActivity, url.some());
                                HashMap<String, String> param = new HashMap<String, String>();
                                param.put("app_id", launchableItem.appId.some().toString());
                                Logger.recordLog("evt", "nb_gametab_target_launch_webapp", null, param);
                            }
                        }
                    });
                } else {
                    v.setVisibility(View.GONE);
                }
                break;
            }
            default:
                break;
        }

        // Passed to FormatDate to build the displayed date text.
        Resources r = getContext().getResources();

        switch (item.cellType) {
            case CELL_TYPE_SEPARATOR:
            case CELL_TYPE_SEPARATOR_LAUNCHABLE:
                TextView separateText = (TextView) holder.separator.findViewById(R.id.gree_notification_separateText);
                separateText.setText(item.text);
                break;
            case CELL_TYPE_NORMAL:
                // A null image, for example a row added by paging before its download returns,
                // shows the default user icon.
                if (item.image != null) {
                    holder.icon.setImageBitmap(item.image);
                } else {
                    holder.icon.setImageResource(R.drawable.gree_notification_user_default);
                }

                // text
                TextView text = (TextView) view.findViewById(R.id.gree_notification_text);
                // The message template is expanded by parseElement, emoji tags are turned into img
                // tags, and the result is rendered as HTML with mEmoji resolving each image
                // source; a null from parseElement shows as empty text.
                String rawMessage = parseElement(item.json);
                if (rawMessage == null) {
                    rawMessage = "";
                }
                rawMessage = adaptEmoji(rawMessage);
                text.setText(Html.fromHtml(rawMessage, mEmoji, null));

                // unread
                try {
                    // Any nonzero unread value picks the unread background; a missing key leaves
                    // whatever background a recycled view already had.
                    boolean unread = item.json.getInt("unread") != 0;
                    if (unread) {
                        holder.normal.setBackgroundResource(R.drawable.gree_notification_listitem_bg_unread_selector);
                        if (!mIsMarkingAsRead && mNotificationType != 2) {
                            mIsMarkingAsRead = true;
                        }
                    } else {
                        holder.normal.setBackgroundResource(R.drawable.gree_notification_listitem_bg_read_selector);
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                // date
                TextView date = (TextView) view.findViewById(R.id.gree_notification_date);
                // The date string is parsed as UTC in yyyy-MM-dd HH:mm:ss form with a fixed US
                // locale, so the device locale does not change parsing; a missing or malformed
                // date leaves the date text unchanged.
                Calendar current = Calendar.getInstance();
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    current.setTime(dateFormat.parse(item.json.getString("date")));
                    date.setText(new FormatDate(r, current).getResult());
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                } catch (ParseException e1) {
                    GLog.printStackTrace(TAG, e1);
                }

                // action button
                try {
                    // The namespace picks the friend action: pending links get a permit button,
                    // registrations get an add button, and anything else hides it. Both buttons
                    // remove the row at once, then post the feed_key and delete the local
                    // json_data row only on success.
                    Button friendButton = (Button) view.findViewById(R.id.gree_notification_cell_friendBtn);
                    String namespace = item.json.getString("namespace");
                    if (namespace.equals("friends_link_pending")) {
                        friendButton.setVisibility(View.VISIBLE);
                        friendButton.setBackgroundResource(R.drawable.gree_notification_link_friend_permit);
                        friendButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Uses the position captured at bind time; the row is dropped
                                    // before the request, so a failed request leaves it gone from
                                    // the list but still in the local table.
                                    removeItem(position);
                                    notifyDataSetChanged();

                                    final Map<String, Object> param = new HashMap<String, Object>();
                                    final String feedKey = item.json.getString("feed_key");
                                    param.put("key", feedKey);

                                    // Posted to /linkedfriend with the row's feed_key under the
                                    // key name.
                                    new OsRequest().requestPost(param, "/linkedfriend",
                                            new OnResponseCallbackInternal<String>() {
                                                public void onSuccess(int status, Map<String, List<String>> headers,
                                                        String body) {
                                                    JSONStorage storage = Injector.getInstance(JSONStorage.class);
                                                    String[] args = new String[] {
                                                            feedKey
                                                    };

                                                    // Deletes by _key, matching the feed_key that was
                                                    // sent, so the row does not come back on the next
                                                    // local load.
                                                    storage.delete("_key = ?", args);
                                                }

                                                public void onFailure(int status, Map<String, List<String>> headers,
                                                        String responseMessage) {
                                                    GLog.e(TAG, responseMessage);
                                                }
                                            });
                                } catch (JSONException e) {
                                    GLog.printStackTrace(TAG, e);
                                }
                            }
                        });
                    } else if (namespace.equals("friends_registration")) {
                        friendButton.setVisibility(View.VISIBLE);
                        friendButton.setBackgroundResource(R.drawable.gree_notification_link_friend_add);
                        friendButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    removeItem(position);
                                    notifyDataSetChanged();

                                    final Map<String, Object> param = new HashMap<String, Object>();
                                    final String feedKey = item.json.getString("feed_key");
                                    param.put("key", feedKey);

                                    // Same flow as the permit button, posted to /requestfriend
                                    // instead.
                                    new OsRequest().requestPost(param, "/requestfriend",
                                            new OnResponseCallbackInternal<String>() {
                                                public void onSuccess(int status, Map<String, List<String>> headers,
                                                        String body) {
                                                    JSONStorage storage = Injector.getInstance(JSONStorage.class);
                                                    String[] args = new String[] {
                                                            feedKey
                                                    };

                                                    storage.delete("_key = ?", args);
                                                }

                                                public void onFailure(int status, Map<String, List<String>> headers,
                                                        String responseMessage) {
                                                    GLog.e(TAG, responseMessage);
                                                }
                                            });
                                } catch (JSONException e) {
                                    GLog.printStackTrace(TAG, e);
                                }
                            }
                        });
                    } else {
                        friendButton.setVisibility(View.GONE);
                    }
                } catch (JSONException e1) {
                    GLog.printStackTrace(TAG, e1);
                }

                // apps name
                TextView appsName = (TextView) view.findViewById(R.id.gree_notification_appsName);
                // The app name is shown only for notification type 0; a missing app_name leaves
                // the previous text in place.
                if (mNotificationType == 0) {
                    appsName.setVisibility(View.VISIBLE);
                    try {
                        appsName.setText(item.json.getString("app_name"));
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                } else {
                    appsName.setVisibility(View.GONE);
                }
                break;
            case CELL_TYPE_SEEALL:
                holder.seeallText.setText(item.text);
                holder.seeallText.setTypeface(Typeface.DEFAULT_BOLD);
                View badge = holder.seemore.findViewById(R.id.seemore_badge);
                // Badge rule: a count at or below zero hides the badge but keeps its space, 1 to
                // 99 show the number, and larger counts cap the text, so 150 shows 99+; a missing
                // or non-integer key removes the badge.
                if (item.json.has("unread_count")) {
                    try {
                        int unreadCount = item.json.getInt("unread_count");
                        TextView badgeCount = (TextView) holder.seemore.findViewById(R.id.seemore_badge_count);
                        if (unreadCount <= 0) {
                            badge.setVisibility(View.INVISIBLE);
                        }
                        else if ((unreadCount > 0) && (unreadCount < 100)) {
                            badge.setVisibility(View.VISIBLE);
                            badgeCount.setText(String.valueOf(unreadCount));
                        }
                        else {
                            badge.setVisibility(View.VISIBLE);
                            badgeCount.setText("99+");
                        }
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                        badge.setVisibility(View.GONE);
                    }
                } else {
                    badge.setVisibility(View.GONE);
                    GLog.v(TAG, "unread_count is nothing.");
                }
                break;
            case CELL_TYPE_NO_NOTIFICATION:
                holder.seeallText.setText(R.string.gree_notification_no_notifications);
                holder.seeallText.setTypeface(Typeface.DEFAULT);
                break;
            case CELL_TYPE_AUTOPAGERIZE: {
                // Each bind restarts the endless spinner and calls autopagerize; repeated binds
                // while a page is loading return early on the downloading flag.
                Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.gree_rotate);
                rotate.setRepeatCount(Animation.INFINITE);
                holder.spinner.startAnimation(rotate);
                autopagerize(item);
            }
                break;
            case CELL_TYPE_AUTOPAGERIZE_PENDING:
                // The pending footer shows a still spinner; a tap in onItemClick switches it to
                // the loading footer.
                holder.spinner.clearAnimation();
                break;
            case CELL_TYPE_ERROR:
                break;
            default:
                // A cell type outside the known set throws instead of returning a half-bound view.
                throw new RuntimeException("Unknown type detected. type:" + item.cellType);
        }

        return view;
    }

    /**
     * Posts the given type to /markasread; the caller's callback receives the response.
     */
    protected void markAsRead(String type, OnResponseCallbackInternal<String> responseCallback) {
        Map<String, Object> markAsReadParams;
        markAsReadParams = new HashMap<String, Object>();
        markAsReadParams.put("type", type);
        new OsRequest().requestPost(markAsReadParams, "/markasread", responseCallback);
    }

    /**
     * Loads the next page after the footer item's offset. Synchronization plus the downloading
     * flag allows one page load at a time; the flag stays set until the page is shown, the server
     * call fails, or the cache callback runs.
     */
    private synchronized void autopagerize(final NotificationData item) {
        final String fields;
        final String filter;
        if (mAutopagerizeDownloading) {
            // Do nothing
            return;
        } else if (mContentCount < LOAD_LIMIT) {
            return;
        } else {
            mAutopagerizeDownloading = true;
            GLog.v(TAG, "Start auto pagerize.");
        }

        // Parameters for the server request; the local query below uses the same limit and offset.
        Map<String, Object> localParams = new HashMap<String, Object>();
        localParams.put("limit", LOAD_LIMIT);
        localParams.put("offset", item.offset);
        // fields names the section of the server response to read has_more from, and filter
        // selects local rows; types other than 0 to 2 leave both null.
        switch (mNotificationType) {
            case 0:
                fields = "other";
                filter = FILTER_APPS_OTHERS;
                break;
            case 1:
                fields = "activity";
                filter = FILTER_SNS_ACTIVITY;
                break;
            case 2:
                fields = "friend";
                filter = FILTER_FRIENDS;
                break;
            default:
                fields = null;
                filter = null;
        }
        localParams.put("fields", fields);
        localParams.put("app_id", Core.getAppId());
        // The database read and the server request run on the platform thread; list edits are
        // posted back through Core.runOnUiThread or happen in downloader callbacks.
        Core.runOnGreePlatformThread(new Runnable() {
            @Override
            public void run() {
                JSONStorage storage = Injector.getInstance(JSONStorage.class);
                SQLiteDatabase db = storage.getReadableDatabase();

                // build a query to get next records from local-db in autopagerize-mode.
                StringBuilder offsetQueryBuilder = new StringBuilder();
                // Selects every storage column in getColums order, so the COLUM_INDEX constants
                // line up with the cursor. The filter is quoted by sqlEscapeString, and limit and
                // offset are numbers; offset 14 with limit 7 gives rows 15 to 21, the third page,
                // newest first.
                offsetQueryBuilder.append("select ");
                String[] colums = storage.getColums();
                for (int i = 0; i < colums.length - 1; i++) {
                    offsetQueryBuilder.append(colums[i]);
                    offsetQueryBuilder.append(",");
                }
                offsetQueryBuilder.append(colums[colums.length - 1]);
                offsetQueryBuilder.append(" from ");
                offsetQueryBuilder.append("json_data");
                offsetQueryBuilder.append(" where ");
                offsetQueryBuilder.append("_filter");
                offsetQueryBuilder.append("=");
                offsetQueryBuilder.append(DatabaseUtils.sqlEscapeString(filter));
                offsetQueryBuilder.append(" order by ");
                offsetQueryBuilder.append("_date");
                offsetQueryBuilder.append(" desc");
                offsetQueryBuilder.append(" limit ");
                offsetQueryBuilder.append(LOAD_LIMIT);
                offsetQueryBuilder.append(" offset ");
                offsetQueryBuilder.append(item.offset);

                // grab next records from local-db.
                GLog.v(TAG, "offset : " + item.offset);
                // Runs without bind arguments, since the filter is already escaped into the text.
                Cursor cursor = db.rawQuery(offsetQueryBuilder.toString(), null);
                final int cursorCount = cursor.getCount();
                GLog.v(TAG, "cursorCount : " + cursorCount);

                // No local rows past the offset means the local cache is exhausted, so the server
                // is asked for the same limit and offset, and the results are cached before trying
                // again.
                if (cursorCount <= 0) {
                    GLog.v(TAG, "get notification entries from server.");
                    NotificationDownloader downloader = new NotificationDownloader(getContext(),
                            new OnResponseCallbackInternal<String>() {
                                // Only sets mHasMore; the cache callback, not this one, clears the
                                // flag and continues.
                                public void onSuccess(int status, Map<String, List<String>> headers, String body) {
                                    GLog.d(TAG, "NotificationDownloader success.");
                                    try {
                                        JSONObject response = new JSONObject(body);
                                        JSONObject entry = response.getJSONObject("entry");
                                        JSONObject current = entry.getJSONObject(fields);
                                        // Reads entry.<fields>.has_more; any nonzero value means
                                        // more pages, and a malformed body counts as no more.
                                        if (current.getInt("has_more") != 0) {
                                            mHasMore = true;
                                        } else {
                                            mHasMore = false;
                                        }
                                    } catch (JSONException e) {
                                        GLog.printStackTrace(TAG, e);
                                        mHasMore = false;
                                    }
                                }

                                public void onFailure(int status, Map<String, List<String>> headers,
                                        String responseMessage) {
                                    // Clears the flag so the next footer bind can retry; the
                                    // footer stays in place.
                                    mAutopagerizeDownloading = false;
                                    GLog.d(TAG, responseMessage);
                                }
                            }, new NotificationDownloader.OnDBCached() {

                                @Override
                                public void onCached() {
                                    GLog.d(TAG, "cache success.");
                                    // After caching, has_more decides the next step: fetch again,
                                    // which now finds the new rows locally, or remove the last
                                    // list item, the footer, and refresh.
                                    mAutopagerizeDownloading = false;
                                    if (mHasMore) {
                                        autopagerize(item);
                                    } else {
                                        removeItem(mDisplayObjects.size() - 1);
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                    downloader.execute(localParams);
                    cursor.close();
                } else {
                    // get records from local-db in autoPagerize mode, then update the display-list.
                    GLog.v(TAG, "get notification entries from local db. count : " + cursorCount);
                    // Rows with unparseable JSON are logged and skipped, so entries can hold fewer
                    // objects than cursorCount.
                    final JSONArray entries = new JSONArray();
                    // moveToNext from the cursor's initial before-first position visits every row,
                    // the first included.
                    while (cursor.moveToNext()) {
                        String content = cursor.getString(JSONStorage.COLUM_INDEX_JSON);
                        try {
                            entries.put(new JSONObject(content));
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                        }
                    }
                    cursor.close();

                    // collect feed keys already displayed,
                    // and remove the autopagerize footer.
                    Core.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Collects the feed_keys of normal rows already shown; any fetched row
                            // with one of these keys is skipped, so overlapping pages do not
                            // duplicate rows.
                            Map<String, Boolean> contains = new HashMap<String, Boolean>();
                            for (int i = 0; i < getCount(); i++) {
                                NotificationData data = getItem(i);
                                if (data.cellType == CELL_TYPE_NORMAL) {
                                    try {
                                        contains.put(data.json.getString("feed_key"), true);
                                    } catch (JSONException e) {
                                        GLog.printStackTrace(TAG, e);
                                    }
                                }
                            }

                            // refresh display-list
                            List<JSONObject> targets = new ArrayList<JSONObject>();
                            // Removes the last list item, the current footer, before appending the
                            // new rows and a fresh footer after them.
                            removeItem(mDisplayObjects.size() - 1);
                            for (int i = 0; i < entries.length(); i++) {
                                try {
                                    JSONObject json = entries.getJSONObject(i);
                                    if (!contains.containsKey(json.getString("feed_key"))) {
                                        NotificationData data = new NotificationData();
                                        data.cellType = CELL_TYPE_NORMAL;
                                        data.json = json;
                                        mDisplayObjects.add(data);
                                        targets.add(json);
                                    }
                                } catch (JSONException e) {
                                    GLog.printStackTrace(TAG, e);
                                }
                            }

                            // append a new autopagerize footer
                            NotificationData autopagerize = new NotificationData();
                            // The offset advances by every parsed row, skipped duplicates
                            // included, so a full page of 7 fetched from offset 7 puts the next
                            // footer at 14.
                            autopagerize.offset = item.offset + entries.length();
                            autopagerize.cellType = CELL_TYPE_AUTOPAGERIZE;
                            mDisplayObjects.add(autopagerize);

                            // download images asynchronously on an I/O thread
                            TaskExecutorFactory.getTaskExecutor(2)
                                    .execute(new ImageDownloader(targets, NotificationAdapterBase.this));

                            // Images for the newly added rows are fetched by ImageDownloader on
                            // the executor and delivered through onDownload. The flag is cleared
                            // only after the list is updated, so no second page starts in between.
                            notifyDataSetChanged();
                            mAutopagerizeDownloading = false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Finds the first normal row whose feed_key equals key, stores a rounded copy of the bitmap
     * and refreshes the list; later matches are not updated.
     */
    @Override
    public void onDownload(String key, Bitmap bitmap) {
        for (NotificationData data : mDisplayObjects) {
            if (data.cellType != NotificationAdapterBase.CELL_TYPE_NORMAL) {
                continue;
            }
            try {
                if (key.equals(data.json.get("feed_key"))) {
                    data.image = Util.createRoundedCornerBitmap(bitmap);
                    notifyDataSetChanged();
                    break;
                }
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }
    }

    /**
     * Fetches each entry's image URL in turn on the executor and posts the decoded bitmap, keyed
     * by feed_key, back through the Handler.
     */
    private class ImageDownloader implements Runnable {
        private List<JSONObject> mEntries;
        private NotificationDownloader.OnImageDownload mCallback;
        /**
         * Bound to the looper of the constructing thread; it is built inside the task passed to
         * Core.runOnUiThread, so deliveries run on that task's thread.
         */
        private Handler mHandler = new Handler();

        public ImageDownloader(List<JSONObject> entries, NotificationDownloader.OnImageDownload callback) {
            mEntries = entries;
            mCallback = callback;
        }

        @Override
        public void run() {
            for (JSONObject entry : mEntries) {
                downloadImage(entry);
            }
        }

        /**
         * A missing image or feed_key key, an empty URL or a non-200 status ends this entry's
         * download without a callback; later entries still proceed.
         */
        private void downloadImage(final JSONObject json) {
            HttpURLConnection conn = null;
            try {
                String url = json.getString("image");
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                conn = (HttpURLConnection) new URL(url.toString()).openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                    return;
                }
                final Bitmap bmp = BitmapFactory.decodeStream(conn.getInputStream());
                final String feedKey = json.getString("feed_key");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onDownload(feedKey, bmp);
                        }
                    }
                });
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IllegalStateException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            } catch (NullPointerException e) {
                GLog.printStackTrace(TAG, e);
            } finally {
                // Closes the connection and its stream on every path, a non-200 status included.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Expands {name} placeholders in message using data[name].text, optionally wrapped in bold and
     * a font color built from font.color r, g and b. For "{user} liked {app}" the split gives "",
     * " liked " and "", plus two replacements, which are interleaved into the final string. A
     * missing message, data object or data entry returns null.
     */
    protected String parseElement(JSONObject jsonObject) {
        try {
            String rawMessage = jsonObject.getString("message");
            // The -1 limit keeps trailing empty strings, so parts has one more element than there
            // are placeholders; a single part means there are none.
            String[] parts = rawMessage.split("\\{(\\w+)\\}", -1);
            if (parts.length <= 1) {
                return rawMessage;
            }
            Pattern pattern = Pattern.compile("\\{(\\w+)\\}");
            Matcher matcher = pattern.matcher(rawMessage);
            JSONObject dataObj = jsonObject.getJSONObject("data");
            List<String> replaceParts = new ArrayList<String>();

            while (matcher.find()) {
                JSONObject dataObjChild = dataObj.getJSONObject(matcher.group(1));
                String text = dataObjChild.getString("text");
                try {
                    JSONObject font = dataObjChild.getJSONObject("font");
                    try {
                        // A missing or non-boolean bold flag is ignored, and the color step still
                        // runs.
                        if (font.getBoolean("bold")) {
                            text = "<b>" + text + "</b>";
                        }
                    } catch (Exception e) {
                    }
                    JSONObject color = font.getJSONObject("color");
                    Integer r = color.getInt("r");
                    Integer g = color.getInt("g");
                    Integer b = color.getInt("b");
                    // Each channel is printed as two lowercase hex digits, so r=255, g=0, b=16
                    // gives #ff0010, quoted for the HTML attribute.
                    String hex = "\"#" + String.format("%02x%02x%02x", r, g, b) + "\"";
                    text = "<font color=" + hex + ">" + text + "</font>";
                } catch (JSONException e) {
                    // no font or color given; keep the plain text
                }

                replaceParts.add(text);
            }

            String rawMessageEdited = "";
            // Alternates parts and replacements in match order; the split and the matcher use the
            // same pattern, so both lists line up.
            for (int i = 0; i < (parts.length - 1); i++) {
                rawMessageEdited = rawMessageEdited + parts[i];
                rawMessageEdited = rawMessageEdited + replaceParts.get(i);
            }
            rawMessageEdited = rawMessageEdited + parts[parts.length - 1];
            return rawMessageEdited;
        } catch (JSONException e1) {
            GLog.printStackTrace(TAG, e1);
        }
        return null;
    }

    /**
     * Rewrites each <emoji id="N"> opening tag into <img src="N"> so Html.fromHtml asks the emoji
     * getter for N; everything outside those tags is kept as is. For 'hi <emoji id="5">' the
     * result is 'hi <img src="5">'.
     */
    protected String adaptEmoji(String input) {
        String[] parts = input.split("<emoji id=\"([0-9]+)\">", -1);
        Pattern pattern = Pattern.compile("<emoji id=\"([0-9]+)\">");
        Matcher matcher = pattern.matcher(input);
        List<String> replaceParts = new ArrayList<String>();

        while (matcher.find()) {
            replaceParts.add("<img src=\"" + matcher.group(1) + "\">");
        }

        String rawMessageEdited = "";
        // Same interleave as parseElement; with no emoji tags, parts has one element and the input
        // comes back unchanged.
        for (int i = 0; i < (parts.length - 1); i++) {
            rawMessageEdited = rawMessageEdited + parts[i];
            rawMessageEdited = rawMessageEdited + replaceParts.get(i);
        }
        rawMessageEdited = rawMessageEdited + parts[parts.length - 1];
        return rawMessageEdited;
    }

    /**
     * Position 0 is ignored and later positions map one lower, so a tap at position 3 reads item
     * 2. Normal and see-all rows with JSON go to every live listener. A pending footer becomes an
     * active one, and the refresh binds it, which starts the page load.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        if (position == 0) {
            return;
        }
        final NotificationData data = getItem(position - 1);
        if (data.cellType == CELL_TYPE_NORMAL || data.cellType == CELL_TYPE_SEEALL) {
            for (WeakReference<NotificationCallback> callback : mCallbacks) {
                NotificationCallback cb = callback.get();
                if (cb != null && data.json != null) {
                    cb.onNotificationClick(data.json);
                }
            }
        }

        if (data.cellType == CELL_TYPE_AUTOPAGERIZE_PENDING) {
            data.cellType = CELL_TYPE_AUTOPAGERIZE;
            notifyDataSetChanged();
        }
    }

    public abstract int loadNotifications();

    public abstract void markAsReadNotifications();

    /**
     * Indices outside the list are ignored, so removing the last item of an empty list does
     * nothing.
     */
    protected void removeItem(int index) {
        if ((index < 0) || (index >= mDisplayObjects.size())) {
            // do nothing
            return;
        }
        mDisplayObjects.remove(index);
    }

    @Override
    public int getCount() {
        return mDisplayObjects.size();
    }

    /**
     * Out-of-range positions get a fresh NotificationData that is not in the list, so callers
     * always receive an object.
     */
    @Override
    public NotificationData getItem(int position) {
        if ((position < 0) || (position >= mDisplayObjects.size())) {
            return new NotificationData();
        } else {
            return mDisplayObjects.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return CELL_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).cellType;
    }

    /**
     * Returns the activity passed to the constructor.
     */
    protected Context getContext() {
        return mActivity;
    }
}
