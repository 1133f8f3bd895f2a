/*
 * Shares text from another app, such as a URL from a browser. On resume it shows a
 * URLShareFragment built from EXTRA_TEXT. Posting starts URLUploadService with the text and
 * key_url values from the dialog's bundle, and posting or cancelling finishes the screen. After
 * the base class authorizes, the fragment is told through onAuth, and permission results reach it
 * through onPermissionChecked.
 */
package jp.talveren.android.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.dashboard.nativeinput.NativeInputCallback;

public class IntentShareURLActivity extends IntentShareActivityBase implements NativeInputCallback {
    /**
     * Each activity has its own fragment manager, so reusing the image screen's tag string does
     * not clash.
     */
    private static final String TAG_DIALOG_FRAGMENT = "tag_dialog_fragment";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.recordLog("pg", "intent_browser", null, null);
    }

    @Override
    public void onPost(Bundle data) {
        Intent service = new Intent(this, URLUploadService.class);
        service.putExtra("key_text", data.getString("text"));
        // key_url comes from the dialog's bundle, not from the incoming intent.
        service.putExtra("key_url", data.getString("key_url"));
        startService(service);
        Logger.recordLog("evt", "intent_browser_submit", null, null);
        dismissDialog();
    }

    @Override
    public void onCancel(Bundle data) {
        dismissDialog();
    }
    
    private void dismissDialog() {
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_FRAGMENT));

        // finish is reached from both onPost and onCancel.
        finish();
    }
    
	@Override
	protected void dismissNativeInput() {
		URLShareFragment urlShareFragment = (URLShareFragment) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_FRAGMENT);
		if(urlShareFragment == null){
			return;
		}
		
		urlShareFragment.dismiss();
		getSupportFragmentManager().beginTransaction().remove(urlShareFragment);
	}
    
    @Override
    protected void openNativeInput(){
    	URLShareFragment urlShareFragment = (URLShareFragment) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_FRAGMENT);
    	// If the dialog already exists, a resume does not build a second one.
    	if(urlShareFragment != null){
    		return;
    	}
	    
        //Create a dialog from URL if possible
        Bundle inData = getIntent().getExtras();
        String sharedUrl;
        // Without extras or EXTRA_TEXT no dialog is shown, and this runs again on each resume.
        CharSequence extraText = inData != null ? inData.getCharSequence(android.content.Intent.EXTRA_TEXT) : null;
        if(extraText != null){
            // The whole EXTRA_TEXT is passed as the URL, without any parsing.
            sharedUrl = extraText.toString();
        } else {
            return;
        }
        
        DialogFragment newFragment = URLShareFragment.newInstance(sharedUrl);
        newFragment.show(getSupportFragmentManager().beginTransaction(), TAG_DIALOG_FRAGMENT);
    }

	@Override
	protected void onAuthSucceed() {
		// super runs first, so the permission batch has been sent before the fragment's onAuth is
		// called.
		super.onAuthSucceed();
		FragmentManager manager = getSupportFragmentManager();
		if(manager != null){
			URLShareFragment prev = (URLShareFragment) manager.findFragmentByTag(TAG_DIALOG_FRAGMENT);
			if(prev != null){
				prev.onAuth();
			}
		}
	}

	@Override
	protected void onPermissionChecked(boolean isPermitted, boolean isPenalty) {
		FragmentManager manager = getSupportFragmentManager();
		if(manager != null){
			URLShareFragment prev = (URLShareFragment) manager.findFragmentByTag(TAG_DIALOG_FRAGMENT);
			if(prev != null){
				// If no dialog is showing, the result is dropped.
				prev.onPermissionChecked(isPermitted, isPenalty);
			}
		}
	}
}
