/*
 * Shows an in-app notification as a PopupWindow over an activity. The popup shows a message, an
 * icon, a badge and a caret, and opens the notification page when tapped. While the popup is up,
 * the activity window's Window.Callback is swapped for WindowCallback. That callback puts the
 * original back on the first event it receives, then forwards the event, and dismisses the popup
 * on a back key or a scroll. Tapping the popup, detaching the window, and dismiss() also restore
 * the original callback, so the activity only keeps the wrapper until one of these happens.
 */
package net.talveren.asdk.core.notifications.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.TreeMap;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.notifications.MessageDescription;
import net.talveren.asdk.core.notifications.NotificationSettings;

public class ClickableNotification {
    private static final String TAG = "ClickableNotification";

    /**
     * Current popup; nulled when the window detaches, and replaced on each notify.
     */
    private PopupWindow mPopup;
    private Activity mActivity;

    /**
     * Window whose callback is swapped, and the callback it had before notify; these must be set
     * by notify before WindowCallback receives anything.
     */
    private Window mWindow;
    private Window.Callback mCallback;
    private Window.Callback WindowCallback = new Window.Callback() {

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return false;
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return false;
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return false;
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return null;
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return false;
        }

        @Override
        public void onContentChanged() {
        }

        @Override
        public void onAttachedToWindow() {
        }

        @Override
        public void onDetachedFromWindow() {
            // Drops the popup with the window and reinstalls the original callback so the activity
            // is not left holding this wrapper.
            if (mPopup != null) {
                mPopup.dismiss();
                mPopup = null;
            }
            mWindow.setCallback(mCallback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return null;
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return false;
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return null;
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            dispatchBackButton(event);
            // dispatchBackButton has already reinstalled mCallback, so getCallback() here returns
            // the original; forwarding before that restore would route the event back into this
            // wrapper.
            mWindow.getCallback().dispatchTrackballEvent(event);
            return false;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Restore first for the same reason, so the touch reaches the activity's own callback
            // rather than this one.
            mWindow.setCallback(mCallback);
            mWindow.getCallback().dispatchTouchEvent(event);

            // The event has been handed to the original callback; report it as consumed.
            return true;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            mWindow.setCallback(mCallback);
            mWindow.getCallback().dispatchPopulateAccessibilityEvent(event);
            return false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            dispatchBackButton(event);
            mWindow.getCallback().dispatchKeyShortcutEvent(event);
            return false;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            dispatchBackButton(event);
            // The original callback's result is returned, so a key it leaves unhandled still
            // reaches the window's own handling.
            return mWindow.getCallback().dispatchKeyEvent(event);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            dispatchBackButton(event);
            mWindow.getCallback().dispatchGenericMotionEvent(event);

            // The event has been handed to the original callback; report it as consumed.
            return true;
        }

        // Reinstalls the original callback, then dismisses the popup if the key is BACK. The popup
        // is built non-focusable, so key events reach the activity window, and this is where the
        // back key can close it.
        private void dispatchBackButton(KeyEvent event) {
            mWindow.setCallback(mCallback);
            if (mPopup != null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    mPopup.dismiss();
                }
            }
        }

        // For motion events, a scroll (ACTION_SCROLL) dismisses the popup; other actions only
        // restore the callback.
        private void dispatchBackButton(MotionEvent event) {
            mWindow.setCallback(mCallback);
            if (mPopup != null) {
                if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                    mPopup.dismiss();
                }
            }
        }
    };

    /**
     * Stops without showing anything when md is missing or the activity is null or finishing, and
     * leaves the window callback untouched in those cases.
     */
    public void notify(Context context, final MessageDescription md,Activity activity) {
        if (md == null) {
            GLog.d(TAG, "Not found MessageDescription.");
            return;
        }

        if (activity == null || activity.isFinishing()) {
            GLog.d(TAG, "Activity Finished.");
            return;
        }

        mActivity = activity;

        mWindow = mActivity.getWindow();
        // Saves the activity's current callback before installing the wrapper, so every restore
        // path can put it back.
        mCallback = mActivity.getWindow().getCallback();
        mWindow.setCallback(WindowCallback);

        boolean shouldBePlacedToBottom = NotificationSettings.isNotificationsAtScreenBottom();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.gree_internal_notification, null);
        TextView messageTextView = (TextView) view.findViewById(R.id.gree_notificationMessageTextView);
        messageTextView.setText(md.getMessage());

        ImageView iconImageView = (ImageView) view.findViewById(R.id.gree_notificationImageView);

        // A bitmap icon is preferred; otherwise a positive resource id is used; with neither, the
        // layout's own image stays.
        Bitmap icon = md.getBitmapIcon();
        if (icon != null) {
            iconImageView.setImageBitmap(icon);
        } else if (md.getIconId() > 0) {
            iconImageView.setImageResource(md.getIconId());
        }

        int notificationCount = md.getBadge();
        TextView countImageView = (TextView) view.findViewById(R.id.gree_notificationCountImageView);
        View caretImageView = view.findViewById(R.id.gree_notificationCaretImageView);
        // Badge text is capped: 7 shows "7", 150 shows "99+", and 0 or a negative count hides the
        // badge.
        if (notificationCount > 0) {
            countImageView.setVisibility(View.VISIBLE);
            if (notificationCount > 99) {
                countImageView.setText("99+");
            } else {
                countImageView.setText("" + notificationCount);
            }
        } else {
            countImageView.setVisibility(View.GONE);
        }

        caretImageView.setVisibility(View.VISIBLE);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Restores the callback before dismissing, so the activity gets normal event
                // handling back even if it is tapped away from.
                mWindow.setCallback(mCallback);
                mPopup.dismiss();

                // Logging and launching the notification page happen only when the message carries
                // a click intent; type 2 logs without parameters, type 4 adds the user id, and
                // other types launch without a log.
                if (md.getOnClickIntent() != null) {
                    if (md.getType() == 2) {
                        Logger.recordLog("pg", "http://notice.example/game", "in_game_notification", null);
                    } else if (md.getType() == 4) {
                        TreeMap<String, String> params = new TreeMap<String, String>();
                        params.put("user_id", md.getUid());
                        Logger.recordLog("pg", "http://notice.example/game", "in_game_notification", params);
                    }
                    NotificationPage.launch(mActivity);
                }
            }
        });

        // Not focusable, so key input keeps going to the activity window, where WindowCallback
        // handles the back key.
        mPopup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, false);

        mPopup.setContentView(view);
        mPopup.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources()));
        mPopup.setTouchable(true);
        mPopup.setFocusable(false);
        mPopup.setOutsideTouchable(true);
        mPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        // Consumes ACTION_OUTSIDE events so they go no further in the popup; all other actions
        // fall through to normal handling.
        mPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return true;
                }
                return false;
            }
        });

        View rootView = mActivity.getWindow().getDecorView();
        // At the bottom it sits flush at y 0. At the top it is pushed down by the visible frame's
        // top, so a frame top of 48 px places the popup 48 px below the window top.
        if (shouldBePlacedToBottom) {
            mPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        } else {
            Rect visibleFrameRect = new Rect();
            rootView.getWindowVisibleDisplayFrame(visibleFrameRect);
            mPopup.showAtLocation(rootView, Gravity.TOP, 0, visibleFrameRect.top);
        }
    }

    /**
     * Can be called before notify or more than once: each step is guarded by a null check.
     */
    public void dismiss() {
        if (mWindow != null) {
            mWindow.setCallback(mCallback);
        }
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }
}
