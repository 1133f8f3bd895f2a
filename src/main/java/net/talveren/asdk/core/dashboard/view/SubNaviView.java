/*
 * Shows a row of equal-width tabs built from the "items" array a page sends. update reads the
 * items and picks the selected one, and dataSetChange rebuilds the tab views. Tapping a tab marks
 * it selected, tells the item-change listeners the new and previous index, and passes the tab's
 * "view" name to each observer with a callback that logs the result. With no items the strip is
 * hidden.
 */
package net.talveren.asdk.core.dashboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.ui.CommandInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Horizontal tab strip a page sets with "set_sub_navi":
 * {"items":[{"view":"name","label":"text","selected":true}, ...]}.
 */
public class SubNaviView extends LinearLayout {
    private static final String TAG = SubNaviView.class.getSimpleName();

    public interface SubNaviObserver {
        void notify(String viewName, CommandInterface.OnExecuteResultListener callback);
    }

    public interface SubNaviOnItemChangeListener {
        void itemChanged(int id, int value);
    }

    private final List<SubNaviObserver> mObservers = new ArrayList<SubNaviObserver>();
    private final List<SubNaviOnItemChangeListener> mItemChangeListeners = new ArrayList<SubNaviOnItemChangeListener>();
    private final List<JSONObject> mItems = new ArrayList<JSONObject>();
    /**
     * Index into mItems of the selected tab, or -1 when there are no items.
     */
    private int mSelected = -1;

    public SubNaviView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SubNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Starts with an empty, hidden strip.
     */
    public void setUp() {
        clearSubNavi();
    }

    public void addObserver(SubNaviObserver observer) {
        mObservers.add(observer);
    }

    public void addOnItemChangeListener(SubNaviOnItemChangeListener listener) {
        mItemChangeListeners.add(listener);
    }

    public void clearSubNavi() {
        mItems.clear();
        mSelected = -1;
        removeAllViews();
        setVisibility(View.GONE);
    }

    public int getCount() {
        return mItems.size();
    }

    public void update(JSONObject params, boolean openedFromMenu) {
        mItems.clear();
        mSelected = -1;
        // Missing params or a missing "items" array leave zero items, which hides the strip.
        JSONArray items = (params != null) ? params.optJSONArray("items") : null;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                // The first item marked "selected" wins; later marked items are shown unselected.
                if (mSelected < 0 && item.optBoolean("selected")) {
                    mSelected = mItems.size();
                }
                mItems.add(item);
            }
        }
        // If no item is marked, the first one is selected.
        if (mSelected < 0 && !mItems.isEmpty()) {
            mSelected = 0;
        }
        GLog.d(TAG, "update. items:" + mItems.size() + " fromMenu:" + openedFromMenu);
        dataSetChange();
    }

    public void dataSetChange() {
        removeAllViews();
        if (mItems.isEmpty()) {
            setVisibility(View.GONE);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < mItems.size(); i++) {
            TextView tab = (TextView) inflater.inflate(R.layout.gree_sub_navi_item, this, false);
            // Falls back to the "view" name when an item has no "label".
            tab.setText(mItems.get(i).optString("label", mItems.get(i).optString("view")));
            tab.setSelected(i == mSelected);
            // A copy is needed because the anonymous listener can only capture a final local.
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the row.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setVisibility(View.VISIBLE);
    }

    private void select(int index) {
        // The old index is kept so listeners get both the new and the previous selection.
        int previous = mSelected;
        mSelected = index;
        for (int i = 0; i < getChildCount(); i++) {
            // Only the selected state of the existing tabs changes; no views are rebuilt.
            getChildAt(i).setSelected(i == index);
        }
        for (SubNaviOnItemChangeListener l : mItemChangeListeners) {
            l.itemChanged(index, previous);
        }
        // An item without "view" yields an empty name for the observers.
        final String view = mItems.get(index).optString("view");
        for (SubNaviObserver o : mObservers) {
            o.notify(view, new CommandInterface.OnExecuteResultListener() {
                @Override
                public void onResult(String jsResult) {
                    GLog.d(TAG, "subNavigationPressed_" + view + " : " + jsResult);
                }
            });
        }
    }
}
