/*
 * Hosts a DashboardWebContentFragment opened at a URL built from the "base_url" and "params"
 * extras, and reports how the page closed. A fragment lifecycle callback hooks mCloseListener into
 * each content fragment's CommandInterface; the listener keeps the latest close params, and
 * notifyGreeAppActivityFinishRequest turns them into an OK result carrying CloseMessage, view and
 * params extras. The close button instead returns RESULT_CANCELED. Every finish plays the close
 * animation.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.talveren.android.app.R;

import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.fragment.DashboardContentFragmentBase;
import net.talveren.asdk.core.dashboard.fragment.DashboardWebContentFragment;
import net.talveren.asdk.core.ui.CommandInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dashboard page shown over the opener. Its close result names the view the opener loads next.
 */
public class ModalActivity extends GreeAppActivityBase {
    private static final String TAG = ModalActivity.class.getSimpleName();

    /**
     * Null until a page sends close; a later close overwrites an earlier one.
     */
    private JSONObject mCloseParams;

    /** Hears each page's close command (after the fragment's own listener). */
    private final CommandInterface.OnCommandListenerAdapter mCloseListener = new CommandInterface.OnCommandListenerAdapter() {
        @Override
        public void onClose(CommandInterface ci, JSONObject params) {
            mCloseParams = params;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, where the FragmentManager restores saved fragments, so
        // restored pages are hooked too; false limits this to fragments of this activity's own
        // manager.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle saved) {
                if (f instanceof DashboardContentFragmentBase) {
                    CommandInterface ci = ((DashboardContentFragmentBase) f).getCommandInterface();
                    if (ci != null) {
                        ci.addOnCommandListener(mCloseListener);
                    }
                }
            }
        }, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gree_modal_activity);
        findViewById(R.id.gree_modal_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Only on a first launch; after recreation the saved back stack already holds the
        // fragment, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            JSONObject params;
            try {
                String text = getIntent().getStringExtra("params");
                // A missing or malformed "params" extra falls back to an empty object, so the page
                // still opens.
                params = (text != null) ? new JSONObject(text) : new JSONObject();
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
                params = new JSONObject();
            }
            Bundle args = new Bundle();
            args.putString(DashboardWebContentFragment.EXTRA_DASHBOARD_URL,
                    CommandInterface.makeViewUrl(getIntent().getStringExtra("base_url"), params));
            DashboardWebContentFragment home = new DashboardWebContentFragment();
            home.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(getFragmentContainerId(), home, "0").addToBackStack("0").commit();
            mCurrentFragment = home;
        } else {
            restoreInstanceState(savedInstanceState);
            mCurrentFragment = (GreeAppFragmentBase) peekFragment();
        }
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.gree_dashboard_fragment_container;
    }

    @Override
    protected void showTutorialWindow(TutorialManager.TutorialPOJO pojo) {
    }

    @Override
    public void onPost(Bundle bundle) {
        // A post reaches the page only when the current fragment is a content fragment; otherwise
        // it is dropped.
        if (mCurrentFragment instanceof DashboardContentFragmentBase) {
            ((DashboardContentFragmentBase) mCurrentFragment).onPost(bundle);
        }
    }

    /**
     * The page's close command ends here after the fragment set its result: the result is set
     * again with "view" and "params" of the close message copied out for the opener.
     */
    @Override
    public void notifyGreeAppActivityFinishRequest(DashboardContentFragmentBase.EVENT_TYPE eventType, Object state) {
        // Without a close command the result is left as it was. For close params
        // {"view":"top","params":{"id":1}}, the extras become view "top" and params "{"id":1}".
        if (mCloseParams != null) {
            CloseMessage message = new CloseMessage();
            message.setData(mCloseParams.toString());
            Intent data = new Intent();
            data.putExtra("CloseMessage", message);
            if (mCloseParams.has("view")) {
                data.putExtra("view", mCloseParams.optString("view"));
            }
            JSONObject params = mCloseParams.optJSONObject("params");
            if (params != null) {
                data.putExtra("params", params.toString());
            }
            // Set before calling super so the result is already in place when the finish request
            // is handled.
            setResult(RESULT_OK, data);
        }
        super.notifyGreeAppActivityFinishRequest(eventType, state);
    }

    @Override
    public void finish() {
        super.finish();
        // Applies to every finish path, including the close button.
        overridePendingTransition(R.anim.gree_activity_close_enter, R.anim.gree_activity_close_exit);
    }
}
