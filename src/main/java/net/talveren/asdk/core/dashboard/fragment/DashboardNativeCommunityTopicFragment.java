/*
 * Shows one community discussion topic with native views. A header holds the community name, topic
 * title and body, creator, creation date and up to three photos. Below it, two comment lists hold
 * the same comments newest-first and oldest-first, and each pages in batches of ten as the user
 * scrolls to its end. onCreateView restores the community and thread ids from saved state or
 * arguments, builds the views once through createRootView, and loadContentsByIntent binds the
 * adapters and starts loadTopicInfo plus the first newest-first page. A successful topic load sets
 * membership, permissions and either the join buttons or the inline comment input, and renders
 * texts once their remote emoji images sit in mEmojiPool; request flags keep each kind of request
 * from overlapping, and a posted comment reloads the visible list.
 */
package net.talveren.asdk.core.dashboard.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.talveren.android.app.R;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.Session;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.UpgradeListener;
import net.talveren.asdk.core.cache.CachedIconLoadListener;
import net.talveren.asdk.core.cache.ImageFetcher;
import net.talveren.asdk.core.dashboard.DashboardUtil;
import net.talveren.asdk.core.dashboard.GreeAppActivityBase;
import net.talveren.asdk.core.dashboard.ImageViewActivity;
import net.talveren.asdk.core.dashboard.ModalActivity;
import net.talveren.asdk.core.dashboard.SubBrowserActivity;
import net.talveren.asdk.core.dashboard.adapter.CommunityTopicComment;
import net.talveren.asdk.core.dashboard.adapter.CommunityTopicCommentAdapter;
import net.talveren.asdk.core.dashboard.adapter.CommunityTopicCommentAdapter.OnPushViewCallback;
import net.talveren.asdk.core.dashboard.community.request.TopicRequest;
import net.talveren.asdk.core.dashboard.community.request.response.CommentListResponse;
import net.talveren.asdk.core.dashboard.community.request.response.CreateCommentResponse;
import net.talveren.asdk.core.dashboard.community.request.response.DeleteTopicResponse;
import net.talveren.asdk.core.dashboard.community.request.response.JoinCommunityResponse;
import net.talveren.asdk.core.dashboard.community.request.response.TopicInfoResponse;
import net.talveren.asdk.core.dashboard.emoji.EmojiUtil;
import net.talveren.asdk.core.dashboard.interfaces.DashboardCommandInterface;
import net.talveren.asdk.core.dashboard.nativeinput.DashboardNativeInput;
import net.talveren.asdk.core.dashboard.nativeinput.ImageUtil;
import net.talveren.asdk.core.dashboard.nativeinput.NativeInputCallback;
import net.talveren.asdk.core.dashboard.request.response.SnsFailureResponse;
import net.talveren.asdk.core.dashboard.view.InlineInputView;
import net.talveren.asdk.core.dashboard.view.InputWindowView;
import net.talveren.asdk.core.notifications.FormatDate;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.CommandInterfaceWebView;
import net.talveren.asdk.core.ui.GreeWebViewUtil;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overrides below fill the content-fragment contract of the base class. The web-view related
 * ones return null or do nothing here, since no web view is created in this class.
 */
public class DashboardNativeCommunityTopicFragment extends DashboardContentFragmentBase{

	/**
	 * These keys are shared by saved state and fragment arguments, since restoreInstanceState
	 * reads whichever bundle onCreateView picks. The penalty flag travels as the string "true" or
	 * "false" and is parsed back with Boolean.valueOf, so any other string reads as false.
	 */
	public static final String STATE_TARGET_COMMUNITY_ID = "community_id";
	public static final String STATE_TARGET_THREAD_ID = "thread_id";
	public static final String STATE_TARGET_PENALTY = "penalty";

	private static final String TAG = "DashboardNativeCommunityTopicFragment";
	private static final String CURRENT_VIEW_NAME = "community_bbs_native";

	/**
	 * Passed as the page size of every comment request. A short page does not end paging; only an
	 * empty page or a failed request sets the matching no-more flag.
	 */
	private static final int GETTING_COMMENT_NUM = 10;			// 取得コメント数
	/**
	 * Besides sizing mTopicImage, this value is the line limit of the collapsed topic body. It is
	 * also the line threshold checkVisibleHeaderView uses to decide whether the collapse button is
	 * needed.
	 */
	private static final int READABLE_TOPIC_PHOTO_NUM = 3;		// トピックに表示する写真数
	/**
	 * Sent as "limit" in the inline input configuration built by
	 * showCommunityTopicInlineInputView.
	 */
	private static final int WRITABLE_COMMENT_INPUT_LENGTH = 1000;

	/**
	 * These keys are written only by onSaveInstanceState. STATE_VISIBILITY is read back in
	 * onActivityCreated and the other two in restoreInstanceState.
	 */
	private static final String STATE_TEXT_INPUT_PARAMS = "state_text_input_params";
	private static final String STATE_VIEW_DATA = "state_view_data";
	private static final String STATE_VISIBILITY = "state_visibility";

	/**
	 * Only one of the two lists is visible at a time, chosen by mListSortGroup. Each list has its
	 * own adapter, data list, paging cursor, request flag, no-more flag and footer, while both
	 * share the one header view.
	 */
	private ListView mCommentDescList;
	private ListView mCommentAscList;
	private RadioGroup mListSortGroup;
	private CommunityTopicCommentAdapter mDescAdapter;
	private CommunityTopicCommentAdapter mAscAdapter;
	private TextView mTopic;
	private TextView mCommentNum;
	private String mTargetCommunityId;
	private String mTargetThreadId;
	private boolean mIsPenalty;
	private JSONObject mTextInputParams = null;
	/**
	 * These backing lists are handed to the adapters, so adding or clearing entries and then
	 * calling notifyDataSetChanged is how the lists change on screen.
	 */
	private List<CommunityTopicComment> descData;
	private List<CommunityTopicComment> ascData;
	/**
	 * Paging cursors. Null makes the next request fetch the first page; otherwise the request
	 * continues from this comment id. A load with isDelay set resets its cursor to null.
	 */
	private String mLastDescCommentId;
	private String mLastAscCommentId;
	private TextView mCommunityTitle;
	private Button mActionButton;
	private Button mActionButtonBottom;
	private TextView mOfficialText;
	protected LinearLayout mActionLayoutBottom;
	private TextView mCreator;
	private TextView mCreateTime;
	/**
	 * Each of these flags is set just before its request and cleared on the callback paths. While
	 * it is true, a new request of the same kind returns at once instead of being queued.
	 */
	private boolean mCommentDescListApiSync;		// コメント取得処理が同期処理されているかのフラグ
	private boolean mCommentAscListApiSync;			// コメント取得処理が同期処理されているかのフラグ
	private boolean mTopicApiSync;					// Topic取得処理が同期処理されているかのフラグ
	private boolean mJoinRequestSync;				// コミュニティ参加処理が同期処理されているかのフラグ
	private TextView mTopicName;
	private TextView mTopicNameCollapsed;
	private Button mTopicButton;
	private boolean mDeleteTopicSync;				// トピック削除処理が同期処理されているかのフラグ
	/**
	 * Zero until a topic load parses the id. The topic button ignores taps until this is positive
	 * and mTopicOwnerId is known.
	 */
	private int mTopicId;
	private String mTopicOwnerId;
	private ImageView mTopicIcon;
	protected RelativeLayout mTopicAll;
	private TextView mTopicCollapsed;
	protected LinearLayout mCollapsedButton;
	private TextView mCollapsedButtonText;
	private ImageView mCollapsedButtonImage;
	protected LinearLayout mTopicImageArea;
	/**
	 * Filled with the three header image views in createRootView. loadTopicPhotoThumb fills the
	 * slots in order, one per returned photo.
	 */
	private ImageView mTopicImage[] = new ImageView[READABLE_TOPIC_PHOTO_NUM];
	/**
	 * Set when a page comes back empty or a request fails; after that, scrolling and sort
	 * switching stop requesting. reloadContents clears only the flag of the list currently
	 * visible.
	 */
	private boolean mNoMoreReadDesc;				// これ以上コメントを取得しない
	private boolean mNoMoreReadAsc;					// これ以上コメントを取得しない
	/**
	 * UNKNOWN until the first topic load. OWNER lets isDeletableComment allow deleting any
	 * comment, and both action buttons dispatch on this value.
	 */
	private COMMUNITY_MEMBER_TYPE memberType = COMMUNITY_MEMBER_TYPE.UNKNOWN;
	/**
	 * Replaced by a fresh instance on every successful topic load, so flags from an earlier load
	 * do not carry over.
	 */
	private Permissions mPermissions = new Permissions();
	/**
	 * Reset before each topic load parses the community profile labels. A label's params are
	 * forwarded to the inline input only when its enabled flag is true.
	 */
	protected boolean mProf1Enabled;				// プロフ１
	protected String mProf1Params;
	protected boolean mProf2Enabled;				// プロフ２
	protected String mProf2Params;
	/**
	 * Made INVISIBLE at the start of a first topic load and shown again by checkVisibleHeaderView
	 * once the header texts are rendered.
	 */
	private RelativeLayout mNativeContentView = null;
	/**
	 * Emoji bitmaps keyed by image URL, shared by the header texts and both comment lists so an
	 * image is downloaded once per fragment; nothing in this class removes entries. mAvatarPool
	 * likewise keeps rounded avatar drawables by URL.
	 */
	protected HashMap<String, Bitmap> mEmojiPool = new HashMap<String, Bitmap>();
	protected HashMap<String, Drawable> mAvatarPool = new HashMap<String, Drawable>();
	/**
	 * For each header text, Count starts as the number of distinct remote emoji URLs.
	 * DownloadCount rises on each cached hit or finished download, and Count falls on each failed
	 * download; when they meet, the text is rendered from mEmojiPool and the flag cleared. Example
	 * with three URLs, one cached, one downloaded and one failing: Count 3 becomes 2,
	 * DownloadCount 0 becomes 2, so they meet after the last callback.
	 */
	protected boolean mEmojiTopicTitleSync;
	protected int mEmojiCountTopicTitle;
	protected int mEmojiDownloadCountTopicTitle;
	protected boolean mEmojiCommunityTitleSync;
	protected int mEmojiCountCommunityTitle;
	protected int mEmojiDownloadCountCommunityTitle;
	protected boolean mEmojiTopicSync;
	protected int mEmojiCountTopic;
	protected int mEmojiDownloadCountTopic;
	/**
	 * Holders for the per-list loading footers. showListViewLoadingIndicator inflates their views
	 * lazily.
	 */
	protected FooterLayout mFooterAscView = new FooterLayout();
	protected FooterLayout mFooterDescView = new FooterLayout();
	/**
	 * Shared by all instances of this fragment and fetched from Injector on first use by
	 * getImageFetcher.
	 */
	private static ImageFetcher mImageFetcher;

	/**
	 * Created in showInlineInputView and returned by getExpandedInlineInputCallback. It stays null
	 * until the inline input is set up, which loadTopicInfo does only for owners and members.
	 */
	private NativeInputCallback mExpandedInlineInputCallback;
	/**
	 * Transparent overlay shown while the inline input has focus. A touch on it moves focus to the
	 * root view, which hides it again through the focus listener.
	 */
	protected LinearLayout mDummyArea;

	/*
	 * Not used by this view.
	 */
	@Override
	public void onPost(Bundle bundle) {}

	/**
	 * These three accessors wrap mEmojiPool for the comment loaders below.
	 */
	public void setEmojiCache(String url, Bitmap bitmap) {
		mEmojiPool.put(url, bitmap);
	}

	public boolean hasEmojiCache(String url){
		return mEmojiPool.containsKey(url);
	}

	public Bitmap getEmojiCache(String url) {
		return mEmojiPool.get(url);
	}

	/**
	 * Lazy initialisation. The static field keeps the first instance for later calls and for other
	 * instances of this fragment.
	 */
	private static ImageFetcher getImageFetcher(){
		if(mImageFetcher == null){
			mImageFetcher = Injector.getInstance(ImageFetcher.class);
		}
		return mImageFetcher;
	}

	/**
	 * Blocks the calling thread for up to msec by waiting on this fragment's monitor, which is why
	 * the method is synchronized; an interrupt is only logged. The expanded input's cancel path
	 * uses it for a 50 ms pause before shrinking.
	 */
	protected synchronized void sleep(long msec){
		try{
			wait(msec);
		}catch(InterruptedException e) {
			GLog.printStackTrace(TAG, e);
		}
	}

	/**
	 * Guard at the start of most user actions. When the async error check says a dialog is due, it
	 * shows the dialog, logs the event and returns true so the caller abandons the action.
	 * Otherwise it returns false without side effects.
	 */
	private boolean shouldShowAsyncErrorDialog() {
		if (!AsyncErrorDialog.shouldShowErrorDialog(getActivity())) {
			return false;
		}
		new AsyncErrorDialog(getActivity()).show();
		Logger.recordLog("evt", "asyncerror", "community_bbs_view", null);
		return true;
	}

	/**
	 * Full-screen indicators are delegated to the hosting activity. Both do nothing after
	 * onDestroyView has cleared mActivity or when the activity is gone.
	 */
	public void showLoadingIndicator() {
		if(mActivity != null) {
			GreeAppActivityBase activity = mActivity.get();
			if(activity != null) {
				activity.onStartLoading();
			}
		}
	}

	@Override
	public void hideLoadingIndicator() {
		if(mActivity != null) {
			GreeAppActivityBase activity = mActivity.get();
			if(activity != null) {
				activity.onStopLoading();
			}
		}
	}

