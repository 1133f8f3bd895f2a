/*
 * Shows a share dialog for one bitmap, built on NativeInputFragmentBase, whose post control stays
 * disabled until the host reports permission through onPermissionChecked. newInstance packs the
 * image into the arguments, onCreate restores it into mPhoto and tells the hosting
 * IntentShareActivityBase that the dialog is built, and onCreateView wires a penalty notice that
 * opens a help page. A dismissal of the dialog reports to mCallback at once, while the cancel
 * button asks for confirmation first.
 */
package jp.talveren.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.dashboard.nativeinput.NativeInputFragmentBase;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.util.Url;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageShareFragment extends NativeInputFragmentBase {

    public static final String KEY_IMAGE = "key_image";

    private TextView mPenaltyTextView;

    private boolean mPostEnabled = false;

    /**
     * The bitmap travels as a Parcelable argument so that onCreate can read it back; emoji input
     * is switched on through the key_enable_emoji flag.
     */
    public static ImageShareFragment newInstance(Bitmap image) {
        ImageShareFragment fragment = new ImageShareFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_IMAGE, image);
        args.putBoolean("key_enable_emoji", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mPhoto comes from the base class; the hosting activity must be an
        // IntentShareActivityBase, or the cast below throws ClassCastException.
        mPhoto = getArguments().getParcelable(KEY_IMAGE);
        ((IntentShareActivityBase) getActivity()).onDialogBuilt();
    }

    /**
     * Three outcomes: permitted without penalty enables posting; permitted with a penalty disables
     * input and reveals the penalty text; not permitted disables input. mPostEnabled is only ever
     * set to true here, so once enabled it stays enabled for the fragment's life.
     */
    public void onPermissionChecked(boolean permitted, boolean penalty) {
        if (permitted) {
            if (penalty) {
                modifyPostableLayout(false);
                if (mPenaltyTextView != null) {
                    mPenaltyTextView.setVisibility(View.VISIBLE);
                }
            } else {
                mPostEnabled = true;
                modifyPostableLayout(true);
            }
        } else {
            modifyPostableLayout(false);
        }
    }

    private void modifyPostableLayout(boolean enabled) {
        if (enabled) {
            // isPostEnableState returns mPostEnabled, which onPermissionChecked sets before
            // calling here, so the button ends up enabled.
            mPostBtn.setEnabled(isPostEnableState());
        } else {
            // Disabling hides the emoji button and palette and makes the text field unfocusable
            // and disabled; each view is checked for null in case this runs before the views
            // exist.
            if (mRootView != null) {
                mRootView.findViewById(R.id.gree_emojiButton).setVisibility(View.GONE);
            }
            if (mEmojiPalette != null) {
                mEmojiPalette.setVisibility(View.GONE);
            }
            if (mEditText != null) {
                mEditText.setFocusable(false);
                mEditText.setEnabled(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // mRootView is filled by super.onCreateView, so the penalty text can only be found after
        // that call. Tapping it opens the dashboard on a view URL built from a JSON object naming
        // help_penalty.
        mPenaltyTextView = (TextView) mRootView.findViewById(R.id.intent_share_penalty_text);
        mPenaltyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json = new JSONObject();
                try {
                    json.put("view", "help_penalty");
                    String url = CommandInterface.makeViewUrl(Url.getSnsUrl(), json);
                    DashboardActivity.show(getActivity(), url, false);
                    GLog.v("ImageShareFragment", "PushView(Penalty):" + json.toString());
                } catch (JSONException e) {
                    GLog.printStackTrace("ImageShareFragment", e);
                }
            }
        });
        ((TextView) view.findViewById(R.id.gree_title)).setText(R.string.greeapp_share_image);
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel of the dialog itself, such as by the back key, reports an empty Bundle to the
        // callback without asking.
        Bundle params = new Bundle();
        mCallback.onCancel(params);
    }

    @Override
    protected boolean isPostEnableState() {
        return mPostEnabled;
    }

    @Override
    public void onCancelButton() {
        // Only the OK button dismisses the fragment and reports the cancel; the negative button
        // just closes the alert.
        new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.gree_posting_cancel_dialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        Bundle params = new Bundle();
                        mCallback.onCancel(params);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected int getLayout() {
        return R.layout.share_image;
    }

}
