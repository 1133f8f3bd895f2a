/*
 * Runs the shared flow for share screens. On resume it opens the subclass's input dialog, and
 * onDialogBuilt starts authorization. If the user is already authorized, onAuthSucceed runs at
 * once. If an OAuth token exists, Authorizer.authorize runs first. Otherwise a prompt sends the
 * user to MainActivity. onAuthSucceed sends one batched JSON-RPC call for the "mood" permission
 * and the penalty flag, then reports through onPermissionChecked. When the permission is missing,
 * it first runs Authorizer.upgrade and repeats the batch. mIsPenalty holds the latest penalty flag
 * for subclasses.
 */
package jp.talveren.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.SnsApi;
import net.talveren.asdk.core.dashboard.nativeinput.NativeInputCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IntentShareActivityBase extends FragmentActivity implements NativeInputCallback {
    private static final String TAG = IntentShareActivityBase.class.getName();
    
	/**
	 * Non-null only while the auth prompt exists; it stops a second prompt from stacking and is
	 * cleared on OK or in onDestroy.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * Stays false until a response carries hasPenalty, and keeps its last value when a later check
	 * fails.
	 */
	private boolean mIsPenalty;
	
	protected boolean getIsPenalty(){
		return mIsPenalty;
	}
	
	protected abstract void openNativeInput();
	protected abstract void dismissNativeInput();
	/**
	 * isPermitted is false whenever the request fails or its response cannot be parsed.
	 */
	protected abstract void onPermissionChecked(boolean isPermitted, boolean isPenalty);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme is in place before the activity's views are
		// built.
		setTheme(R.style.GreeDashboardIntentViewTheme);
		super.onCreate(savedInstanceState);
		MainActivity.initializePlatform(this, null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so implementations must skip creating a dialog that already
		// exists.
		openNativeInput();
	}
	
	protected void onDialogBuilt() {
		authorize();
	}
	
	/**
	 * The input dialog is hidden first so only the prompt shows, even when a prompt already exists
	 * and the method returns early.
	 */
	private void requestAuth() {
	    
		dismissNativeInput();
		
		if (mAlertDialog != null) {
			return;
		}
        
		// The prompt cannot be cancelled, so OK is the only way out; this activity itself stays
		// open after MainActivity starts.
		mAlertDialog = new AlertDialog.Builder(this)
		.setCancelable(false)
		.setMessage(R.string.greeapp_please_auth)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(IntentShareActivityBase.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				if (mAlertDialog != null) {
					mAlertDialog.dismiss();
					mAlertDialog = null;
				}
			}
			})
			.create();
        
		mAlertDialog.show();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the close animations apply to every finish, including those
		// from upgrade errors.
		overridePendingTransition(R.anim.gree_activity_close_enter, R.anim.gree_activity_close_exit);
	}
    
	private void authorize() {
		if (Authorizer.isAuthorized()) {
			onAuthSucceed();
		} else if (Authorizer.hasOAuthAccessToken()) {
			Authorizer.authorize(this, new Authorizer.AuthorizeListener() {
				@Override
				public void onError() {
                    // The error and cancel paths only log, so neither onAuthSucceed nor
                    // onPermissionChecked runs after them.
                    GLog.e(TAG,"authorize internal error");
				}
				@Override
				public void onCancel() {
                    GLog.e(TAG,"authorize internal error");
				}
				@Override
				public void onAuthorized() {
					onAuthSucceed();
				}
			});
		} else {
			requestAuth();
		}
	}
	
	protected void onAuthSucceed() {
		SnsApi snsApi = new SnsApi();
		try {
			JSONArray requests = new JSONArray();
			// The ids are 1 and 2, but the response is read by array position, so the reply must
			// keep the request order.
			JSONObject permissionRequest = new JSONObject("{\"jsonrpc\":\"2.0\",\"method\":\"Permission.get\", \"id\":1}");
			JSONObject hasPenaltyRequest = new JSONObject("{\"jsonrpc\":\"2.0\",\"method\":\"Patrol.hasPenalty\", \"id\":2}");
			JSONObject params = new JSONObject();
			JSONArray permissions = new JSONArray();
			// Only the permission request carries params; hasPenaltyRequest is sent with none.
			permissions.put("mood");
			params.put("permissions",permissions);
			permissionRequest.put("params", params);
			requests.put(permissionRequest);
			requests.put(hasPenaltyRequest);
			snsApi.request(requests, new SnsApi.SnsApiListener() {
				public void onSuccess(int statusCode,
						Map<String, List<String>> headers, String body) {
					try {
						JSONArray array = new JSONArray(body);
						// Any missing key along result.mood.is_permitted throws JSONException,
						// which reports isPermitted as false.
						JSONObject moodData = array.getJSONObject(0).getJSONObject("result").getJSONObject("mood");
						boolean isPermitted = moodData.getBoolean("is_permitted");
						JSONObject patrolResult = array.getJSONObject(1).getJSONObject("result");
						// optBoolean gives false when the key is absent, so a reply without
						// hasPenalty counts as no penalty.
						mIsPenalty = patrolResult.optBoolean("hasPenalty");
						
						if(!isPermitted){
							// A successful upgrade calls onAuthSucceed again, which resends the
							// whole batch; an error or cancel finishes the screen.
							int targetLv = moodData.getJSONObject("info").getJSONObject("upgrade").getInt("target_grade");
							Authorizer.upgrade(IntentShareActivityBase.this, targetLv ,new Authorizer.UpgradeListener(){
								@Override
								public void onUpgrade() {
									onAuthSucceed();
								}
	
								@Override
								public void onError() {
									IntentShareActivityBase.this.finish();
								}
	
								@Override
								public void onCancel() {
									IntentShareActivityBase.this.finish();
								}
							});
						} else{
							onPermissionChecked(true, mIsPenalty);
						}
					} catch (JSONException e) {
						// mIsPenalty may already hold this response's value if parsing failed
						// after the penalty was read.
						onPermissionChecked(false, mIsPenalty);
                        GLog.e(TAG, body);
                        GLog.printStackTrace(TAG, e);
					}
				}
				public void onFailure(int statusCode,
						Map<String, List<String>> headers, String body) {
					onPermissionChecked(false, mIsPenalty);
                    GLog.e(TAG, body);
				}
			});
		}
		catch (JSONException e) {
			// A failure while building the requests is only logged, and no onPermissionChecked
			// follows.
			GLog.printStackTrace(TAG, e);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The prompt is dismissed here so it does not outlive the activity's window.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		super.onDestroy();
	}
}