	/**
	 * The footer is inflated and added only when the list has no footer yet, so after
	 * removeListViewLoadingIndicator a later call builds a fresh one. Each call restarts the
	 * endless spin animation on the icon.
	 */
	public void showListViewLoadingIndicator(ListView listView, FooterLayout footerLayout) {
		if(listView != null && footerLayout != null) {
			if (listView.getFooterViewsCount() == 0) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				footerLayout.mFooterView = (LinearLayout) inflater.inflate(R.layout.gree_dashboard_community_topic_list_footer, null, false);
				footerLayout.mLoadingIcon = (ImageView) footerLayout.mFooterView.findViewById(R.id.gree_community_topic_list_autopaerize_spinner);
				listView.addFooterView(footerLayout.mFooterView);
			}
			footerLayout.mFooterView.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.gree_rotate);
			animation.setRepeatCount(Animation.INFINITE);
			footerLayout.mLoadingIcon.startAnimation(animation);
		}
	}

	/**
	 * Stops the spinner and hides the footer but leaves it in the list, so the next show only
	 * makes it visible again.
	 */
	public void hideListViewLoadingIndicator(FooterLayout footerLayout) {
		if(footerLayout == null) {
			return;
		}
		if (footerLayout.mLoadingIcon != null) {
			footerLayout.mLoadingIcon.clearAnimation();
		}
		if (footerLayout.mFooterView != null) {
			footerLayout.mFooterView.setVisibility(View.GONE);
		}
	}

	/**
	 * Used when a list reaches its end. Besides hiding the footer, it detaches it, but only if an
	 * adapter is set on the list.
	 */
	public void removeListViewLoadingIndicator(ListView listView, FooterLayout footerLayout) {
		if(listView != null && footerLayout != null) {
			if (footerLayout.mLoadingIcon != null) {
				footerLayout.mLoadingIcon.clearAnimation();
			}
			if (footerLayout.mFooterView != null) {
				footerLayout.mFooterView.setVisibility(View.GONE);
			}
			if(listView.getAdapter() != null) {
				listView.removeFooterView(footerLayout.mFooterView);
			}
		}
	}

	/**
	 * Flags taken from the permission section of a topic load. isJoined holds whether joining is
	 * permitted, isInvited whether inviting is permitted, and isCommented and isCommentedWithPhoto
	 * whether commenting is permitted. isNeedUpgrade and gradeType record that an upgrade hint was
	 * found and its target grade.
	 */
	private static class Permissions {
		public boolean isJoined;
		public boolean isInvited;
		public int gradeType;
		public boolean isNeedUpgrade;
		public boolean isCommented;
		public boolean isCommentedWithPhoto;
	}

	/**
	 * Both fields stay null until the footer is first shown, which is why the hide and remove
	 * methods check them.
	 */
	private class FooterLayout {
		public ImageView mLoadingIcon;
		public LinearLayout mFooterView;
	}

	/**
	 * mIsDestroyProcess is set first so that request callbacks which would pop this screen return
	 * early during teardown. onViewStateRestored and onResume clear it again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		mIsDestroyProcess = true;
		super.onSaveInstanceState(outState);
		if(outState != null){
			outState.putSerializable(STATE_VIEW_DATA, mCurrentViewData);
			if(mTextInputParams != null){
				outState.putString(STATE_TEXT_INPUT_PARAMS, mTextInputParams.toString());
			}
			if(getView() != null){
				outState.putInt(STATE_VISIBILITY, getView().getVisibility());
			}
			outState.putString(STATE_TARGET_COMMUNITY_ID, mTargetCommunityId);
			outState.putString(STATE_TARGET_THREAD_ID, mTargetThreadId);
			// Saved as a string so restoreInstanceState can parse it with Boolean.valueOf.
			outState.putString(STATE_TARGET_PENALTY, String.valueOf(mIsPenalty).toString());
		}
		GLog.d(TAG, "onSaveInstanceState. outState:"+outState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		GLog.v(TAG, "onAttach.");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.v(TAG,"onCreate.");
	}

	/**
	 * The same routine handles saved state and initial arguments. A missing penalty key means
	 * false, and text input params that fail to parse leave the current value in place.
	 */
	private void restoreInstanceState(Bundle state) {
		GLog.d(TAG, "restoreInstanceState. bundle:"+state);
		mCurrentViewData = (ViewData)state.getSerializable(STATE_VIEW_DATA);
		mTargetCommunityId = state.getString(STATE_TARGET_COMMUNITY_ID);
		mTargetThreadId = state.getString(STATE_TARGET_THREAD_ID);
		if(state.containsKey(STATE_TARGET_PENALTY)) {
			mIsPenalty = Boolean.valueOf(state.getString(STATE_TARGET_PENALTY)).booleanValue();
		}
		else {
			mIsPenalty = false;
		}
		String textInputParams = state.getString(STATE_TEXT_INPUT_PARAMS);
		if(textInputParams != null){
			try {
				mTextInputParams = new JSONObject(textInputParams);
			} catch (JSONException e) {
				GLog.printStackTrace(TAG, e);
			}
		}
	}

	/**
	 * Saved state wins over the arguments. Views are built and the first loads started only when
	 * mRootView is still null, so a fragment that already owns its views just restores state and
	 * returns them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GLog.v(TAG,"onCreateView.");
		mAuthorizer = Injector.getInstance(IAuthorizer.class);
		Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();
		if(arguments != null) {
			restoreInstanceState(arguments);
		}

		GreeAppActivityBase activity = mActivity.get();
		if(mRootView == null && activity != null){
			createRootView(activity);
			loadContentsByIntent(arguments, true);
		}
		return mRootView;
	}

	/**
	 * Builds the configuration for the inline comment input. Photos are offered unless the local
	 * user's grade is 1, the input is disabled while under penalty, and profile label params are
	 * added only when enabled. loadTopicInfo calls this for owners and members.
	 */
	private void showCommunityTopicInlineInputView() {
		JSONObject inputParam = new JSONObject();
		try {
			GreeUser user = Core.getLocalUser();
			inputParam.put("limit", WRITABLE_COMMENT_INPUT_LENGTH);
			inputParam.put("title", getActivity().getString(R.string.gree_community_topic_input_title));
			inputParam.put("textRequired", true);
			inputParam.put("button", getActivity().getString(R.string.gree_community_topic_input_send));
			inputParam.put("placeholder", getActivity().getString(R.string.gree_community_topic_input_placeholder));
			inputParam.put("useNativeInput", true);
			inputParam.put("photoCount", 1);
			boolean usePhoto = (user.getUserGrade() != 1) ? true : false;
			inputParam.put("usePhoto", usePhoto);
			inputParam.put("type", "text");
			inputParam.put("useEmoji", true);
			inputParam.put("enabled", !mIsPenalty);
			inputParam.put("profile1_enabled", mProf1Enabled);
			if(mProf1Enabled) {
				inputParam.put("profile1_params", mProf1Params);
			}
			inputParam.put("profile2_enabled", mProf2Enabled);
			if(mProf2Enabled) {
				inputParam.put("profile2_params", mProf2Params);
			}
			inputParam.put("community_id", mTargetCommunityId);

			showInlineInputView(inputParam);

		} catch (JSONException e) {
			GLog.printStackTrace(TAG, e);
		}
	}

	/**
	 * Replaces the head and foot input windows with the inline input and wires two ways of
	 * posting: the inline submit button and the expanded editor's callback. Both send through
	 * callPostNative with the current ids, then clear the photo and text. The expanded editor's
	 * cancel path copies its text, cursor position and photo back into the inline view.
	 */
	private void showInlineInputView(JSONObject inputParam) {
		final InputWindowView footInlineInputView =
				(InputWindowView)mRootView.findViewById(R.id.gree_dashboard_input_window_foot);
		final InputWindowView headInlineInputView =
				(InputWindowView)mRootView.findViewById(R.id.gree_dashboard_input_window_head);
		footInlineInputView.setVisibility(View.GONE);
		headInlineInputView.setVisibility(View.GONE);

		final InlineInputView inlineInputView =
				(InlineInputView)mRootView.findViewById(R.id.gree_dashboard_inline_input_view);
		inlineInputView.setVisibility(View.VISIBLE);

		mDummyArea = (LinearLayout) mRootView.findViewById(R.id.gree_dashboard_transparent_area_for_input);
		// Returning true consumes every touch, so the list under the overlay receives none while
		// the input has focus.
		mDummyArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	if (event.getAction() == MotionEvent.ACTION_DOWN) {
            		mRootView.requestFocus();
            	}
                return true;
            }
        });
		inlineInputView.setUp(inputParam, false);
		final InlineInputView.OnFocusChangeExtraListener listener = new InlineInputView.OnFocusChangeExtraListener(){
			@Override
			public void onFocusChange(boolean hasFocus) {
				GLog.v(TAG, "onFocusChange. self:"+hasFocus);
				if(hasFocus) {
					mDummyArea.setVisibility(View.VISIBLE);
				}
				else {
					mDummyArea.setVisibility(View.GONE);
				}
			}
		};

		inlineInputView.setFocusChangeExtraListener(listener);

		final Button submit = (Button)inlineInputView.findViewById(R.id.gree_inline_submit);

		// Handed out through getExpandedInlineInputCallback. The expanded input reports the
		// finished text and photo in onPost, or the edited state in onCancel, using the bundle
		// keys read below.
		mExpandedInlineInputCallback = new NativeInputCallback() {
			@Override
			public void onPost(Bundle bundle) {
				GLog.d(TAG,"OnPost(inlineInputView.submit) :"+bundle.toString());
				if(shouldShowAsyncErrorDialog()) {
					return;
				}
				Uri photoUri = null;
				String text = null;
				try {
					text = bundle.getString("text");
					photoUri = (Uri)bundle.getParcelable("key_photo_uri");
					callPostNative(mTargetCommunityId, mTargetThreadId, text, photoUri);
					inlineInputView.setPhotoUri(null);
					inlineInputView.updateInlinePhotoIcon();
					cleanupInlineInput();
					mRootView.requestFocus();
				} catch (Exception e) {
					GLog.printStackTrace(TAG, e);
				}
			}

			@Override
			public void onCancel(Bundle bundle) {
				GLog.d(TAG,"onCancel(inlineInputView.submit) :"+bundle.toString());
				String text = bundle.getString("text");
				EditText editText = (EditText)inlineInputView.findViewById(R.id.gree_inline_edit);
				editText.setText(text);
				editText.setSelection(bundle.getInt("key_edit_position"));
				inlineInputView.setPhotoUri((Uri)bundle.getParcelable("key_photo_uri"));
				inlineInputView.updateInlinePhotoIcon();
				inlineInputView.rebuildEmoji(editText, submit);
				inlineInputView.updateSubmitButtonState();
				// When the expanded editor was closed with its shrink button, the inline view is
				// shrunk after a 50 ms pause. Otherwise focus moves to the root view, which also
				// hides the overlay.
				if(bundle.getBoolean("key_close_by_shrink_button", false)) {
					sleep(50);
					inlineInputView.onShrink(bundle);
				}
				else {
					mRootView.requestFocus();
				}
			}
		};

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GLog.d(TAG,"onClick(inlineInputView.submit)");
				if(shouldShowAsyncErrorDialog()) {
					return;
				}
				try {
					EditText editText = (EditText)inlineInputView.findViewById(R.id.gree_inline_edit);
					Uri photoUri = inlineInputView.getPhotoUri();
					callPostNative(mTargetCommunityId, mTargetThreadId, editText.getText().toString(), photoUri);
					inlineInputView.setPhotoUri(null);
					inlineInputView.updateInlinePhotoIcon();
					mRootView.requestFocus();
				} catch (Exception e) {
					GLog.printStackTrace(TAG, e);
				}
				// This runs after the try block, so the inline text and photo are cleared even
				// when posting threw.
				cleanupInlineInput();
			}
		});
		inlineInputView.rebuildEmoji((EditText)inlineInputView.findViewById(R.id.gree_inline_edit), submit);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		GLog.v(TAG,"onViewCreated");
	}

	/**
	 * Restores the visibility saved in onSaveInstanceState, defaulting to VISIBLE when the key is
	 * absent.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState != null){
			int visibility = savedInstanceState.getInt(STATE_VISIBILITY, View.VISIBLE);
			getView().setVisibility(visibility);
		}
		GLog.v(TAG,"onActivityCreated");
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		GLog.v(TAG,"onViewStateRestored");
		mIsDestroyProcess = false;
	}

	/**
	 * loadContentsByIntent works from the ids already held in the fields, so this reloads the
	 * current topic and its first newest-first page.
	 */
	@Override
	public void onNewIntent(Bundle data) {
		loadContentsByIntent(data, false);
		GLog.v(TAG,"onNewIntent");
	}

	@Override
	public void onStart() {
		super.onStart();
		GLog.v(TAG,"onStart");
	}

	/**
	 * Clears the teardown flag so callbacks may navigate again, then processes push-view data
	 * reserved in the base class.
	 */
	@Override
	public void onResume() {
		super.onResume();
		GLog.d(TAG,"onResume");
		mIsDestroyProcess = false;
		loadReservedPushViewData();
	}

	@Override
	public void onPause() {
		super.onPause();
		GLog.v(TAG,"onPause.");
	}

	@Override
	public void onStop() {
		super.onStop();
		GLog.v(TAG, "onStop.");
	}

	/**
	 * Popups are closed while the activity is still reachable. Clearing mActivity afterwards makes
	 * the callbacks that check it for null skip their navigation.
	 */
	@Override
	public void onDestroyView() {
		GLog.d(TAG,"onDestroyView.");
		if(mActivity.get() != null) {
			mActivity.get().closePopupWindows();
		}
		mActivity = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GLog.v(TAG,"onDestroy.");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		GLog.v(TAG,"onDetach.");
	}

	/**
	 * Only RESULT_OK results are acted on. A gallery pick puts the returned URI into the inline
	 * input, while a camera capture only refreshes the photo icon without setting a URI here; the
	 * photo viewer result needs no handling.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		GLog.e(TAG, "onActivityResult resultCode:"+resultCode+" requestCode:"+requestCode);

		Resources res = getActivity().getResources();
		if(resultCode == Activity.RESULT_OK) {
			final InlineInputView inlineInputView =
					(InlineInputView)mRootView.findViewById(R.id.gree_dashboard_inline_input_view);
			if (requestCode == res.getInteger(R.integer.gree_request_show_photo_view)) {
			} else if (requestCode == res.getInteger(R.integer.gree_request_code_get_image_from_inline)){
				Uri uri = data.getData();
				inlineInputView.setPhotoUri(uri);
				inlineInputView.updateInlinePhotoIcon();
			} else if (requestCode == res.getInteger(R.integer.gree_request_code_capture_image_from_inline)) {
				inlineInputView.updateInlinePhotoIcon();
			}
		}
	}

	/**
	 * InputWindowViewフラグメントを退避するためのメンバ変数
	 */
	InputWindowView mInputWindowView = null;

	/**
	 * ルートViewを退避するためのメンバ変数
	 */
	RelativeLayout mRootView = null;

	public void setRootView(RelativeLayout rootView) {
		mRootView = rootView;
	}

	/**
	 * Inflates the root, header and content layouts, wires every listener and creates the two
	 * adapters over descData and ascData. It must run before loadContentsByIntent, which uses the
	 * adapters and lists created here.
	 */
	@Override
	public RelativeLayout createRootView(GreeAppActivityBase activity) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = (RelativeLayout) inflater.inflate(R.layout.gree_dashboard_native_content_layout, null);

		RelativeLayout header = (RelativeLayout) inflater.inflate(R.layout.gree_dashboard_community_topic_list_header, null);
		RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.gree_dashboard_community_topic_content, null);

		mNativeContentView = (RelativeLayout) mRootView.findViewById(R.id.native_fragment_contents_layout);

		mCommunityTitle = (TextView) contentView.findViewById(R.id.community_title_text);
		// Opens the community's own screen for mTargetCommunityId through the hosting activity.
		mCommunityTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shouldShowAsyncErrorDialog()) {
					return;
				}
				JSONObject pushData = new JSONObject();
				try {
					pushData.put("community_id", mTargetCommunityId);
					pushData.put("view", "community_view");
					GLog.v(TAG, "PushView(Community):"+pushData.toString());
					GreeAppActivityBase activity = mActivity.get();
					if(activity != null) {
						activity.onPushView(pushData);
					}
					Logger.recordLog("evt", "community_bbs_community_push", null, null);
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
			}
		});
		mOfficialText = (TextView) contentView.findViewById(R.id.official_msg);

		mActionButton = (Button) contentView.findViewById(R.id.community_action_button);
		mActionLayoutBottom = (LinearLayout) contentView.findViewById(R.id.community_topic_bottom_line);
		mActionButtonBottom = (Button) contentView.findViewById(R.id.community_action_bottom_button);
		mCommentDescList = (ListView) contentView.findViewById(R.id.comment_desc_list);
		mCommentAscList = (ListView) contentView.findViewById(R.id.comment_asc_list);

		mNativeContentView.addView(contentView);

		mTopicName = (TextView) header.findViewById(net.talveren.asdk.core.R.id.title);
		mTopicNameCollapsed = (TextView) header.findViewById(R.id.title_collapsed);

		mTopicButton = (Button) header.findViewById(R.id.topic_button);
		// The owner of the topic gets an edit or delete menu; everyone else gets the report
		// screen. The owner check compares the topic's user id with the local user id.
		mTopicButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shouldShowAsyncErrorDialog()) {
					return;
				}
				// Both values come from a topic load, so taps before it finishes do nothing.
				if( !( mTopicId > 0 && mTopicOwnerId != null ) ) {
					return;
				}
				if(mTopicOwnerId.equals( Core.getLocalUserId() ) ) {
					Activity fragmentActivity = getActivity();
					String[] items = new String[] {fragmentActivity.getString(R.string.gree_community_topic_edit), fragmentActivity.getString(R.string.gree_community_topic_delete)};
					new AlertDialog.Builder(fragmentActivity)
			            .setTitle(R.string.gree_community_topic_select_modification)
			            .setItems(items, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	// Indexes follow the items array: 0 is edit, 1 is delete.
			                	switch(which){
			                		case 0:
			        					if(shouldShowAsyncErrorDialog()) {
			        						return;
			        					}
			                			JSONObject pushData = new JSONObject();
			                			if(mTargetCommunityId == null || mTargetThreadId == null) {
			                				return;
			                			}
			                			try {
			                				pushData.put("community_id", mTargetCommunityId);
			                				pushData.put("thread_id", mTargetThreadId);
			                				pushData.put("view", "community_topic_edit");
			                				GLog.v(TAG, "PushView(Edit):"+pushData.toString());
			                				GreeAppActivityBase activity = mActivity.get();
			                				if(activity != null) {
			                    				activity.onPushView(pushData);
			                				}
			                				Logger.recordLog("evt", "community_bbs_edit_push", null, null);
			                			} catch (JSONException e) {
			                				GLog.printStackTrace(TAG, e);
			                			}
			                			break;
			                		case 1:{
				               			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						        		builder.setTitle(getActivity().getString(R.string.gree_community_topic_alert_message_delete));
						        		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						        		public void onClick(DialogInterface dialog, int whichButton) {
					        					if(mDeleteTopicSync) {
					        						return;
					        					}
					        					if(shouldShowAsyncErrorDialog()) {
					        						return;
					        					}
					        					// Set before the request so repeated Yes taps do not
					        					// send a second delete. Both callbacks clear it.
					        					mDeleteTopicSync = true;
					        					if(mTargetCommunityId != null) {
					        						showLoadingIndicator();
							        				TopicRequest.deleteTopic(Core.getLocalUserId(),
								        					mTargetThreadId,
								        					new TopicRequest.DeleteTopicListener() {
								    				            @Override
								    				            public void onSuccess(int statusCode, Map<String, List<String>> responseHeaders, DeleteTopicResponse.Response response) {
								    				            	mDeleteTopicSync = false;
								    				            	hideLoadingIndicator();
								    				            	if(mActivity != null) {
							    				                		GreeAppActivityBase activity = mActivity.get();
							    				                		// Leaving the screen is skipped while the fragment
							    				                		// is being torn down or the activity is gone.
							    				                		// Otherwise the view stack and the fragment back
							    				                		// stack are both popped, so the deleted topic is no
							    				                		// longer shown.
							    				                		if(mIsDestroyProcess || activity == null) {
							    				                			return;
							    				                		}
							    				                		activity.onPopView();
							    				                		activity.getSupportFragmentManager().popBackStack();
								    				            	}
								    				            }

								    				            @Override
								    				            public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, String response) {
								    				            	GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
								    				            	mDeleteTopicSync = false;
								    				            	hideLoadingIndicator();
								    				            }
								        				});
					        					}
					        					Logger.recordLog("evt", "community_bbs_delete_button", null, null);
						        		  }});
						        		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						        		public void onClick(DialogInterface dialog, int whichButton) {
						        		  // Do nothing on cancel button.
						        		}});
						        		builder.setCancelable(true);
						        		AlertDialog deleteDialog = builder.create();
						        		deleteDialog.setCanceledOnTouchOutside(false);
						            	deleteDialog.show();
			                		}  break;
			                	}
			                }
			        }).show();
					Logger.recordLog("evt", "community_bbs_edit_button", null, null);
				}else{
					try {
								// The report identifies the topic by a URN built from the numeric
								// topic id and names the topic owner as the target user.
								JSONObject pushData = new JSONObject();
								pushData.put("urn", "urn:gree:community:topic:"+mTopicId);
								pushData.put("title", "community.modal_report_topic");
								pushData.put("sb_content_type", 2);
								pushData.put("view", "moderation_add");
								pushData.put("target_user_id", mTopicOwnerId);
		                		GLog.v(TAG, "PushView(Report):"+pushData.toString());
		                		GreeAppActivityBase activity = mActivity.get();
		                		if(activity != null) {
			                		activity.onPushView(pushData);
		                		}
		                		Logger.recordLog("evt", "community_bbs_moderation_push", null, null);
					} catch (JSONException e) {
						GLog.printStackTrace(TAG, e);
					}
				}
			}
		});
		mTopicIcon = (ImageView) header.findViewById(net.talveren.asdk.core.R.id.icon);
		mCreator = (TextView) header.findViewById(R.id.creator);
		mCreateTime = (TextView) header.findViewById(R.id.create_time);
		mTopicAll = (RelativeLayout) header.findViewById(R.id.text_all_area);
		mTopic = (TextView) header.findViewById(net.talveren.asdk.core.R.id.text);
		mTopic.setMovementMethod(LinkMovementMethod.getInstance());
		mTopicCollapsed = (TextView) header.findViewById(R.id.text_collapsed);
		mTopicCollapsed.setMovementMethod(LinkMovementMethod.getInstance());
		mTopicImageArea = (LinearLayout) header.findViewById(R.id.topic_image_area);
		mTopicImage[0] = (ImageView) header.findViewById(R.id.topic_image_1);
		mTopicImage[1] = (ImageView) header.findViewById(R.id.topic_image_2);
		mTopicImage[2] = (ImageView) header.findViewById(R.id.topic_image_3);
		mCollapsedButtonText = (TextView) header.findViewById(R.id.collapse_text);
		mCollapsedButtonImage = (ImageView) header.findViewById(R.id.collapse_image);
		mCollapsedButton = (LinearLayout) header.findViewById(R.id.collapse_button);
		// Toggles between the full header body and title and their collapsed versions. Collapsing
		// also scrolls the visible list back to row 0; only expanding is logged.
		mCollapsedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mTopicAll.getVisibility() == View.VISIBLE){
					mCollapsedButtonText.setText(getActivity().getString(R.string.gree_community_topic_section_description_open));
					mCollapsedButtonImage.setImageResource(R.drawable.gree_dashboard_expand);
					mTopicAll.setVisibility(View.GONE);
					mTopicName.setVisibility(View.GONE);
					mTopicCollapsed.setVisibility(View.VISIBLE);
					mTopicNameCollapsed.setVisibility(View.VISIBLE);
					if(mCommentDescList.getVisibility() == View.VISIBLE) {
						mCommentDescList.setSelection(0);
					} else {
						mCommentAscList.setSelection(0);
					}
				}
				else {
					mCollapsedButtonText.setText(getActivity().getString(R.string.gree_community_topic_section_description_close));
					mCollapsedButtonImage.setImageResource(R.drawable.gree_dashboard_expand_close);
					mTopicAll.setVisibility(View.VISIBLE);
					mTopicName.setVisibility(View.VISIBLE);
					mTopicCollapsed.setVisibility(View.GONE);
					mTopicNameCollapsed.setVisibility(View.GONE);
					Logger.recordLog("evt", "community_bbs_info_open_button", null, null);
				}
			}
		});
		mCommentNum = (TextView) header.findViewById(R.id.community_comment_num);
		mListSortGroup = (RadioGroup) header.findViewById(R.id.list_sort_button);
		// Swapping lists also fetches a page for the newly shown list when it is idle and not
		// finished. This is how the oldest-first list gets its first page, since
		// loadContentsByIntent loads only the newest-first one.
		mListSortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup buttonGroup, int checkedId) {
				GLog.v(TAG, "onChackedChanged:"+checkedId);
				if(checkedId == R.id.desc) {
					mCommentDescList.setVisibility(View.VISIBLE);
					mCommentAscList.setVisibility(View.GONE);
					mCommentDescList.requestFocus();
					Logger.recordLog("evt", "community_bbs_sort_new_button", null, null);
					if(mCommentDescListApiSync == false && !mNoMoreReadDesc) {
	    				if(mTargetCommunityId == null || mTargetThreadId == null) {
	    					GLog.w(TAG, "null detected.");
	    					return;
	    				}
	    				loadDescCommentList(mTargetCommunityId, mTargetThreadId);
					}
				}
				else {
					mCommentDescList.setVisibility(View.GONE);
					mCommentAscList.setVisibility(View.VISIBLE);
					mCommentAscList.requestFocus();
					Logger.recordLog("evt", "community_bbs_sort_old_button", null, null);
					if(mCommentAscListApiSync == false && !mNoMoreReadAsc) {
	    				if(mTargetCommunityId == null || mTargetThreadId == null) {
	    					GLog.w(TAG, "null detected.");
	    					return;
	    				}
	    				loadAscCommentList(mTargetCommunityId, mTargetThreadId);
					}
				}
			}
		});

		// The same header view is added to both lists, so anything set on the header shows
		// whichever list is visible.
		mCommentDescList.addHeaderView(header);
		mCommentAscList.addHeaderView(header);

		descData = new ArrayList<CommunityTopicComment>();
		mDescAdapter = new CommunityTopicCommentAdapter(getActivity(), descData);
		// Adapter callbacks push views, reload the lists, drive the full-screen indicator, say
		// whether a comment may be deleted, and route link and photo taps to this fragment.
		// onReload passes true so the oldest-first list restarts from its first page as well.
		mDescAdapter.SetCallback(new OnPushViewCallback() {
			@Override
			public void onPushView(JSONObject data) {
				if(shouldShowAsyncErrorDialog()) {
					return;
				}
				try {
					mActivity.get().onPushView(data);
				}catch(NullPointerException e) {
					GLog.printStackTrace(TAG, e);
				}
			}

			@Override
			public void onReload() {
				DashboardNativeCommunityTopicFragment.this.reloadContents(true);
			}

			@Override
			public void onShowLoading() {
				DashboardNativeCommunityTopicFragment.this.showLoadingIndicator();
			}

			@Override
			public void onHideLoading() {
				DashboardNativeCommunityTopicFragment.this.hideLoadingIndicator();
			}

			@Override
			public boolean isDeletableComment(String userId) {
				// A comment is deletable by its author or by the community owner. memberType is
				// UNKNOWN until topic info loads, so before that only authors qualify.
				boolean ret = false;
				if(Core.getLocalUserId().equals(userId)
						|| memberType == COMMUNITY_MEMBER_TYPE.OWNER) {
					ret = true;
				}
				return ret;
			}

			@Override
			public void onUrlLoad(String baseUrl) {
				onNativeOpenUrl(baseUrl);
			}

			@Override
			public void onShowPhotoView(JSONObject params) {
				showPhotoView(params);
			}
		});

		ascData = new ArrayList<CommunityTopicComment>();
		mAscAdapter = new CommunityTopicCommentAdapter(getActivity(), ascData);
		// Mirrors the newest-first callbacks for the oldest-first adapter.
		mAscAdapter.SetCallback(new OnPushViewCallback() {
			@Override
			public void onPushView(JSONObject data) {
				try {
					mActivity.get().onPushView(data);
				}catch(NullPointerException e) {
					GLog.printStackTrace(TAG, e);
				}
			}

			@Override
			public void onReload() {
				DashboardNativeCommunityTopicFragment.this.reloadContents(true);
			}

			@Override
			public void onShowLoading() {
				DashboardNativeCommunityTopicFragment.this.showLoadingIndicator();
			}

			@Override
			public void onHideLoading() {
				DashboardNativeCommunityTopicFragment.this.hideLoadingIndicator();
			}

			@Override
			public boolean isDeletableComment(String userId) {
				boolean ret = false;
				if(Core.getLocalUserId().equals(userId)
						|| memberType == COMMUNITY_MEMBER_TYPE.OWNER) {
					ret = true;
				}
				return ret;
			}

			@Override
			public void onUrlLoad(String baseUrl) {
				onNativeOpenUrl(baseUrl);
			}

			@Override
			public void onShowPhotoView(JSONObject params) {
				showPhotoView(params);
			}
		});

		// Loads the next page when the last row, counting header and footer, is on screen. With a
		// header, ten comments and a footer, totalItemCount is 12, so a first visible row of 5
		// with 7 rows visible meets it. The error check here only tests and shows no dialog, so
		// scrolling never raises one.
		mCommentDescList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(firstVisibleItem + visibleItemCount == totalItemCount) {
					if(mCommentDescListApiSync == false && !mNoMoreReadDesc) {
						if(AsyncErrorDialog.shouldShowErrorDialog(getActivity())) {
							return;
						}
						if(mTargetCommunityId != null && mTargetThreadId != null) {
							loadDescCommentList(mTargetCommunityId, mTargetThreadId);
						} else {
							GLog.w(TAG, "null detected.");
						}
					}
				}
			}
		});

		// Same end-of-list paging for the oldest-first list.
		mCommentAscList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(firstVisibleItem + visibleItemCount == totalItemCount) {
					if(mCommentAscListApiSync == false && !mNoMoreReadAsc) {
						if(AsyncErrorDialog.shouldShowErrorDialog(getActivity())) {
							return;
						}
						if(mTargetThreadId != null && mTargetCommunityId != null) {
							loadAscCommentList(mTargetCommunityId, mTargetThreadId);
						} else {
							GLog.w(TAG, "null detected.");
						}
					}
				}
			}
		});
		return mRootView;
	}

	/**
	 * Scrolls whichever list the sort buttons select back to its first row. A null view before
	 * creation is caught and only logged.
	 */
	@Override
	public void pagetop() {
		try {
			if(mListSortGroup.getCheckedRadioButtonId() == R.id.desc) {
				mCommentDescList.setSelection(0);
			} else {
				mCommentAscList.setSelection(0);
			}
		} catch (NullPointerException e) {
			GLog.printStackTrace(TAG, e);
		}
		Logger.recordLog("evt", "option_top", CURRENT_VIEW_NAME, null);
	}

	@Override
	public boolean isPagetopMenuEnable() {
		return true;
	}

	/**
	 * User-triggered reload. After the error guard it refreshes the visible list with restartAsc
	 * false.
	 */
	@Override
	public void reload() {
		if(shouldShowAsyncErrorDialog()) {
			return;
		}
		reloadContents(false);
	}

	/**
	 * Refreshes only the visible list, with the full-screen indicator, and resets its no-more
	 * flag; if that list is already loading, the reload is dropped. The newest-first list always
	 * restarts from its first page. The oldest-first list restarts only when restartAsc is true
	 * and otherwise continues after its cursor, so after a posted comment the new entry is
	 * appended at the bottom.
	 */
	private void reloadContents(boolean restartAsc) {
		GLog.v(TAG, "Reload Process Start.");
		if(mListSortGroup.getCheckedRadioButtonId() == R.id.desc) {
			if(mCommentDescListApiSync) {
				GLog.w(TAG, "CommentDescList : Now sync process running.");
				return;
			}
			mNoMoreReadDesc = false;
			loadDescCommentListWithDelayFlag(mTargetCommunityId, mTargetThreadId, true, true);
		} else {
			if(mCommentAscListApiSync) {
				GLog.w(TAG, "CommentAscList : Now sync process running.");
				return;
			}
			mNoMoreReadAsc = false;
			loadAscCommentListWithDelayFlag(mTargetCommunityId, mTargetThreadId, true, restartAsc);
		}
	}

	/**
	 * Runs on the UI thread handler. It stores params as the activity result, records the close,
	 * adds params to the task event, asks the activity to finish, and finally calls
	 * commandInterface back with the id found under "callback" and an empty object. Failures are
	 * only logged.
	 */
	@Override
	public void setActivityResultAndClose(
			final CommandInterface commandInterface, final JSONObject params) {
		mUiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				String callbackId = "";
				try {
					CloseMessage data = new CloseMessage();
					data.setData(params.toString());
					Intent intent = new Intent();
					intent.putExtra("CloseMessage", data);
					mActivity.get().setResult(Activity.RESULT_OK, intent);

					recordLogForDashboardClose();

					if (params != null) {
						mTaskEventParams.put("results", params);
					}
					mActivity.get().notifyGreeAppActivityFinishRequest(EVENT_TYPE.NORMAL, null);
					// The callback id is read after the finish request, so a missing "callback"
					// key skips only the callback, not the closing steps.
					callbackId = params.getString("callback");
					JSONObject result = new JSONObject();
					commandInterface.executeCallback(callbackId, result);
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				} catch (NullPointerException e) {
					GLog.printStackTrace(TAG, e);
				}
			}
		});
	}

	@Override
	public void loadProtonView(JSONObject jsonObject) {}

	/**
	 * Only records whether the screen came from a menu and hides a saved input window; the url
	 * argument is not used.
	 */
	@Override
	public void loadContentView(String url, boolean openFromMenu) {
		GLog.v(TAG,"loadContentView");
		mIsOpenFromMenu = openFromMenu;
		if(mInputWindowView != null){
			mInputWindowView.hide();
		}
	}

	/**
	 * Points both adapters at the current ids and attaches them to the lists. It then starts the
	 * topic load in first-load mode, with the content hidden behind the indicator, and the first
	 * newest-first page; the oldest-first list stays empty until the user switches to it.
	 */
	private void loadContentsByIntent(Bundle arguments, boolean refreshSession) {
		GLog.v(TAG,"loadContentsByIntent");
		loadContentView(null, false);
		mDescAdapter.setCommunityId(mTargetCommunityId);
		mDescAdapter.setThreadId(mTargetThreadId);
		mAscAdapter.setCommunityId(mTargetCommunityId);
		mAscAdapter.setThreadId(mTargetThreadId);
		mCommentDescList.setAdapter(mDescAdapter);
		mCommentAscList.setAdapter(mAscAdapter);
		loadTopicInfo(mTargetCommunityId, mTargetThreadId, false);
		loadDescCommentList(mTargetCommunityId, mTargetThreadId);
	}

	/**
	 * Logs the web view's URL, if there is one, with its query string removed.
	 */
	private void recordLogForDashboardClose() {
		String url = null;
		CommandInterfaceWebView webView = getWebView();
		if (null != webView) {
			url = webView.getUrl();
		}
		if (!TextUtils.isEmpty(url)) {
			// The URL is cut at the first "?". Example: "path/page?x=1" splits at index 9 and logs
			// "path/page"; a URL without "?" is kept whole.
			int splitPoint = url.contains("?") ? url.indexOf("?") : url.length();
			url = url.substring(0, splitPoint);
			Logger.recordLog("pg", "game", url, null);
		}
	}

	@Override
	public void executeCallback(String callback, JSONObject data) {}

	@Override
	public RelativeLayout getRootView() {
		return mRootView;
	}

	@Override
	public void notifiedSubNaviItemChanged(int mainMenuId, int subMenuId){
		// mainMenuId is pushed only if it differs from the top of the history, so consecutive
		// selections of one menu are recorded once. Example: history [2] stays as is for menu 2
		// and becomes [2, 3] for menu 3. An empty or missing history always takes the push, since
		// lastPosition stays -1.
		int lastPosition = -1;
		if(mCurrentViewData != null && !mCurrentViewData.mPositionHistory.empty()){
			lastPosition = mCurrentViewData.mPositionHistory.peek();
		}
		if(lastPosition != mainMenuId){
			if(mCurrentViewData == null){
				mCurrentViewData = new ViewData();
			}
			mCurrentViewData.mPositionHistory.push(mainMenuId);
		}
	}

	@Override
	public String getCurrentContentViewName() {
		return CURRENT_VIEW_NAME;
	}

	@Override
	public String getCurrentContentViewUrl() {
		return null;
	}

	@Override
	public CommandInterfaceWebView getWebView() {
		return null;
	}

	@Override
	public DashboardCommandInterface getCommandInterface() {
		return null;
	}

	@Override
	public void forceLoadUrl(String url, boolean reset) {}

	/**
	 * Dismisses the native input dialog fragment found by its tag, if it is showing.
	 */
	@Override
	public void onCancel(Bundle bundle) {
		DashboardNativeInput nativeInput = (DashboardNativeInput) getActivity()
				.getSupportFragmentManager().findFragmentByTag("tag_nativeinput_fragment");
		if(nativeInput != null) {
			nativeInput.dismiss();
		}
	}

	@Override
	public boolean isContentsReady() {
		return mIsContentsReady;
	}

	@Override
	public NativeInputCallback getExpandedInlineInputCallback() {
		return mExpandedInlineInputCallback;
	}

	/**
	 * Reads the chosen photo, takes its orientation in degrees and encodes it to Base64 with that
	 * rotation, then sends it with the text as a new comment. Success reloads the visible list.
	 * Text and photo posts are logged under different keys when the request is sent, not when it
	 * succeeds.
	 */
	private void callPostNative(String communityId, String topicId,
			String message, Uri photoUri) {
		String photoStrBase64 = null;
		if(photoUri != null) {
			ImageUtil imgUtil = new ImageUtil();
			Bitmap photo = imgUtil.loadByUri(photoUri, getActivity());
			int degrees = imgUtil.getOrientation(photoUri, getActivity());
			photoStrBase64 = imgUtil.getBase64String(photo, degrees);
		}
		showLoadingIndicator();
		TopicRequest.createComment(Core.getLocalUserId(),
				communityId,
				topicId,
				message,
				photoStrBase64,
				new TopicRequest.CreateCommentListener() {

			@Override
			public void onSuccess(int statusCode,
					Map<String, List<String>> responseHeaders,
					CreateCommentResponse.Response response) {
				hideLoadingIndicator();
				GLog.d(TAG, "Comment create success. comment_id:"+response.result.comment_id);
				reloadContents(false);
			}

			@Override
			public void onFailure(int statusCode,
					Map<String, List<String>> responseHeaders,
					String response) {
				GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
				hideLoadingIndicator();
			}
		});
		String key = (photoUri == null ? "post_text" : "post_photo");
		Logger.recordLog("evt", key, "community_bbs_native", null);
	}

	/**
	 * Clears the photo and text of the inline input after a post.
	 */
	private void cleanupInlineInput() {
		InlineInputView inlineInputView = (InlineInputView)mRootView.findViewById(R.id.gree_dashboard_inline_input_view);
		EditText edit = (EditText)inlineInputView.findViewById(R.id.gree_inline_edit);
		inlineInputView.setPhotoUri(null);
		inlineInputView.updateInlinePhotoIcon();
		edit.setText(null);
	}

	/**
	 * Fetches the community, topic and permissions in one request. Overlapping loads are dropped
	 * and a null topic id only logs. When isReloadProcess is false, the content is hidden behind
	 * the full-screen indicator until checkVisibleHeaderView shows it.
	 */
	private void loadTopicInfo(String communityId, String topicId, final boolean isReloadProcess) {
		if(mTopicApiSync) {
			return;
		}
		if(topicId == null) {
			GLog.e(TAG, "null detected.");
			return;
		}
		if(!isReloadProcess) {
			mNativeContentView.setVisibility(View.INVISIBLE);
			showLoadingIndicator();
		}
		mTopicApiSync = true;
		TopicRequest.getTopicInfo(Core.getLocalUserId() ,communityId ,topicId ,new TopicRequest.GetTopicInfoListener() {
			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> responseHeaders,final TopicInfoResponse.Response response) {
				// A response missing any of the three sections is handled as a failure with the
				// body "[]". That parses to an empty array, so no error dialog is shown, but the
				// screen is still popped.
				if(response.community.result == null || response.community_topic.result == null || response.permissions.result == null) {
					onFailure(statusCode, responseHeaders, "[]");
					return;
				}
				final TopicInfoResponse.CommunityResult community = response.community.result;
				final TopicInfoResponse.CommunityTopicResult communityTopic = response.community_topic.result;
				final TopicInfoResponse.PermissionResult permissions = response.permissions.result;
				// Computed once, so every emoji callback and the finally block judge photos the
				// same way.
				final boolean isEmptyPhoto = (communityTopic.photo_info == null) || (communityTopic.photo_info.size() == 0);
				try {
					mPermissions = new Permissions();
					// Display metrics of the default display are passed to EmojiUtil for rendering
					// the header texts.
					Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					DisplayMetrics outMetrics = new DisplayMetrics();
					display.getMetrics(outMetrics);
					EmojiUtil emojiUtil = new EmojiUtil(getActivity(), outMetrics);

					// Create this topic label settings
					mProf1Enabled = false;
					mProf1Params = null;
					mProf2Enabled = false;
					mProf2Params = null;
					if(community.app_info != null && community.app_info.profiles != null) {
						if(community.app_info.profiles.label_1 != null) {
							mProf1Enabled = true;
							mProf1Params = community.app_info.profiles.label_1.toString();
							GLog.d(TAG, "Community topic post label 1 is enabled. params:"+mProf1Params);
						}
						if(community.app_info.profiles.label_2 != null) {
							mProf2Enabled = true;
							mProf2Params = community.app_info.profiles.label_2.toString();
							GLog.d(TAG, "Community topic post label 2 is enabled. params:"+mProf2Params);
						}
					}

					// Set topic owner
					mTopicOwnerId = communityTopic.user_id;
					// Only the topic owner gets the edit background; others keep the layout's
					// default button. The topic id parsed next with Integer.valueOf throws on
					// non-numeric text, which skips the rest of the parsing but still reaches the
					// finally block.
					if(Core.getLocalUserId().equals(mTopicOwnerId)) {
						mTopicButton.setBackgroundResource(R.drawable.gree_btn_dashboard_edit);
					}

					// Set topic id
					mTopicId = Integer.valueOf(communityTopic.id);

					// Set permission
					if(permissions.community_community_invite != null) {
						GLog.d(TAG, "Permissions: invite:"+permissions.community_community_invite.is_permitted);
						mPermissions.isInvited = permissions.community_community_invite.is_permitted;
					}
					// Join permission and its upgrade hints. When joining is refused and hints
					// exist, the grade of the last hint that carries an upgrade is kept.
					if(permissions.community_community_join != null) {
						mPermissions.isJoined = permissions.community_community_join.is_permitted;
						if(mPermissions.isJoined == false && (permissions.community_community_join.info != null && !permissions.community_community_join.info.isEmpty())) {
							for(int i=0; i < permissions.community_community_join.info.size(); i++) {
								if(permissions.community_community_join.info.get(i).upgrade != null) {
									mPermissions.isNeedUpgrade = true;
									mPermissions.gradeType = permissions.community_community_join.info.get(i).upgrade.target_grade;
								}
							}
						}
					}
					// Comment hints raise gradeType to the larger target grade, so the upgrade
					// later asks for the highest grade any refused action needs. Example: a join
					// hint of grade 2 and a comment hint of grade 3 leave 3; a comment hint of 1
					// would leave 2.
					if(permissions.community_topic_comment != null) {
						mPermissions.isCommented = permissions.community_topic_comment.is_permitted;
						if(mPermissions.isCommented == false && (permissions.community_topic_comment.info != null && !permissions.community_topic_comment.info.isEmpty())) {
							for(int i=0; i < permissions.community_topic_comment.info.size(); i++) {
								if( permissions.community_topic_comment.info.get(i).upgrade != null) {
									if(mPermissions.isNeedUpgrade) {
										if( mPermissions.gradeType <  permissions.community_topic_comment.info.get(i).upgrade.target_grade) {
											mPermissions.gradeType = ( permissions.community_topic_comment.info.get(i).upgrade.target_grade );
										}
									}
									else {
										mPermissions.isNeedUpgrade = true;
										mPermissions.gradeType = permissions.community_topic_comment.info.get(i).upgrade.target_grade;
									}
								}
							}
						}
					}
					// The same raising rule applies to commenting with a photo.
					if(permissions.community_topic_commentWithPhoto != null) {
						mPermissions.isCommentedWithPhoto = permissions.community_topic_commentWithPhoto.is_permitted;
						if(mPermissions.isCommentedWithPhoto == false && (permissions.community_topic_commentWithPhoto.info != null && !permissions.community_topic_commentWithPhoto.info.isEmpty())) {
							for(int i=0; i < permissions.community_topic_commentWithPhoto.info.size(); i++) {
								if(permissions.community_topic_commentWithPhoto.info.get(i).upgrade != null) {
									if(mPermissions.isNeedUpgrade) {
										if(mPermissions.gradeType < permissions.community_topic_commentWithPhoto.info.get(i).upgrade.target_grade) {
											mPermissions.gradeType = permissions.community_topic_commentWithPhoto.info.get(i).upgrade.target_grade;
										}
									}
									else {
										mPermissions.isNeedUpgrade = true;
										mPermissions.gradeType = permissions.community_topic_commentWithPhoto.info.get(i).upgrade.target_grade;
									}
								}
							}
						}
					}
					// Member check and view update.
					if(community.is_owner) {
						// Owners and members get the inline comment input instead of action
						// buttons. Pending users see disabled-looking buttons whose taps do
						// nothing, because the click handlers have no PENDING case. Non-members
						// get join buttons only when joining is permitted.
						memberType = COMMUNITY_MEMBER_TYPE.OWNER;
						mActionButton.setVisibility(View.GONE);
						mActionLayoutBottom.setVisibility(View.GONE);
						showCommunityTopicInlineInputView();
					} else if(community.member) {
						memberType = COMMUNITY_MEMBER_TYPE.MEMBER;
						mActionButton.setVisibility(View.GONE);
						mActionLayoutBottom.setVisibility(View.GONE);
						showCommunityTopicInlineInputView();
					} else if(community.pending) {
						memberType = COMMUNITY_MEMBER_TYPE.PENDING;
						initActionButton(
								R.string.gree_community_topic_button_pending_join_request,
								R.drawable.gree_btn_community_topic_white_disable,
								R.color.gree_dashboard_community_topic_button_textcolor);
						initActionButtonBottom(
								R.string.gree_community_topic_button_pending_join_request,
								R.drawable.gree_btn_community_topic_white_disable,
								R.color.gree_dashboard_community_topic_button_textcolor);
					} else {
						memberType = COMMUNITY_MEMBER_TYPE.NO_MEMBER;
						if(mPermissions.isJoined) {
							initActionButton(
									R.string.gree_community_topic_button_join,
									R.drawable.gree_btn_community_topic_blue_selector,
									R.color.gree_dashboard_community_topic_reversal_textcolor);
							initActionButtonBottom(
									R.string.gree_community_topic_button_join_on_comment,
									R.drawable.gree_btn_community_topic_blue_selector,
									R.color.gree_dashboard_community_topic_reversal_textcolor);
						}
					}
					// Both notices start hidden on each load. A penalty notice takes precedence
					// over an upgrade notice, so at most one is shown.
					mRootView.findViewById(R.id.community_user_information_line).setVisibility(View.GONE);
					mRootView.findViewById(R.id.community_penalty_text).setVisibility(View.GONE);
					mRootView.findViewById(R.id.community_upgrade_text).setVisibility(View.GONE);
					if(mIsPenalty) {
						LinearLayout floatlayout = (LinearLayout) mRootView.findViewById(R.id.community_user_information_line);
						TextView floatingMsg = (TextView) mRootView.findViewById(R.id.community_penalty_text);
						floatingMsg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(shouldShowAsyncErrorDialog()) {
									return;
								}
								JSONObject pushData = new JSONObject();
								try {
									pushData.put("view", "help_penalty");
									GLog.v(TAG, "PushView(Penalty):"+pushData.toString());
									mActivity.get().onPushView(pushData);
								} catch (JSONException e) {
								} catch(NullPointerException e) {
									GLog.printStackTrace(TAG, e);
								}
							}
						});
						floatingMsg.setVisibility(View.VISIBLE);
						floatlayout.setVisibility(View.VISIBLE);
					} else if(mPermissions.isNeedUpgrade) {
						LinearLayout floatlayout = (LinearLayout) mRootView.findViewById(R.id.community_user_information_line);
						TextView floatingMsg = (TextView) mRootView.findViewById(R.id.community_upgrade_text);
						floatingMsg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(shouldShowAsyncErrorDialog()) {
									return;
								}
								final int targetGrade = mPermissions.gradeType;
								GLog.d(TAG,"Upgrade process start targetGrade:"+targetGrade);
								// After a completed upgrade, the session id is refreshed and the
								// topic reloaded whether or not the refresh succeeds, so
								// permissions are read again. Cancel and error only log.
								mAuthorizer.upgrade(getActivity(), targetGrade, null, new UpgradeListener() {
									@Override
									public void onUpgrade() {
										GLog.d(TAG, "onUpgrade() called.");
										Session session = new Session();
										session.refreshSessionId(getActivity(),
												new OnResponseCallbackInternal<String>(){
													@Override
													public void onSuccess(int statusCode,
															Map<String, List<String>> responseHeaders,
															String response) {
														GLog.d(TAG,"refreshSessionId success.");
														loadTopicInfo(mTargetCommunityId, mTargetThreadId, false);
													}

													@Override
													public void onFailure(int statusCode,
															Map<String, List<String>> responseHeaders,
															String response) {
														GLog.w(TAG,"refreshSessionId failed.");
														loadTopicInfo(mTargetCommunityId, mTargetThreadId, false);
													}
										});
									}
									@Override
									public void onCancel() {
										GLog.d(TAG, "Upgrade onCancel called.");
									}

									@Override
									public void onError() {
										GLog.w(TAG, "Upgrade onError called.");
									}
								}, null);
							}
						});
						floatingMsg.setVisibility(View.VISIBLE);
						floatlayout.setVisibility(View.VISIBLE);
					}
					// Title emoji: with remote emoji, the text is rendered from mEmojiPool when
					// the counters meet; without any, it is rendered at once without the pool.
					mEmojiDownloadCountTopicTitle = 0;
					String topicTitle = communityTopic.thread_name;
					TreeMap<String, String > param = new TreeMap<String, String>();
					// The community genre is logged as a decimal string parameter.
					param.put("number", Integer.valueOf(community.genre).toString());
					Logger.recordLog("evt", "community_loaded_genre", null, param);

					Set<String> urls = null;
					urls = EmojiUtil.collectRemoteEmojiTag(communityTopic.thread_name);
					mEmojiCountTopicTitle = urls.size();
					final boolean isPhotoCheck = isEmptyPhoto;
					if(mEmojiCountTopicTitle > 0) {
						mEmojiTopicTitleSync = true;
						final String message = topicTitle;
						for(final String url : urls) {
							// A cached emoji counts as downloaded at once, so a title whose emoji
							// are all cached renders during this loop.
							if(mEmojiPool.containsKey(url) == true) {
								try {
									mEmojiDownloadCountTopicTitle++;
									if(mEmojiCountTopicTitle == mEmojiDownloadCountTopicTitle) {
										updateTextViewWithEmojiPool(mTopicName, message);
										updateTextViewWithEmojiPool(mTopicNameCollapsed, message);
										mEmojiTopicTitleSync = false;
										checkVisibleHeaderView(isPhotoCheck);
									}
								} catch (Exception e) {
									GLog.printStackTrace(TAG, e);
								}
							} else {
								getImageFetcher().loadImage(url, new CachedIconLoadListener(){
									@Override
									public void onSuccess(Bitmap bitmap) {
										try {
											mEmojiPool.put(url, bitmap);
											mEmojiDownloadCountTopicTitle++;
											if(mEmojiCountTopicTitle == mEmojiDownloadCountTopicTitle) {
												updateTextViewWithEmojiPool(mTopicName, message);
												updateTextViewWithEmojiPool(mTopicNameCollapsed, message);
												mEmojiTopicTitleSync = false;
												checkVisibleHeaderView(isPhotoCheck);
											}
										} catch (Exception e) {
											GLog.printStackTrace(TAG, e);
										}
									}

									@Override
									public void onFailure(int statusCode,
											Map<String, List<String>> responseHeaders,
											String response) {
										GLog.e(TAG, "url:"+url+" responseCode:"+statusCode+" response:"+response);
										// A failure lowers the expected total instead of raising
										// the done count, so the text still renders once the
										// remaining downloads finish.
										mEmojiCountTopicTitle--;
										if(mEmojiCountTopicTitle == mEmojiDownloadCountTopicTitle) {
											updateTextViewWithEmojiPool(mTopicName, message);
											updateTextViewWithEmojiPool(mTopicNameCollapsed, message);
											mEmojiTopicTitleSync = false;
											checkVisibleHeaderView(isPhotoCheck);
										}
									}
								});

							}
						}
					} else {
						emojiUtil.setTextWithEmoji(mTopicName, topicTitle, mClickable);
						emojiUtil.setTextWithEmoji(mTopicNameCollapsed, topicTitle, mClickable);
					}

					mEmojiDownloadCountTopic = 0;
					// Links are converted to tags for the displayed text, while emoji URLs are
					// collected from the raw message.
					String topic = DashboardUtil.convertToLinkTag(communityTopic.thread_msg);
					urls = null;
					urls = EmojiUtil.collectRemoteEmojiTag(communityTopic.thread_msg);
					mEmojiCountTopic = urls.size();
					if(mEmojiCountTopic > 0) {
						mEmojiTopicSync = true;
						final String message = topic;
						for(final String url : urls) {
							if(mEmojiPool.containsKey(url) == true) {
								try {
									mEmojiDownloadCountTopic++;
									if(mEmojiCountTopic == mEmojiDownloadCountTopic) {
										updateTextViewWithEmojiPool(mTopic, message);
										// The collapsed body is limited to
										// READABLE_TOPIC_PHOTO_NUM lines.
										updateTextViewWithEmojiPool(mTopicCollapsed, message, READABLE_TOPIC_PHOTO_NUM);
										mEmojiTopicSync = false;
										checkVisibleHeaderView(isPhotoCheck);
									}
								} catch (Exception e) {
									GLog.printStackTrace(TAG, e);
								}
							} else {
								getImageFetcher().loadImage(url, new CachedIconLoadListener(){
									@Override
									public void onSuccess(Bitmap bitmap) {
										try {
											mEmojiPool.put(url, bitmap);
											mEmojiDownloadCountTopic++;
											if(mEmojiCountTopic == mEmojiDownloadCountTopic) {
												updateTextViewWithEmojiPool(mTopic, message);
												updateTextViewWithEmojiPool(mTopicCollapsed, message, READABLE_TOPIC_PHOTO_NUM);
												mEmojiTopicSync = false;
												checkVisibleHeaderView(isPhotoCheck);
											}
										} catch (Exception e) {
											GLog.printStackTrace(TAG, e);
										}
									}

									@Override
									public void onFailure(int statusCode,
											Map<String, List<String>> responseHeaders,
											String response) {
										GLog.e(TAG, "url:"+url+" responseCode:"+statusCode+" response:"+response);
										mEmojiCountTopic--;
										if(mEmojiCountTopic == mEmojiDownloadCountTopic) {
											updateTextViewWithEmojiPool(mTopic, message);
											updateTextViewWithEmojiPool(mTopicCollapsed, message, READABLE_TOPIC_PHOTO_NUM);
											mEmojiTopicSync = false;
											checkVisibleHeaderView(isPhotoCheck);
										}
									}
								});

							}
						}
					} else {
						emojiUtil.setTextWithEmoji(mTopic, topic, mClickable);
						emojiUtil.setTextWithEmojiWithLimitLine(mTopicCollapsed, topic, READABLE_TOPIC_PHOTO_NUM, mClickable);
					}


					// The community name follows the same counter scheme with its own counters and
					// flag.
					mEmojiDownloadCountCommunityTitle = 0;
					String communityTitle = community.name;
					urls = null;
					urls = EmojiUtil.collectRemoteEmojiTag(communityTitle);
					mEmojiCountCommunityTitle = urls.size();
					if(mEmojiCountCommunityTitle > 0) {
						mEmojiCommunityTitleSync = true;
						final String message = communityTitle;
						for(final String url : urls) {
							if(mEmojiPool.containsKey(url) == true) {
								try {
									mEmojiDownloadCountCommunityTitle++;
									if(mEmojiCountCommunityTitle == mEmojiDownloadCountCommunityTitle) {
										updateTextViewWithEmojiPool(mCommunityTitle, message);
										mEmojiCommunityTitleSync = false;
										checkVisibleHeaderView(isPhotoCheck);
									}
								} catch (Exception e) {
									GLog.printStackTrace(TAG, e);
								}
							} else {
								getImageFetcher().loadImage(url, new CachedIconLoadListener(){
									@Override
									public void onSuccess(Bitmap bitmap) {
										try {
											mEmojiPool.put(url, bitmap);
											mEmojiDownloadCountCommunityTitle++;
											if(mEmojiCountCommunityTitle == mEmojiDownloadCountCommunityTitle) {
												updateTextViewWithEmojiPool(mCommunityTitle, message);
												mEmojiCommunityTitleSync = false;
												checkVisibleHeaderView(isPhotoCheck);
											}
										} catch (Exception e) {
											GLog.printStackTrace(TAG, e);
										}
									}

									@Override
									public void onFailure(int statusCode,
											Map<String, List<String>> responseHeaders,
											String response) {
										GLog.e(TAG, "url:"+url+" responseCode:"+statusCode+" response:"+response);
										mEmojiCountCommunityTitle--;
										if(mEmojiCountCommunityTitle == mEmojiDownloadCountCommunityTitle) {
											updateTextViewWithEmojiPool(mCommunityTitle, message);
											mEmojiCommunityTitleSync = false;
											checkVisibleHeaderView(isPhotoCheck);
										}
									}
								});

							}
						}
					} else {
						emojiUtil.setTextWithEmoji(mCommunityTitle, communityTitle, mClickable);
					}

					emojiUtil.setTextWithEmoji(mCreator, communityTopic.nickname, mClickable);
					// Tapping the creator's name opens the topic owner's profile.
					mCreator.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(shouldShowAsyncErrorDialog()) {
								return;
							}
							JSONObject pushData = new JSONObject();
							try {
								pushData.put("user_id", mTopicOwnerId);
								pushData.put("view", "profile_info");
								GLog.v(TAG, "PushView(Profile):"+pushData.toString());
								mActivity.get().onPushView(pushData);
								Logger.recordLog("evt", "community_bbs_profile_info_push", null, null);
							} catch (JSONException e) {
								GLog.printStackTrace(TAG, e);
							} catch (NullPointerException e) {
								GLog.printStackTrace(TAG, e);
							}
						}
					});
					// Any value other than null or the string "false" shows the official label.
					if(community.is_official != null && ! community.is_official.equals("false")) {
						mOfficialText.setVisibility(View.VISIBLE);
					}
					// Creation date
					Calendar calendar = Calendar.getInstance();
		        	// regist_date is in seconds; multiplying by 1000 gives the milliseconds
		        	// Calendar expects, for example "1500" becomes 1,500,000 ms.
		        	calendar.setTimeInMillis(Long.valueOf(communityTopic.regist_date) * 1000);
		        	FormatDate formatDate = new FormatDate(getActivity().getResources(), calendar);
		        	mCreateTime.setText(getActivity().getString(R.string.gree_community_topic_label_date_create)+" : "+formatDate.getResult());
		        	mCommentNum.setText(String.valueOf(communityTopic.msg_num));
		        	String url = null;
		        	// The avatar URL is escaped first. A null or the literal string "null" means
		        	// no avatar is loaded.
		        	url = DashboardUtil.urlSpecialChars(communityTopic.img_url_160);
		            if(url != null && !url.equals("null")) {
		            	loadTopicUserThumb(mTopicIcon, url, mTopicOwnerId);
					}
		            // Loads at most three photos, using web_path_75 as the thumbnail and
		            // web_path_640 for the full view.
		            if(communityTopic.photo_info != null && communityTopic.photo_info.size() > 0) {
		            	for(int i=0; i < Math.min(communityTopic.photo_info.size(), READABLE_TOPIC_PHOTO_NUM); i++) {
		            		loadTopicPhotoThumb(communityTopic.user_id,
		            				            mTopicImage[i],
		            							communityTopic.photo_info.get(i).web_path_75,
		            							communityTopic.photo_info.get(i).web_path_640);
		            	}
						mTopicImageArea.setVisibility(View.VISIBLE);
		            }
				} catch(Exception e) {
					GLog.printStackTrace(TAG, e);
				} finally {
					// On a first load this hides the indicator and tries to reveal the content. If
					// emoji downloads are still pending, the reveal happens in the last emoji
					// callback instead. The request flag is cleared on every path through this
					// block, including exceptions.
					if(!isReloadProcess) {
						hideLoadingIndicator();
						checkVisibleHeaderView(isEmptyPhoto);
					}
					mTopicApiSync = false;
				}
			}

			// Maps the server error to a message, shows it, and leaves the screen.
			@Override
			public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, String response) {
				GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
				SnsFailureResponse.FailureResponse errorCodeResponse = null;
				// The error body is a JSON array; stop at the first entry with a non-zero code.
				try {
					JSONArray errorJsonArray = new JSONArray(response);
					for(int i=0; i < errorJsonArray.length(); i++) {
						errorCodeResponse = new SnsFailureResponse.FailureResponse(errorJsonArray.getJSONObject(i));
						if(!(errorCodeResponse.error.code == 0)) {
							break;
						}
					}
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
				if(!isReloadProcess) {
					hideLoadingIndicator();
				}
				// Looks up a string resource whose name ends in the error code, for example "_5"
				// for code 5. When none exists, the default error message is used. If every entry
				// had code 0, the last entry is kept and code 0 is looked up.
				if(errorCodeResponse != null) {
					Activity activity = getActivity();
					if(activity != null) {
						int targetMessage = R.string.gree_dashboard_sdk_static_error_page_message_default;
						String errorParamName = "gree_community_error_message_"+errorCodeResponse.error.code;
						int identifier = activity.getResources().getIdentifier(errorParamName, "string", activity.getPackageName());
						if(identifier == 0) {
							GLog.w(TAG, "Not defined target error. "+identifier+" responseCode:"+errorCodeResponse.error.code);
						} else {
							targetMessage = identifier;
						}
						new AlertDialog.Builder(activity)
		                .setTitle(R.string.greeapp_app_name)
		                .setMessage(targetMessage)
		                .setPositiveButton(android.R.string.ok, null)
		                .show();
					}
				}
				mTopicApiSync = false;
				Logger.recordLog("evt", "community_bbs_loaderror", null, null);
				// After a topic load failure the screen is popped, unless the fragment is being
				// torn down or the activity is gone.
				if(mActivity != null) {
            		FragmentActivity activity = mActivity.get();
            		if(mIsDestroyProcess || activity == null) {
            			return;
            		}
            		((GreeAppActivityBase)activity).onPopView();
            		activity.getSupportFragmentManager().popBackStack();
				}
			}
		});
	}

	/**
	 * The local user's standing in the topic's community, decided from the community section of a
	 * topic load.
	 */
	private enum COMMUNITY_MEMBER_TYPE {
		UNKNOWN,
		NO_MEMBER,
		PENDING,
		MEMBER,
		OWNER,
	}

	/**
	 * Shows the creator's avatar with rounded corners and makes it open the given user's profile.
	 * The click listener is set at once, not after the image loads.
	 */
	private void loadTopicUserThumb(ImageView imageView ,String url, final String userId) {
		getImageFetcher().loadImage(url, new CachedIconLoadListener(){

			@Override
			public void onSuccess(Bitmap bitmap) {
				try {
					imageView.setImageBitmap(Util.createRoundedCornerBitmap(bitmap));
				} catch (Exception e) {
					GLog.printStackTrace(TAG, e);
				}
			}

			@Override
			public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, String response) {
				GLog.e(TAG, "responseCode:"+statusCode+" response:"+response+" url:"+url);
			}
		});
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shouldShowAsyncErrorDialog()) {
					return;
				}
				if(userId != null) {
					JSONObject pushData = new JSONObject();
					try {
						pushData.put("user_id", userId);
						pushData.put("view", "profile_info");
						GLog.v(TAG, "PushView(Profile):"+pushData.toString());
						mActivity.get().onPushView(pushData);
						Logger.recordLog("evt", "community_bbs_profile_info_push", null, null);
					} catch (JSONException e) {
						GLog.printStackTrace(TAG, e);
					} catch(NullPointerException e) {
						GLog.printStackTrace(TAG, e);
					}
				}
			}
		});
	}

	/**
	 * The thumbnail, its click handler and its visibility are set only after the thumbnail loads,
	 * so a failed load leaves the slot as the layout had it. GIF images open in the image push
	 * view; others open the photo viewer as a one-photo sequence.
	 */
	private void loadTopicPhotoThumb(final String userId,
									 final ImageView imageView,
									 String url,
									 final String popupUrl) {
		getImageFetcher().loadImage(url, new CachedIconLoadListener(){
			@Override
			public void onSuccess(Bitmap bitmap) {
				try {
					imageView.setImageBitmap(bitmap);
				} catch (Exception e) {
					GLog.printStackTrace(TAG, e);
				}
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(shouldShowAsyncErrorDialog()) {
							return;
						}
						if(popupUrl != null) {
							if(popupUrl.endsWith(".gif")) {
								JSONObject pushData = new JSONObject();
								try {
									pushData.put("image", popupUrl);
									pushData.put("view", "images_show");
									GLog.v(TAG, "PushView(Photo):"+pushData.toString());
									mActivity.get().onPushView(pushData);
								} catch (JSONException e) {
									GLog.printStackTrace(TAG, e);
								} catch(NullPointerException e) {
									GLog.printStackTrace(TAG, e);
								}
							} else {
								JSONObject data = new JSONObject();
								try {
									data.put("album_id", 0);
									data.put("is_editable", 0);
									data.put("photo_id", 0);
									data.put("sequence_count", 1);
									data.put("sequence_index", 0);
									data.put("type", "photo");
									data.put("user_id", userId);
									data.put("url", popupUrl);
									data.put("from_view", CURRENT_VIEW_NAME);
									data.put("from_url", null);
									GLog.v(TAG, "Show PhotoView(Photo):"+data.toString());
									showPhotoView(data);
								} catch (JSONException e) {
									GLog.printStackTrace(TAG, e);
								} catch(NullPointerException e) {
									GLog.printStackTrace(TAG, e);
								}
							}
						}
					}
				});
				imageView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, String response) {
				GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
			}
		});
	}

	/**
	 * Fetches the next newest-first page after the cursor, showing the footer spinner.
	 */
	private void loadDescCommentList(String communityId, final String topicId) {
		loadDescCommentListWithDelayFlag(communityId, topicId, false, false);
	}
	/**
	 * isDelay restarts from the first page: the cursor is dropped now, but descData is cleared
	 * only when the response arrives, so old rows stay visible meanwhile. isReloadProcess picks
	 * the full-screen indicator over the footer spinner. The first page is requested by offset 0,
	 * later pages by the cursor id.
	 */
	private void loadDescCommentListWithDelayFlag(String communityId,
			final String topicId, final boolean isReloadProcess, final boolean isDelay) {
		if(mCommentDescListApiSync) {
			GLog.w(TAG, "CommentDescList : Now sync process running.");
			return;
		}
		if(isDelay) {
			mLastDescCommentId = null;
		}
		mCommentDescListApiSync = true;
		if(isReloadProcess) {
			showLoadingIndicator();
		} else {
			showListViewLoadingIndicator(mCommentDescList, mFooterDescView);
		}
		if(mLastDescCommentId == null) {
			TopicRequest.getCommentList(Core.getLocalUserId(),
	    				topicId,
	    				0,
	    				GETTING_COMMENT_NUM,
	    				new TopicRequest.GetCommentListListener() {
		    			@Override
		    			public void onSuccess(int statusCode,
		    					Map<String, List<String>> responseHeaders,
		    					CommentListResponse.Response response) {
		    				if(isDelay) {
		    					// Clearing here rather than when the request starts keeps the old
		    					// rows until new ones arrive.
		    					descData.clear();
		    				}
		    				mCommentNum.setText(String.valueOf(response.result.comment_count).toString());
		    				// An empty page ends paging for this list and removes its footer.
		    				if(response.result.comment_list == null
		    						|| response.result.comment_list.size() == 0) {
		    					GLog.v(TAG, "Not exist more data.");
		    					if(isReloadProcess) {
		    						hideLoadingIndicator();
		    					} else {
		    						removeListViewLoadingIndicator(mCommentDescList, mFooterDescView);
		    					}
		    					mCommentDescListApiSync = false;
		    					mNoMoreReadDesc = true;
		    					return;
		    				}
		    				try {
		    					// The page's first entry becomes the cursor; after the reversal
		    					// below it is the last row shown.
		    					mLastDescCommentId = response.result.comment_list.get(0).id;
			    				for(int i=0; i < response.result.comment_list.size(); i++) {
			    					final CommunityTopicComment item = new CommunityTopicComment();
			    					Set<String> urlSet = EmojiUtil.collectRemoteEmojiTag(response.result.comment_list.get(i).thread_msg);
			    					// For each comment, the item is told how many distinct remote
			    					// emoji images to expect. Cached bitmaps are attached now;
			    					// others are downloaded and the adapter refreshed as each
			    					// arrives.
			    					if(urlSet.size() > 0) {
			    						GLog.i(TAG, "Url img tag detected. num:" + urlSet.size());
			    						GLog.v(TAG, "text:" + response.result.comment_list.get(i).thread_msg);
			    						item.setEmojiCount(urlSet.size());
			    						for(final String url : urlSet) {
			    							if(hasEmojiCache(url) == true) {
			    								item.setHashMap(url, getEmojiCache(url));
			    							} else {
			    								getImageFetcher().loadImage(url, new CachedIconLoadListener(){
			    									@Override
							    					public void onSuccess(Bitmap bitmap) {
			    										try {
			    											setEmojiCache(url, bitmap);
			    											item.setHashMap(url, bitmap);
			    											mDescAdapter.notifyDataSetChanged();
			    										} catch (Exception e) {
			    											GLog.printStackTrace(TAG, e);
			    										}
							    					}

			    									@Override
							    					public void onFailure(int statusCode,
							    											Map<String, List<String>> responseHeaders,
							    											String response) {
							    						GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
							    						// A failed emoji download lowers the count of images
							    						// the item expects.
							    						item.setEmojiCount(item.getEmojiCount() - 1);
							    					}
			    								});
			    							}
			    						}
			    					}
			    					item.setName(response.result.comment_list.get(i).nickname);
			    					item.setComment(response.result.comment_list.get(i).thread_msg);
			    					item.setUserId(response.result.comment_list.get(i).user_id);
			    					item.setCommentId(response.result.comment_list.get(i).id);
			    					item.setDatetime( Long.valueOf(response.result.comment_list.get(i).timestamp) * 1000);
			    					// Inserting each entry at index 0 reverses the page. Example:
			    					// a page [A, B, C] leaves descData as [C, B, A], with A as the
			    					// cursor.
			    					descData.add(0, item);
		    						final String url = DashboardUtil.urlSpecialChars(response.result.comment_list.get(i).img_url_80);
		    			            if(url != null && !url.equals("null")) {
		    			            	// Avatars are shared by URL through mAvatarPool, and a
		    			            	// cache hit is attached at once.
		    			            	if(mAvatarPool.containsKey(url)) {
		    			            		item.setIcon(mAvatarPool.get(url));
		    			            	} else {
		    			            		getImageFetcher().loadImage(url,new CachedIconLoadListener(){
		    			                        @Override
		    			                    	public void onSuccess(Bitmap bitmap) {
						    								try {
						    									BitmapDrawable icon = new BitmapDrawable(getResources(), Util.createRoundedCornerBitmap(bitmap));
						    									mAvatarPool.put(url, icon);
						    									item.setIcon(icon);
						    								} catch (Exception e) {
						    									GLog.printStackTrace(TAG, e);
						    								}
						    							mDescAdapter.notifyDataSetChanged();
		    			                    	}

		    			                        @Override
		    			                        public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, String response) {
		    			                        	GLog.e(TAG, "responseCode:"+statusCode+" response:"+response+" url:"+url);
		    			                        }
		    			            		});
		    			            	}
		    			            }
		    						// Only a comment's first photo is shown: web_path_75 is loaded
		    						// as the thumbnail and web_path_640 stored for the full view.
		    						if(response.result.comment_list.get(i).photo_info != null
		    								&& response.result.comment_list.get(i).photo_info.size() >= 1) {
		    							item.setPhotoUrl(response.result.comment_list.get(i).photo_info.get(0).web_path_640);
		    			            	getImageFetcher().loadImage(response.result.comment_list.get(i).photo_info.get(0).web_path_75,
		    			            			new CachedIconLoadListener(){
				    								@Override
				    								public void onSuccess(Bitmap bitmap) {
				    									try {
				    										item.setPhoto(new BitmapDrawable(getResources(), bitmap));
				    									} catch (Exception e) {
				    										GLog.printStackTrace(TAG, e);
				    									}
				    								mDescAdapter.notifyDataSetChanged();
				    								}

				    								@Override
				    								public void onFailure(int statusCode,
							    								Map<String, List<String>> responseHeaders,
							    								String response) {
				    									GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
				    								}
		    			            	});
		    			            }
		    					}
		    				} catch(Exception e){
		    					// An exception stops adding the remaining entries, but the finally
		    					// block still clears the flag and refreshes the adapter.
		    					e.printStackTrace();
		    				} finally {
		    					if(isReloadProcess) {
		    						hideLoadingIndicator();
		    					} else {
		    						hideListViewLoadingIndicator(mFooterDescView);
		    					}
		    					mCommentDescListApiSync = false;
			    				mDescAdapter.notifyDataSetChanged();
		    				}
		    			}

		    			@Override
		    			public void onFailure(int statusCode,
		    					Map<String, List<String>> responseHeaders,
		    					String response) {
		    				GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
		    				// A failed restart also empties the list. The no-more flag then stops
		    				// scroll paging until a reload clears it.
		    				if(isDelay) {
		    					descData.clear();
		    				}
		    				if(isReloadProcess) {
		    					hideLoadingIndicator();
		    				} else {
		    					hideListViewLoadingIndicator(mFooterDescView);
		    				}
		    				mCommentDescListApiSync = false;
		    				mNoMoreReadDesc = true;
		    				mDescAdapter.notifyDataSetChanged();
		    				Logger.recordLog("evt", "community_bbs_loaderror", null, null);
		    			}
	    			}
			);
		} else {
			// Later pages continue from mLastDescCommentId with the direction flag false.
			TopicRequest.getCommentListWithCommentId(Core.getLocalUserId(),
	    				communityId,
	    				topicId,
	    				mLastDescCommentId,
	    				false,
	    				GETTING_COMMENT_NUM,
	    				new TopicRequest.GetCommentListListener() {
		    			@Override
						public void onSuccess(int statusCode,
		    					Map<String, List<String>> responseHeaders,
		    					CommentListResponse.Response response) {
		    				// The comment count label is refreshed from every page response.
		    				mCommentNum.setText(String.valueOf(response.result.comment_count).toString());
		    				if(response.result.comment_list == null
		    						|| response.result.comment_list.size() == 0) {
		    					GLog.v(TAG, "Not exist more data.");
		    					if(isReloadProcess) {
		    						hideLoadingIndicator();
		    					} else {
		    						removeListViewLoadingIndicator(mCommentDescList, mFooterDescView);
		    					}
		    					mCommentDescListApiSync = false;
		    					mNoMoreReadDesc = true;
		    					return;
		    				}
		    				try {
		    					mLastDescCommentId = response.result.comment_list.get(0).id;
			    				// Walking the page backwards and appending reverses it. Example:
			    				// page [D, E, F] is appended as F, E, D after the existing rows,
			    				// and D becomes the new cursor.
			    				for(int i = response.result.comment_list.size() -1; i >= 0; i--) {
			    					final CommunityTopicComment item = new CommunityTopicComment();
			    					Set<String> urlSet = EmojiUtil.collectRemoteEmojiTag(response.result.comment_list.get(i).thread_msg);
			    					if(urlSet.size() > 0) {
			    						GLog.i(TAG, "Url img tag detected. num:" + urlSet.size());
			    						GLog.v(TAG, "text:" + response.result.comment_list.get(i).thread_msg);
			    						item.setEmojiCount(urlSet.size());
			    						for(final String url : urlSet) {
			    							if(hasEmojiCache(url) == true) {
			    								item.setHashMap(url, getEmojiCache(url));
			    							} else {
			    								getImageFetcher().loadImage(url, new CachedIconLoadListener(){
			    									@Override
							    					public void onSuccess(Bitmap bitmap) {
			    										try {
			    											setEmojiCache(url, bitmap);
			    											item.setHashMap(url, bitmap);
			    											mDescAdapter.notifyDataSetChanged();
			    										} catch (Exception e){
			    											GLog.printStackTrace(TAG, e);
			    										}
							    					}

			    									@Override
							    					public void onFailure(int statusCode,
							    											Map<String, List<String>> responseHeaders,
							    											String response) {
							    						GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
							    						item.setEmojiCount(item.getEmojiCount() - 1);
							    					}
			    								});
			    							}
			    						}
			    					}
			    					item.setName(response.result.comment_list.get(i).nickname);
			    					item.setComment(response.result.comment_list.get(i).thread_msg);
			    					item.setUserId(response.result.comment_list.get(i).user_id);
			    					item.setCommentId(response.result.comment_list.get(i).id);
			    					item.setDatetime( Long.valueOf(response.result.comment_list.get(i).timestamp) * 1000);
			    					descData.add(item);
		    						final String url = DashboardUtil.urlSpecialChars(response.result.comment_list.get(i).img_url_80);
		    			            if(url != null && !url.equals("null")) {
		    			            	if(mAvatarPool.containsKey(url)) {
		    			            		item.setIcon(mAvatarPool.get(url));
		    			            	} else {
		    			            		getImageFetcher().loadImage(url,new CachedIconLoadListener(){
		    			                        @Override
		    			                    	public void onSuccess(Bitmap bitmap) {
						    								try {
						    									BitmapDrawable icon = new BitmapDrawable(getResources(), Util.createRoundedCornerBitmap(bitmap));
						    									mAvatarPool.put(url, icon);
						    									item.setIcon(icon);
						    								} catch (Exception e) {
						    									GLog.printStackTrace(TAG, e);
						    								}
						    							mDescAdapter.notifyDataSetChanged();
		    			                    	}

		    			                        @Override
		    			                        public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, String response) {
		    			                        	GLog.e(TAG, "responseCode:"+statusCode+" response:"+response+" url:"+url);
		    			                        }
		    			            		});
		    			            	}
		    			            }
		    						if(response.result.comment_list.get(i).photo_info != null
		    								&& response.result.comment_list.get(i).photo_info.size() >= 1) {
		    							item.setPhotoUrl(response.result.comment_list.get(i).photo_info.get(0).web_path_640);
		    			            	getImageFetcher().loadImage(response.result.comment_list.get(i).photo_info.get(0).web_path_75,
		    			            			new CachedIconLoadListener(){
				    								@Override
				    								public void onSuccess(Bitmap bitmap) {
				    									try {
				    										item.setPhoto(new BitmapDrawable(getResources(), bitmap));
				    									} catch (Exception e) {
				    										GLog.printStackTrace(TAG, e);
				    									}
				    									mDescAdapter.notifyDataSetChanged();
				    								}

				    								@Override
				    								public void onFailure(int statusCode,
							    								Map<String, List<String>> responseHeaders,
							    								String response) {
				    									GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
				    								}
		    			            	});
		    			            }
		    					}
		    				} catch(Exception e){
		    					GLog.printStackTrace(TAG, e);
		    				} finally {
		    					if(isReloadProcess) {
		    						hideLoadingIndicator();
		    					} else {
		    						hideListViewLoadingIndicator(mFooterDescView);
		    					}
		    					mCommentDescListApiSync = false;
		    					mDescAdapter.notifyDataSetChanged();
		    				}
		    			}

		    			@Override
		    			public void onFailure(int statusCode,
		    					Map<String, List<String>> responseHeaders,
		    					String response) {
		    				GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
		    				if(isReloadProcess) {
		    					hideLoadingIndicator();
		    				} else {
		    					hideListViewLoadingIndicator(mFooterDescView);
		    				}
		    				mCommentDescListApiSync = false;
		    				mNoMoreReadDesc = true;
		    				mDescAdapter.notifyDataSetChanged();
		    				Logger.recordLog("evt", "community_bbs_loaderror", null, null);
		    			}
	    			}
			);
		}
		// This runs right after the request is issued, before any response.
		mDescAdapter.notifyDataSetChanged();
	}
	private void loadAscCommentList(String communityId, String topicId) {
		loadAscCommentListWithDelayFlag(communityId, topicId, false, false);
	}
	/**
	 * Same structure as the newest-first loader, but every request goes by comment id with the
	 * direction flag true, the first page starting from "0". Entries are appended in response
	 * order.
	 */
	private void loadAscCommentListWithDelayFlag(String communityId,
			final String topicId, final boolean isReloadProcess, final boolean isDelay) {
		if(mCommentAscListApiSync) {
			GLog.w(TAG, "CommentAscList : Now sync process running.");
			return;
		}
		if(isDelay) {
			mLastAscCommentId = null;
		}
		mCommentAscListApiSync = true;
		if(isReloadProcess) {
			showLoadingIndicator();
		} else {
			showListViewLoadingIndicator(mCommentAscList, mFooterAscView);
		}
		if(mLastAscCommentId == null) {
			TopicRequest.getCommentListWithCommentId(Core.getLocalUserId(),
	    				communityId,
	    				topicId,
	    				"0",
	    				true,
	    				GETTING_COMMENT_NUM,
	    				new TopicRequest.GetCommentListListener() {
		    			@Override
		    			public void onSuccess(int statusCode,
		    					Map<String, List<String>> responseHeaders,
		    					CommentListResponse.Response response) {
		    				// As in the newest-first loader, a restart clears the old rows only
		    				// once the answer arrives.
		    				if(isDelay) {
		    					ascData.clear();
		    				}
		    				mCommentNum.setText(String.valueOf(response.result.comment_count).toString());
		    				if(response.result.comment_list == null
		    						|| response.result.comment_list.size() == 0) {
		    					GLog.v(TAG, "Not exist more data.");
		    					if(isReloadProcess) {
		    						hideLoadingIndicator();
		    					} else {
		    						removeListViewLoadingIndicator(mCommentAscList, mFooterAscView);
		    					}
		    					mCommentAscListApiSync = false;
		    					mNoMoreReadAsc = true;
		    					return;
		    				}
		    				try {
		    					// The page's last entry becomes the cursor. Example: page [A, B,
		    					// C] is appended as A, B, C, and C is the next starting point.
		    					mLastAscCommentId = response.result.comment_list.get((response.result.comment_list.size() - 1)).id;
			    				for(int i=0; i < response.result.comment_list.size(); i++) {
			    					final CommunityTopicComment item = new CommunityTopicComment();
			    					Set<String> urlSet = EmojiUtil.collectRemoteEmojiTag(response.result.comment_list.get(i).thread_msg);
			    					if(urlSet.size() > 0) {
			    						GLog.i(TAG, "Url img tag detected. num:" + urlSet.size());
			    						GLog.v(TAG, "text:" + response.result.comment_list.get(i).thread_msg);
			    						item.setEmojiCount(urlSet.size());
			    						for(final String url : urlSet) {
			    							if(hasEmojiCache(url) == true) {
			    								item.setHashMap(url, getEmojiCache(url));
			    							} else {
			    								getImageFetcher().loadImage(url, new CachedIconLoadListener(){
			    									@Override
							    					public void onSuccess(Bitmap bitmap) {
			    										try {
			    											setEmojiCache(url, bitmap);
			    											item.setHashMap(url, bitmap);
			    											mAscAdapter.notifyDataSetChanged();
			    										} catch (Exception e) {
			    											GLog.printStackTrace(TAG, e);
			    										}
							    					}

			    									@Override
							    					public void onFailure(int statusCode,
							    											Map<String, List<String>> responseHeaders,
							    											String response) {
							    						GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
							    						item.setEmojiCount(item.getEmojiCount() - 1);
							    					}
			    								});
			    							}
			    						}
			    					}
			    					item.setName(response.result.comment_list.get(i).nickname);
			    					item.setComment(response.result.comment_list.get(i).thread_msg);
			    					item.setUserId(response.result.comment_list.get(i).user_id);
			    					item.setCommentId(response.result.comment_list.get(i).id);
			    					item.setDatetime( Long.valueOf(response.result.comment_list.get(i).timestamp) * 1000);
			    					ascData.add(item);
		    						final String url = DashboardUtil.urlSpecialChars(response.result.comment_list.get(i).img_url_80);
		    			            if(url != null && !url.equals("null")) {
		    			            	if(mAvatarPool.containsKey(url)) {
		    			            		item.setIcon(mAvatarPool.get(url));
		    			            	} else {
		    			            		getImageFetcher().loadImage(url, new CachedIconLoadListener(){
		    			                        @Override
		    			                    	public void onSuccess(Bitmap bitmap) {
						    								try {
						    									BitmapDrawable icon = new BitmapDrawable(getResources(), Util.createRoundedCornerBitmap(bitmap));
						    									mAvatarPool.put(url, icon);
						    									item.setIcon(icon);
						    								} catch (Exception e) {
						    									GLog.printStackTrace(TAG, e);
						    								}
						    							mAscAdapter.notifyDataSetChanged();
		    			                    	}

		    			                        @Override
		    			                        public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, String response) {
		    			                        	GLog.e(TAG, "responseCode:"+statusCode+" response:"+response+" url:"+url);
		    			                        }
		    			            		});
		    			            	}
		    			            }
		    			            if(response.result.comment_list.get(i).photo_info != null
		    								&& response.result.comment_list.get(i).photo_info.size() >= 1) {
		    							item.setPhotoUrl(response.result.comment_list.get(i).photo_info.get(0).web_path_640);
		    			            	getImageFetcher().loadImage(response.result.comment_list.get(i).photo_info.get(0).web_path_75,
		    			            			new CachedIconLoadListener(){
				    								@Override
				    								public void onSuccess(Bitmap bitmap) {
				    									try {
				    										item.setPhoto(new BitmapDrawable(getResources(), bitmap));
				    									} catch (Exception e) {
				    										GLog.printStackTrace(TAG, e);
				    									}
				    									mAscAdapter.notifyDataSetChanged();
				    								}

				    								@Override
				    								public void onFailure(int statusCode,
							    								Map<String, List<String>> responseHeaders,
							    								String response) {
				    									GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
				    								}
		    			            	});
		    			            }
		    					}
		    				} catch(Exception e){
		    					e.printStackTrace();
		    				} finally {
		    					if(isReloadProcess) {
		    						hideLoadingIndicator();
		    					} else {
		    						hideListViewLoadingIndicator(mFooterAscView);
		    					}
		    					mCommentAscListApiSync = false;
		    					mAscAdapter.notifyDataSetChanged();
		    				}
		    			}

		    			@Override
		    			public void onFailure(int statusCode,
		    					Map<String, List<String>> responseHeaders,
		    					String response) {
		    				GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
		    				// A failed restart empties the oldest-first list before paging stops.
		    				if(isDelay) {
		    					ascData.clear();
		    				}
		    				if(isReloadProcess) {
		    					hideLoadingIndicator();
		    				} else {
		    					hideListViewLoadingIndicator(mFooterAscView);
		    				}
		    				mCommentAscListApiSync = false;
		    				mNoMoreReadAsc = true;
		    				mAscAdapter.notifyDataSetChanged();
		    				Logger.recordLog("evt", "community_bbs_loaderror", null, null);
		    			}
	    			}
			);
		} else {
			// Later pages continue from mLastAscCommentId in the same direction.
			TopicRequest.getCommentListWithCommentId(Core.getLocalUserId(),
	    				communityId,
	    				topicId,
	    				mLastAscCommentId,
	    				true,
	    				GETTING_COMMENT_NUM,
	    				new TopicRequest.GetCommentListListener() {
		    			@Override
		    			public void onSuccess(int statusCode,
		    					Map<String, List<String>> responseHeaders,
		    					CommentListResponse.Response response) {
		    				mCommentNum.setText(String.valueOf(response.result.comment_count).toString());
		    				if(response.result.comment_list == null
		    						|| response.result.comment_list.size() == 0) {
		    					GLog.v(TAG, "Not exist more data.");
		    					if(isReloadProcess) {
		    						hideLoadingIndicator();
		    					} else {
		    						removeListViewLoadingIndicator(mCommentAscList, mFooterAscView);
		    					}
		    					mCommentAscListApiSync = false;
		    					mNoMoreReadAsc = true;
		    					return;
		    				}
		    				try {
		    					mLastAscCommentId = response.result.comment_list.get((response.result.comment_list.size() - 1)).id;
			    				for(int i=0; i < response.result.comment_list.size(); i++) {
			    					final CommunityTopicComment item = new CommunityTopicComment();
			    					Set<String> urlSet = EmojiUtil.collectRemoteEmojiTag(response.result.comment_list.get(i).thread_msg);
			    					if(urlSet.size() > 0) {
			    						GLog.i(TAG, "Url img tag detected. num:" + urlSet.size());
			    						GLog.v(TAG, "text:" + response.result.comment_list.get(i).thread_msg);
			    						item.setEmojiCount(urlSet.size());
			    						for(final String url : urlSet) {
			    							if(hasEmojiCache(url) == true) {
			    								item.setHashMap(url, getEmojiCache(url));
			    							} else {
			    								getImageFetcher().loadImage(url, new CachedIconLoadListener(){
			    									@Override
							    					public void onSuccess(Bitmap bitmap) {
			    										try {
			    											setEmojiCache(url, bitmap);
			    											item.setHashMap(url, bitmap);
			    											mAscAdapter.notifyDataSetChanged();
			    										} catch (Exception e) {
			    											GLog.printStackTrace(TAG, e);
			    										}
							    					}

			    									@Override
							    					public void onFailure(int statusCode,
							    											Map<String, List<String>> responseHeaders,
							    											String response) {
							    						GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
							    						item.setEmojiCount(item.getEmojiCount() - 1);
							    					}
			    								});
			    							}
			    						}
			    					}
			    					item.setName(response.result.comment_list.get(i).nickname);
			    					item.setComment(response.result.comment_list.get(i).thread_msg);
			    					item.setUserId(response.result.comment_list.get(i).user_id);
			    					item.setCommentId(response.result.comment_list.get(i).id);
			    					item.setDatetime( Long.valueOf(response.result.comment_list.get(i).timestamp) * 1000);
			    					ascData.add(item);
		    						final String url = DashboardUtil.urlSpecialChars(response.result.comment_list.get(i).img_url_80);
		    			            if(url != null && !url.equals("null")) {
		    			            	if(mAvatarPool.containsKey(url)) {
		    			            		item.setIcon(mAvatarPool.get(url));
		    			            	} else {
		    			            		getImageFetcher().loadImage(url, new CachedIconLoadListener(){
		    			                        @Override
		    			                    	public void onSuccess(Bitmap bitmap) {
						    								try {
						    									BitmapDrawable icon = new BitmapDrawable(getResources(), Util.createRoundedCornerBitmap(bitmap));
						    									mAvatarPool.put(url, icon);
						    									item.setIcon(icon);
						    								} catch (Exception e) {
						    									GLog.printStackTrace(TAG, e);
						    								}
						    							mAscAdapter.notifyDataSetChanged();
		    			                    	}

		    			                        @Override
		    			                        public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, String response) {
		    			                        	GLog.e(TAG, "responseCode:"+statusCode+" response:"+response+" url:"+url);
		    			                        }
		    			            		});
		    			            	}
		    			            }
		    			            if(response.result.comment_list.get(i).photo_info != null
		    								&& response.result.comment_list.get(i).photo_info.size() >= 1) {
		    							item.setPhotoUrl(response.result.comment_list.get(i).photo_info.get(0).web_path_640);
		    			            	getImageFetcher().loadImage(response.result.comment_list.get(i).photo_info.get(0).web_path_75,
		    			            			new CachedIconLoadListener(){
				    								@Override
				    								public void onSuccess(Bitmap bitmap) {
				    									try {
				    										item.setPhoto(new BitmapDrawable(getResources(), bitmap));
				    									} catch (Exception e) {
				    										GLog.printStackTrace(TAG, e);
				    									}
				    									mAscAdapter.notifyDataSetChanged();
				    								}

				    								@Override
				    								public void onFailure(int statusCode,
							    								Map<String, List<String>> responseHeaders,
							    								String response) {
				    									GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
				    								}
		    			            	});
		    			            }
		    					}
		    				} catch(Exception e){
		    					GLog.printStackTrace(TAG, e);
		    				} finally {
		    					if(isReloadProcess) {
		    						hideLoadingIndicator();
		    					} else {
		    						hideListViewLoadingIndicator(mFooterAscView);
		    					}
		    					mCommentAscListApiSync = false;
		    					mAscAdapter.notifyDataSetChanged();
		    				}
		    			}

		    			@Override
		    			public void onFailure(int statusCode,
		    					Map<String, List<String>> responseHeaders,
		    					String response) {
		    				// A failed later page keeps the rows already shown but stops further
		    				// paging until a reload.
		    				GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
		    				if(isReloadProcess) {
		    					hideLoadingIndicator();
		    				} else {
		    					hideListViewLoadingIndicator(mFooterAscView);
		    				}
		    				mCommentAscListApiSync = false;
		    				mNoMoreReadAsc = true;
		    				mAscAdapter.notifyDataSetChanged();
		    				Logger.recordLog("evt", "community_bbs_loaderror", null, null);
		    			}
	    			}
			);
		}
		mAscAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens ModalActivity with the params and the base URLs; its result comes back under the modal
	 * request code.
	 */
	public void showModalView(JSONObject params) {
		Intent intent = new Intent(getActivity(), ModalActivity.class);
		intent.putExtra("params", params.toString());
		intent.putExtra("base_url", Url.getSnsUrl());
		intent.putExtra("preload_url", Url.getPreloadUrl());
		startActivityForResult(intent, getResources().getInteger(R.integer.gree_request_show_modal_dialog));
	}

	/**
	 * Sends a join request unless one is already running. On success the topic is reloaded so the
	 * buttons follow the new state. The tap is logged when the request is sent.
	 */
	public void requestCommunityJoin() {
		if(shouldShowAsyncErrorDialog()) {
			return;
		}
		if(mJoinRequestSync) {
			return;
		}
		mJoinRequestSync = true;
		TopicRequest.joinCommunity(Core.getLocalUserId(),
				mTargetCommunityId,
 				new TopicRequest.JoinCommunityListener() {

			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> responseHeaders, JoinCommunityResponse.Response response) {
						// loadTopicInfo later overwrites memberType from the server's answer;
						// PENDING covers taps until then.
						memberType = COMMUNITY_MEMBER_TYPE.PENDING;
						loadTopicInfo(mTargetCommunityId, mTargetThreadId, false);
						mJoinRequestSync = false;
			}

			@Override
			public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, String response) {
				GLog.e(TAG, "responseCode:"+statusCode+" response:"+response);
				mJoinRequestSync = false;
			}
		});
		Logger.recordLog("evt", "community_join_button", null, null);
	}

	/**
	 * Opens the invitation modal for the community, with localized title and send labels.
	 */
	private void openInviteModalView(String communityId) {
		try {
			JSONObject data = new JSONObject();
			data.put("method", "send");
			data.put("ns", "gree.sns.community.invitation");
			data.put("title", getActivity().getString(R.string.gree_community_topic_button_invite));
			data.put("view", "community_invite");
			data.put("community_id", communityId);
			data.put("button", getActivity().getString(R.string.gree_community_topic_input_send));
			showModalView(data);
		} catch (JSONException e) {
			GLog.printStackTrace(TAG, e);
		}
	}

