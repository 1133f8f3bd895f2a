/*
 * Builds an inline post box for a dashboard activity: an edit field with a letter counter, a
 * submit button, an optional photo, an emoji palette and profile-insert buttons, all from one
 * inflated layout. setUp reads a JSON params object to choose the controls, limit, hint and label,
 * and wires the listeners; until it runs the limit is zero. The text watcher, rebuildEmoji and
 * updateSubmitButtonState all use isPostEnableState to set submit. The expand button hands state
 * to an ExpandedInlineInputFragment, onShrink restores the palette afterwards, and mPhotoUri and
 * mParams survive view state save and restore.
 */
package net.talveren.asdk.core.dashboard.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.dashboard.EmojiPaletteView;
import net.talveren.asdk.core.dashboard.GreeAppActivityBase;
import net.talveren.asdk.core.dashboard.community.request.response.TopicInfoResponse;
import net.talveren.asdk.core.dashboard.emoji.EmojiController;
import net.talveren.asdk.core.dashboard.emoji.EmojiUtil;
import net.talveren.asdk.core.dashboard.nativeinput.ExpandedInlineInputFragment;
import net.talveren.asdk.core.dashboard.nativeinput.ImageUtil;
import net.talveren.asdk.core.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class InlineInputView extends FrameLayout {
	private static final String COUNT_STRING = "%d / ";

	/**
	 * The expand click and close both find the fragment by this tag, so expand skips opening when
	 * one is already present and close can dismiss it.
	 */
	private static final String EXPANDED_INPUT_TAG = "expanded_input";
	
	/**
	 * Called after a profile button click, whether or not the label was inserted; setUp uses it to
	 * record an analytics event.
	 */
	public interface OnLoggingListener{
		void onLogging();
	}
	
	/**
	 * Receives the edit field's focus changes, but only when setUp left the field enabled.
	 */
	public interface OnFocusChangeExtraListener {
		void onFocusChange(boolean hasFocus);
	}
		
	private static final String TAG = InlineInputView.class.getSimpleName();
	/**
	 * The view's own context, cast once in init; used for system services, dialogs, toasts and the
	 * image helpers.
	 */
	private FragmentActivity mActivity;
	/**
	 * Options from setUp; empty until then, and rebuilt from saved JSON text on restore.
	 */
	private JSONObject mParams = new JSONObject();
	private View mRootView;
	/**
	 * Chosen or captured photo, null meaning none; saved with view state and drawn on the photo
	 * button.
	 */
	private Uri mPhotoUri;
	/**
	 * Maximum counted characters; zero until setUp, which defaults it to 500 when params has no
	 * limit.
	 */
	private int mPostStringLimit;
	private boolean mTextRequired = false;
	/**
	 * Set only when setUp sees usePhoto true; decides whether the camera icon comes back when the
	 * field loses focus.
	 */
	private boolean mUsePhoto = false;
	private OnFocusChangeExtraListener mListener;

	public InlineInputView(Context context) {
		super(context);
		init(context);
	}

	public InlineInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setFocusChangeExtraListener(OnFocusChangeExtraListener listener) {
		mListener = listener;
	}
	
	private void init(Context context) {
		// The owner must be a GreeAppActivityBase because the photo paths cast mActivity to it;
		// the FragmentActivity cast below relies on the same context.
		if (!(context instanceof GreeAppActivityBase)) {
			throw new RuntimeException("owner Activity of InlineInputView must be DashboardContentFragmentCallback.");
		}
		mActivity = (FragmentActivity)getContext();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and added as the single child, so later lookups go through
		// mRootView or this frame.
		mRootView = inflater.inflate(R.layout.gree_dashboard_inline_input, null);

		addView(mRootView);
	}

	/**
	 * Hide fragment if it is visible.<br>
	 */
	public void close() {
		FragmentActivity activity = (FragmentActivity) getContext();
		if (activity == null) {
			return;
		}
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// Nothing happens when no expanded fragment is open.
		ExpandedInlineInputFragment currentFragment = (ExpandedInlineInputFragment) fragmentManager.findFragmentByTag(InlineInputView.EXPANDED_INPUT_TAG);

		if (currentFragment != null) {
			currentFragment.dismiss();
		}
	}

	/**
	 * Carries the photo URI and the params as JSON text across view state saves; the URI is
	 * written before the string and must be read back in that same order.
	 */
	private static class SavedState extends BaseSavedState {
		Uri photoUri;
		String paramsString;

		SavedState(Parcelable superState) {
			super(superState);
		}
		private SavedState(Parcel in) {
			super(in);
			this.photoUri = in.readParcelable(null);
			this.paramsString= in.readString();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeParcelable(this.photoUri, 0);
			out.writeString(paramsString);
		}
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		InlineInputView.SavedState savedState= new SavedState(superState);
		savedState.photoUri = mPhotoUri;
		// Params are stored as text because a JSONObject cannot be written to a Parcel directly.
		savedState.paramsString = mParams.toString();
		GLog.v(TAG, "onSaveInstance.");
		return savedState;
	}
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Assumes the state came from onSaveInstanceState above; any other Parcelable would fail
		// this cast.
		InlineInputView.SavedState savedState = (InlineInputView.SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		mPhotoUri = savedState.photoUri;
		String paramsString = savedState.paramsString;

		try {
			// The text came from mParams.toString(), and a parse failure here is treated as fatal.
			mParams = new JSONObject(paramsString);
		} catch (JSONException e) {
			throw new RuntimeException("InlineInputView must have JSON params");
		}

		GLog.v(TAG, "onRestoreInstanceState.");
	}

	@SuppressWarnings("deprecation")
	public void setUp(JSONObject params, boolean isFirstActivity) {
		mParams = params;

		final View rdPostCameraIcon    = mRootView.findViewById(R.id.gree_inline_input_camera_icon);
		EditText inlineInputEdit = (EditText)mRootView.findViewById(R.id.gree_inline_edit);
		if (isFirstActivity) {
			inlineInputEdit.setText(null);
			mPhotoUri = null;
		}
		// Only an explicit enabled false disables; then the field is greyed out and no focus
		// listener is set.
		if(mParams.has("enabled") && !mParams.optBoolean("enabled")) {
			inlineInputEdit.setBackgroundResource(R.drawable.gree_inline_edit_border_disable);
			inlineInputEdit.setHintTextColor(getResources().getColor(R.color.gree_dashboard_inline_post_text_disabled));
			inlineInputEdit.setEnabled(false);
			inlineInputEdit.setFocusable(false);
		} else {
			// Gaining focus shows the posting toolbar and hides the camera icon; losing it hides
			// the toolbar and keyboard and shows the camera icon again only when photos are in
			// use.
			inlineInputEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					View postToolBar = mRootView.findViewById(R.id.gree_posting_toolbar);
					if(hasFocus) {
						postToolBar.setVisibility(View.VISIBLE);
						rdPostCameraIcon.setVisibility(View.GONE);
						if(mListener != null) {
							mListener.onFocusChange(hasFocus);
						}
					} else {
						postToolBar.setVisibility(View.GONE);
						InputMethodManager manager = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						manager.hideSoftInputFromWindow(getWindowToken(), 0);
						if (mUsePhoto) {
							rdPostCameraIcon.setVisibility(View.VISIBLE);
						}
						if(mListener != null) {
							mListener.onFocusChange(hasFocus);
						}
					}
				}
			});
		}

		// profile1 setting
		if (mParams != null && mParams.optBoolean("profile1_enabled")) {
			if(mRootView != null) {
				// Each enabled profile button gets its own JSON label params and logs its own
				// event, with community_id as number when params has it.
				final LinearLayout profileButton1 = (LinearLayout)mRootView.findViewById(R.id.gree_profileButton1);
				setupProfileButton(inlineInputEdit, profileButton1, mParams.optString("profile1_params"),
						new OnLoggingListener() {
							@Override
							public void onLogging() {
								Map<String, String> attributes = new HashMap<String, String>();
								if (mParams != null && mParams.has("community_id")) {
									attributes.put("number", mParams.optString("community_id"));
								}
								Logger.recordLog("evt", "community_topic_individual_profile_add", null, attributes);
							}
						});
			}
		}

		// profile2 setting
		if (mParams != null && mParams.optBoolean("profile2_enabled")) {
			if(mRootView != null) {
				final LinearLayout profileButton2 = (LinearLayout)mRootView.findViewById(R.id.gree_profileButton2);
				setupProfileButton(inlineInputEdit, profileButton2, mParams.optString("profile2_params"),
						new OnLoggingListener() {
							@Override
							public void onLogging() {
								Map<String, String> attributes = new HashMap<String, String>();
								if (mParams != null && mParams.has("community_id")) {
									attributes.put("number", mParams.optString("community_id"));
								}
								Logger.recordLog("evt", "community_topic_group_profile_add", null, attributes);
							}
						});
			}
		}

		final View rdPostPhotoBtn      = mRootView.findViewById(R.id.gree_imageButton);
		final Button rdPostEmojiBtn    = (Button)mRootView.findViewById(R.id.gree_emojiButton);
		final Button submitBtn         = (Button)mRootView.findViewById(R.id.gree_inline_submit);
		final TextView rdPostLetterCount = (TextView)mRootView.findViewById(R.id.gree_mood_letter_count);

		// Submit starts disabled and is enabled again only by the text watcher, rebuildEmoji or
		// updateSubmitButtonState.
		submitBtn.setEnabled(false);

		if (mParams.has("enabled") && !mParams.optBoolean("enabled")) {
			submitBtn.setTextColor(getResources().getColor(R.color.gree_dashboard_inline_post_text_disabled));
			submitBtn.setShadowLayer(0, 0, 0, R.color.gree_dashboard_inline_post_text_disabled);
			submitBtn.setBackgroundResource(R.drawable.gree_btn_inline_submit_disable);
		}
		try {
			// getBoolean, getString and getInt throw when a value has the wrong type; every
			// JSONException in this block is rethrown as a RuntimeException.
			if (params.has("usePhoto") && params.getBoolean("usePhoto") == true) {
				rdPostPhotoBtn.setVisibility(View.VISIBLE);
				mUsePhoto = true;
			} else {
				rdPostPhotoBtn.setVisibility(View.GONE);
				rdPostCameraIcon.setVisibility(View.GONE);
			}

			if (params.has("useEmoji") && params.getBoolean("useEmoji") == true) {
				rdPostEmojiBtn.setVisibility(View.VISIBLE);
			}

			if (params.has("button") == true) {
				submitBtn.setText(params.getString("button"));
			}

			if (params.has("limit")) {
				mPostStringLimit = params.getInt("limit");
			} else {
				mPostStringLimit = 500;
			}
			// Counter starts at zero, for example "0 / 500" with the default limit.
			rdPostLetterCount.setText(String.format(Locale.US, "%d / ", 0) + mPostStringLimit);

			if (params.has("placeholder") == true) {
				inlineInputEdit.setHint(params.getString("placeholder"));
			}

			if (params.has("textRequired")) {
				mTextRequired = params.getBoolean("textRequired");
			}

			inlineInputEdit.addTextChangedListener(new TextWatcher() {
				private static final String COUNT_STRING = "%d / ";
				private static final String COUNT_OVER_STRING = "<font color=\"#ff4444\">%d</font>/";
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Each emoji tag with a one to three digit id counts as one character:
					// "hi<emoji id=\"12\">" becomes "hi*", length 3, shown as "3 / 500".
					Pattern pattern = Pattern.compile("<emoji +id ?=\"\\d{1,3}\">");
					Matcher matcher = pattern.matcher(s.toString());
					String replace = matcher.replaceAll("*");
					int current_length = replace.length();

					// Over the limit the count turns red and submit is disabled; 510 counted
					// characters with limit 500 shows a red 510 followed by /500.
					if(current_length > mPostStringLimit) {
						rdPostLetterCount.setText(Html.fromHtml(String.format(Locale.US, COUNT_OVER_STRING + mPostStringLimit, current_length)));
						submitBtn.setEnabled(false);
					} else {
						rdPostLetterCount.setText(String.format(Locale.US, COUNT_STRING + mPostStringLimit, current_length));
						// Within the limit, submit follows isPostEnableState, which counts the
						// text again the same way.
						submitBtn.setEnabled(isPostEnableState());
					}
				}
			});
		} catch (JSONException e) {
			throw new RuntimeException("something went wrong");
		}
		// Looked up on this frame and shared by the expand, emoji button and palette callback code
		// below.
		final EmojiPaletteView emojiPalette=(EmojiPaletteView)findViewById(R.id.gree_emoji_palette_view);

		Button btnExpandInput = (Button)mRootView.findViewById(R.id.gree_btn_expand);
		btnExpandInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();

				FragmentActivity activity = (FragmentActivity) getContext();
				if (activity == null){
					return;
				}
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				ExpandedInlineInputFragment currentFragment = (ExpandedInlineInputFragment) fragmentManager.findFragmentByTag(InlineInputView.EXPANDED_INPUT_TAG);
				// if other fragment is opened, not open new instance.
				if (currentFragment != null) {
					GLog.d(TAG, "Already expanded input fragment is opened.");
					return;
				}

				// Only keys present in params are copied, with location always off; text, photo
				// URI, this call's params, cursor position and palette visibility let the fragment
				// resume the same input.
				try {
					if(mParams.has("useEmoji")) {
						data.putBoolean("key_enable_emoji", mParams.getBoolean("useEmoji"));
					}
					data.putBoolean("key_enable_location", false);
					if(mParams.has("usePhoto")) {
						data.putBoolean("key_enable_photo", mParams.getBoolean("usePhoto"));
					}
					if(mParams.has("limit")) {
						data.putInt("limit", mParams.getInt("limit"));
					}
					data.putString("text", inlineInputEdit.getText().toString());
					data.putParcelable("key_photo_uri", mPhotoUri);
					data.putString("params", params.toString());
					data.putInt("key_edit_position", inlineInputEdit.getSelectionStart());
					data.putInt("key_emoji_visibility", emojiPalette.getVisibility());

					ExpandedInlineInputFragment dialogFragment = ExpandedInlineInputFragment.newInstance(data);
					FragmentTransaction ft = fragmentManager.beginTransaction();

					Logger.recordLog("evt", "scalingbutton", null, null);
					dialogFragment.show(ft, InlineInputView.EXPANDED_INPUT_TAG);
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
			}
		});

		// Draws the photo button for the current mPhotoUri, which is null after a first setUp.
		updateInlinePhotoIcon();

		rdPostEmojiBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				// With no emoji available a toast is shown, but the palette still toggles below.
				final int emojiCount = EmojiController.getEmojiCount(mActivity.getApplicationContext());
				if(emojiCount <= 0){
					Toast.makeText(mActivity, mActivity.getString(R.string.gree_posting_no_emoji_message), Toast.LENGTH_SHORT).show();
				}

				InputMethodManager manager = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Toggles between palette and keyboard with a 50 ms wait between the two changes;
				// the button shows the emoji icon while the palette is hidden and the keyboard
				// icon while it is shown.
				if(emojiPalette.getVisibility() == View.VISIBLE) {
					emojiPalette.setVisibility(View.GONE);
					manager.showSoftInput(inlineInputEdit, 0);

					rdPostEmojiBtn.setBackgroundResource(R.drawable.gree_btn_post_emoji_selector);
					sleep(50);

				} else {
					manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					sleep(50);
					emojiPalette.setVisibility(View.VISIBLE);
					rdPostEmojiBtn.setBackgroundResource(R.drawable.gree_btn_post_keyboard_selector);
				}
			}

			// wait needs this listener's monitor, hence synchronized; it blocks the calling thread
			// for about millis unless notified or interrupted, and an interrupt is only logged.
			private synchronized void sleep(long millis) {
				try {
					wait(millis);
				} catch (InterruptedException e) {
					GLog.printStackTrace(TAG, e);
				}
			}
		});

		// Lets the palette insert into this edit field as multi-line text and show the toolbar
		// again when it switches.
		emojiPalette.setCallback(new EmojiPaletteView.EmojiPaletteCallback() {
			@Override
			public EditText getEditText() {
				return inlineInputEdit;
			}
			@Override
			public boolean isSingleLine() {
				return false;
			}
			@Override
			public void changePalette() {
				findViewById(R.id.gree_posting_toolbar).setVisibility(View.VISIBLE);
			}
		});

		try {
			// Only an explicit true showKeyboard focuses the field and opens the keyboard; when
			// the field is enabled, the focus listener above also runs.
			if(params.has("showKeyboard") && params.getBoolean("showKeyboard")){
				inlineInputEdit.requestFocus();
				InputMethodManager manager = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.showSoftInput(inlineInputEdit, 0);
			}
		} catch (JSONException e) {
			throw new RuntimeException();
		}
	}
	
	/**
	 * Parses the label params, puts the two short labels on the button, makes it visible and wires
	 * the click. Malformed JSON returns early, so the button is then neither labelled, wired nor
	 * shown here.
	 */
	private void setupProfileButton(final EditText input, LinearLayout button, String params, OnLoggingListener listener) {
		JSONObject paramObj;
		try {
			paramObj = new JSONObject(params);
		} catch (JSONException e) {
			GLog.printStackTrace(TAG, e);
			return;
		}
		
		final TopicInfoResponse.LabelInfo info = new TopicInfoResponse.LabelInfo(paramObj);
		final OnLoggingListener logger = listener;
		if(button != null) {
			TextView labelFirst = (TextView)button.findViewById(R.id.gree_profile_label_first);
			TextView labelSecond = (TextView)button.findViewById(R.id.gree_profile_label_second);
			labelFirst.setText(info.short_label_first);
			labelSecond.setText(info.short_label_second);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (input == null){
						return;
					}

					String text = input.getText().toString();
					// The html is applied only if the raw length, with emoji tags not collapsed,
					// stays within the limit: 490 existing plus 20 appended is 510, over 500, so
					// the text is left as is and a warning logged.
					text = text + info.html;
					if(text.length() <= mPostStringLimit) {
						input.setText(text);
						// Moves the cursor to the end of the new text.
						input.setSelection(text.length());
					} else {
						GLog.w(TAG, "Over total text length. limit:"+mPostStringLimit+"  total:"+text.length());
					}
					
					// Logging runs whether or not the text was inserted.
					if (logger != null) {
						logger.onLogging();
					}
				}
			});
			button.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the field text as is, without the emoji collapsing used for counting.
	 */
	public String getInputText(){
		EditText inlineInputEdit = (EditText)findViewById(R.id.gree_inline_edit);
		return inlineInputEdit.getText().toString();
	}

	/**
	 * Only stores the URI; the photo button and submit state change only when
	 * updateInlinePhotoIcon and updateSubmitButtonState run.
	 */
	public void setPhotoUri(Uri photoUri) {
		mPhotoUri = photoUri;
	}

	public Uri getPhotoUri() {
		return mPhotoUri;
	}

	/**
	 * Restores palette visibility from the expanded fragment's bundle, defaulting to GONE, then
	 * shows the keyboard with the emoji icon when it is hidden, or hides the keyboard with the
	 * keyboard icon when it is shown, like the emoji button toggle.
	 */
	public void onShrink(Bundle data) {
		EmojiPaletteView emojiPalette = (EmojiPaletteView)findViewById(R.id.gree_emoji_palette_view);
		EditText inlineInputEdit = (EditText) findViewById(R.id.gree_inline_edit);
		Button rdPostEmojiBtn = (Button)mRootView.findViewById(R.id.gree_emojiButton);
		emojiPalette.setVisibility(data.getInt("key_emoji_visibility", View.GONE));
		InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(emojiPalette.getVisibility() == View.GONE) {
			manager.showSoftInput(inlineInputEdit, 0);
			rdPostEmojiBtn.setBackgroundResource(R.drawable.gree_btn_post_emoji_selector);
			sleep(50);

		} else {
			manager.hideSoftInputFromWindow(InlineInputView.this.getWindowToken(), 0);
			sleep(50);
			rdPostEmojiBtn.setBackgroundResource(R.drawable.gree_btn_post_keyboard_selector);
		}
	}

	/**
	 * Runs on the UI thread: EmojiUtil, sized from the display metrics, rebuilds the given field,
	 * which is then made visible and submit rechecked.
	 */
	public void rebuildEmoji(final EditText et, final Button submitBtn){
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				EmojiUtil emojiUtil = new EmojiUtil(activity, metrics);
				emojiUtil.rebuildEditText(et);
				et.setVisibility(View.VISIBLE);
				submitBtn.setEnabled(isPostEnableState());
			}
		});
	}

	/**
	 * Reads the edit field at call time. The result is true only when the text is non-empty and
	 * its counted length, each emoji tag as one character, is within mPostStringLimit, so a photo
	 * alone never enables submit. Before setUp the limit is 0, so any text gives false.
	 */
	private boolean isPostEnableState() {
		boolean isEnable = true;
		EditText inlineInputEdit   = (EditText)findViewById(R.id.gree_inline_edit);

		String text = inlineInputEdit.getText().toString();
		int length = text.length();

		boolean isTextEnable = false;
		if (length > 0) {
			isTextEnable = true;
		}

		// if textRequired is true, text must input.
		if (mTextRequired && isTextEnable == false) {
			isEnable = false;
		}
		// if photo and input text does not exist, disable post
		if(mPhotoUri == null && isTextEnable == false) {
			isEnable = false;
		}
		
		// check count.
		Pattern pattern = Pattern.compile("<emoji +id ?=\"\\d{1,3}\">");
		Matcher matcher = pattern.matcher(text.toString());
		String replace = matcher.replaceAll("*");

		boolean isCountEnable = false;
		if(replace.length() <= mPostStringLimit) {
			isCountEnable = true;
		}

		// if text input does not exist or it is over limit, disable post
		if (isTextEnable == false || isCountEnable == false) {
			isEnable = false;
		}
		return isEnable;
	}

	/**
	 * With a photo, the bitmap is loaded, rotated by ImageUtil if needed and given rounded
	 * corners, and tapping asks to discard it. With none, the plain photo background is shown and
	 * tapping opens the camera or gallery choice.
	 */
	public void updateInlinePhotoIcon(){
		ImageView rdPostPhotoBtn = (ImageView)findViewById(R.id.gree_imageButton);
		if(mPhotoUri != null) {
			ImageUtil imageUtil = new ImageUtil();

			Bitmap bitmap = imageUtil.loadByUri(mPhotoUri, mActivity);

			// Check photo rotation.
			bitmap = ImageUtil.rotateImageIfRequired(bitmap, mActivity, mPhotoUri);

			bitmap = Util.createRoundedCornerBitmap(bitmap);

			rdPostPhotoBtn.setImageBitmap(bitmap);
			rdPostPhotoBtn.setBackgroundDrawable(null);

			final View photoBtn = rdPostPhotoBtn;
			rdPostPhotoBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(mActivity)
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage(R.string.gree_posting_discard_image_message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							photoBtn.setBackgroundResource(R.drawable.gree_btn_post_photo_selector);

							// Deletes the file behind the URI before clearing it; the recursive
							// call then redraws the empty state with its picker listener.
							ImageUtil.deletePhotoUriFromFileProvider(getContext(), mPhotoUri);

							mPhotoUri = null;
							updateInlinePhotoIcon();
						}
					}
							)
					.setNegativeButton(android.R.string.cancel, null)
					.show();
				}
			});

		} else {
			rdPostPhotoBtn.setBackgroundResource(R.drawable.gree_btn_post_photo_selector);
			rdPostPhotoBtn.setImageBitmap(null);

			rdPostPhotoBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					final ImageUtil imageUtil = new ImageUtil();

					imageUtil.showSelectionDialog(mActivity,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Resources resources = getResources();
							GreeAppActivityBase greeBaseActivity = (GreeAppActivityBase)mActivity;
							// Item 0 starts the camera only when the write permission check passes
							// and stores the returned URI; item 1 starts the gallery and leaves
							// mPhotoUri unchanged here.
							switch (which) {
							case 0:
								if(imageUtil.isGrantedWriteExternalStoragePermission(getContext(), greeBaseActivity.getGreeAppFragment(), ImageUtil.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_COMMUNITY)){
									mPhotoUri = imageUtil.startCameraFromFragment(
											resources.getInteger(R.integer.gree_request_code_capture_image_from_inline),
											mActivity,
											greeBaseActivity.getGreeAppFragment());
								}
								break;
							case 1:
								imageUtil.startImageGalleryFromFragment(
										resources.getInteger(R.integer.gree_request_code_get_image_from_inline),
										mActivity,
										greeBaseActivity.getGreeAppFragment());
								break;
							default:
								break;
							}
						}
					});
				}
			});
		}
	}

	public void updateSubmitButtonState(){
		// Rechecks submit from the current text, limit and photo.
		final Button submitBtn         = (Button)mRootView.findViewById(R.id.gree_inline_submit);
		submitBtn.setEnabled(isPostEnableState());
	}


	/**
	 * Same timed wait as the emoji button's, but on this view's monitor; onShrink uses it.
	 */
	protected synchronized void sleep(long millis) {
		try {
			wait(millis);
		} catch (InterruptedException e) {
			GLog.printStackTrace(TAG, e);
		}
	}

	/**
	 * Deletes the file for the current URI but leaves mPhotoUri set.
	 */
	public void deletePhotoUriFromFileProvider() {
		ImageUtil.deletePhotoUriFromFileProvider(getContext(), mPhotoUri);
	}

	/**
	 * Starts the camera like dialog item 0 but without its permission check, and stores the
	 * returned URI.
	 */
	public void startCameraFromFragment() {
		ImageUtil imageUtil = new ImageUtil();
		Resources resources = getResources();
		GreeAppActivityBase greeBaseActivity = (GreeAppActivityBase)mActivity;
		mPhotoUri = imageUtil.startCameraFromFragment(
				resources.getInteger(R.integer.gree_request_code_capture_image_from_inline),
				mActivity,
				greeBaseActivity.getGreeAppFragment());
	}
}
