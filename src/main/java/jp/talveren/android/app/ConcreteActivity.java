/*
 * Hosts a single full-size LinearLayout as the content view, exposed through the public mLayout
 * field; mLayout stays null until onCreate has run.
 */
package jp.talveren.android.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Implementation of Activity class.
 *
 */
public class ConcreteActivity extends Activity {

    public LinearLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new LinearLayout(this);
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
    }
}