/**
 * Opens url in SubBrowserActivity. The reorder flag brings an already running instance of that
 * activity to the front instead of stacking a new one. A null url does nothing.
 */
private void openExternalView(String url) {
	// ExternalView
	if(url != null) {
		Intent intent = new Intent(getActivity(), SubBrowserActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("url", url);
		startActivity(intent);
	}
}

/**
 * Sets the upper action button's text, background and text color from resource ids and shows it.
 * On tap, non-members join when joining is permitted, members and owners open the invite modal
 * when inviting is permitted, and PENDING and UNKNOWN do nothing.
 */
private void initActionButton(int stringResourceId, int backgroundResourceId, int textColor) {
		mActionButton.setText(stringResourceId);
		mActionButton.setBackgroundResource(backgroundResourceId);
		mActionButton.setTextColor(getActivity().getResources().getColor(textColor));
		mActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shouldShowAsyncErrorDialog()) {
					return;
				}
				switch(memberType) {
				case NO_MEMBER:
					if(mPermissions.isJoined) {
						requestCommunityJoin();
					}
					break;
				case MEMBER:
					if(mPermissions.isInvited) {
						openInviteModalView(mTargetCommunityId);
					}
					break;
				case OWNER:
					if(mPermissions.isInvited) {
						openInviteModalView(mTargetCommunityId);
					}
					break;
				}
			}
		});
		mActionButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The bottom button handles only joining. It shows the whole bottom line layout, not just the
	 * button.
	 */
	private void initActionButtonBottom(int stringResourceId, int backgroundResourceId, int textColor) {
		mActionButtonBottom.setText(stringResourceId);
		mActionButtonBottom.setBackgroundResource(backgroundResourceId);
		mActionButtonBottom.setTextColor(getActivity().getResources().getColor(textColor));
		mActionButtonBottom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shouldShowAsyncErrorDialog()) {
					return;
				}
				switch(memberType) {
				case NO_MEMBER:
					if(mPermissions.isJoined){
						requestCommunityJoin();
					}
					break;
				}
			}
		});
		mActionLayoutBottom.setVisibility(View.VISIBLE);
	}

/**
 * Renders with an EmojiUtil backed by mEmojiPool, so remote emoji use the downloaded bitmaps and
 * link spans go to mClickable. Display metrics are read again on each call.
 */
private void updateTextViewWithEmojiPool(TextView textView, String text) {
	Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	DisplayMetrics outMetrics = new DisplayMetrics();
	display.getMetrics(outMetrics);
	EmojiUtil emojiUtil = new EmojiUtil(getActivity(), outMetrics, mEmojiPool);
	emojiUtil.setTextWithEmoji(textView, text, mClickable);
}

/**
 * Same as above, with the text limited to maxLine lines.
 */
private void updateTextViewWithEmojiPool(TextView textView, String text, int maxLine) {
	Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	DisplayMetrics outMetrics = new DisplayMetrics();
	display.getMetrics(outMetrics);
	EmojiUtil emojiUtil = new EmojiUtil(getActivity(), outMetrics, mEmojiPool);
	emojiUtil.setTextWithEmojiWithLimitLine(textView, text, maxLine, mClickable);
}

	/**
	 * Link spans in every rendered text route their URL to onNativeOpenUrl. The field is created
	 * with the fragment, so it exists before any text is rendered.
	 */
	private EmojiUtil.DashboardTextClickableSpan mClickable = new EmojiUtil.DashboardTextClickableSpan(){
		@Override
		public void onClick(View v, URLSpan span) {
			onNativeOpenUrl(span.getURL());
		}
	};

	/**
	 * Routes a tapped URL three ways. Hosts matched by isLaunchBrowserUrl go to the native
	 * browser. SNS URLs open inside the dashboard, natively when they name a topic view with both
	 * ids and otherwise by URL. Anything else opens in SubBrowserActivity.
	 */
	public void onNativeOpenUrl(String url) {
		if(shouldShowAsyncErrorDialog()) {
			return;
		}
		if ( isLaunchBrowserUrl(url) ) {
			JSONObject browserLaunchData = new JSONObject();
			try {
				browserLaunchData.put( "URL", url );
				GreeWebViewUtil.launchNativeBrowser( getActivity(), browserLaunchData, null );
			}
			catch ( JSONException ex ) {
				GLog.printStackTrace( TAG, ex );
			}
		} else if(Url.isSnsUrl(url)) {
    		try {
        		String viewName = DashboardUtil.getDashboardSnsViewName(url);
        		// A topic link with both ids pushes a native topic view and returns. Missing ids
        		// or other views fall through to the URL-based push.
        		if(viewName.equals("community_bbs_view")) {
        			String threadId = getThreadId(url);
        			String communityId = getCommunityId(url);
        			if(threadId != null && communityId != null) {
        				JSONObject params = new JSONObject();
        				try {
	        				params.put("thread_id", threadId);
	        				params.put("community_id", communityId);
	        				params.put("view", viewName);
	        				mActivity.get().onNativePushView(params);
        				} catch(JSONException e) {
	    					GLog.printStackTrace(TAG, e);
	    				} catch(NullPointerException e) {
	    					GLog.printStackTrace(TAG, e);
	    				}
	        			return;
        			}
        		}
			} catch(Url.NotSnsUrlException e) {
				GLog.printStackTrace(TAG, e);
			}
    		mActivity.get().onPushViewWithUrl(url, false);
		} else {
			openExternalView(url);
		}
	}

	/**
	 * Returns true on the first pattern found anywhere in url, ignoring case. The patterns are
	 * compiled on each call.
	 */
	private boolean isLaunchBrowserUrl( String url ) {
		// GREE host patterns that are opened in the native browser
		String baseUrlRegularExpression [] = new String[] {
				"https?://([\\w]+)(\\-(dev\\-)?[\\w\\-]+(\\.dev)?)?\\.gree\\.jp/.*",
				"https?://((dev\\-)?[\\w\\-]+(\\.dev\\.)?)?gree\\.jp/.*",
				"https?://((dev\\-)?[\\w\\-]+(\\.dev\\.)?)?gr\\.ee/.*",
				"https?://pf(\\-(dev\\-)?[\\w\\-]+(\\.dev)?)?\\.gree(\\-dev)?\\.net/.*",
				"https?://apps(\\-(dev\\-)?[\\w\\-]+(\\.dev)?)?\\.gree(\\-dev)?\\.net/.*",
				"https?://[\\w\\-]+\\.gree-apps\\.net/.*"};
		for ( int i = 0; i < baseUrlRegularExpression.length; i++ ) {
			if ( Pattern.compile( baseUrlRegularExpression[i], Pattern.CASE_INSENSITIVE ).matcher( url ).find() ) {
				GLog.d( TAG, "Match pattern:"+baseUrlRegularExpression[i] + "  url:"+url );
				return true;
			}
		}
		return false;
	}

    /**
     * Requires an SNS URL, then takes the digits after "thread_id=" that follow "/#". The leading
     * greedy ".*" makes the last match win: "/#thread_id=1&thread_id=2" yields "2". getCommunityId
     * works the same way with "community_id=".
     */
    private static String getThreadId( String url ) {
		if ( false == Url.isSnsUrl( url ) ) {
			return null;
		}
		Pattern pattern = Pattern.compile( ".*/#.*thread_id=([0-9]+)" );
		Matcher matcher = pattern.matcher( url );
		if ( matcher.find() ) {
			return matcher.group( 1 );
		}
		return null;
    }

    private static String getCommunityId( String url ) {
    	if ( false == Url.isSnsUrl( url ) ) {
			return null;
		}
		Pattern pattern = Pattern.compile( ".*/#.*community_id=([0-9]+)" );
		Matcher matcher = pattern.matcher( url );
		if ( matcher.find() ) {
			return matcher.group( 1 );
		}
		return null;
    }

	/**
	 * Acts only after all three emoji renders are done. When the body fits in
	 * READABLE_TOPIC_PHOTO_NUM lines, the title fits in one line and there are no photos, the full
	 * header is shown without a collapse button; otherwise the collapsed header is shown. Either
	 * way the content becomes visible.
	 */
	private void checkVisibleHeaderView(boolean isEmpty) {
		if(mEmojiCommunityTitleSync == false
				&& mEmojiTopicTitleSync == false
				&& mEmojiTopicSync == false) {
			if(mTopic.getLineCount() <= READABLE_TOPIC_PHOTO_NUM
					&& mTopicName.getLineCount() == 1
					&& isEmpty) {
				mCollapsedButton.setVisibility(View.GONE);
				mTopicName.setVisibility(View.VISIBLE);
				mTopicNameCollapsed.setVisibility(View.GONE);
				mTopicAll.setVisibility(View.VISIBLE);
				mTopicCollapsed.setVisibility(View.GONE);
			} else {
				mTopicAll.setVisibility(View.GONE);
				mTopicName.setVisibility(View.GONE);
				mTopicNameCollapsed.setVisibility(View.VISIBLE);
				mTopicCollapsed.setVisibility(View.VISIBLE);
			}
			mNativeContentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closes the inline input view held in the root layout.
	 */
	@Override
	public void closeSubView() {
		final InlineInputView inlineInputView =
				(InlineInputView)mRootView.findViewById(R.id.gree_dashboard_inline_input_view);
		inlineInputView.close();
	}

    /**
     * Opens ImageViewActivity with params under the photo-view request code, which
     * onActivityResult accepts without further action.
     */
    public void showPhotoView(JSONObject params) {
		if(shouldShowAsyncErrorDialog()) {
			return;
		}
    	Intent intent = new Intent(getActivity() ,ImageViewActivity.class);
    	intent.putExtra("params", params.toString());
    	startActivityForResult(intent, getResources().getInteger(R.integer.gree_request_show_photo_view));
		Logger.recordLog( "evt", "community_push_photoview", "community_bbs_native", null );
    }
}
