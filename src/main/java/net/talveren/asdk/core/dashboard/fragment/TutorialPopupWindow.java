/*
 * Shows tutorial pages full screen in a ViewPager with a circle indicator, one page per entry in
 * the tutorial data's contents list. Pages are inflated lazily, cached by position in
 * mContentViews and dropped from the cache when the pager destroys them. Each page's image is
 * fetched asynchronously from a zip archive whose URL comes from MapStorage, then set on the UI
 * thread. The close button and each page's jump button both go through the activity's
 * dismissTutorialWindow; the jump button then pushes its URL.
 */
package net.talveren.asdk.core.dashboard.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import fj.F;
import fj.Unit;
import fj.control.parallel.Promise;
import fj.data.Option;

import java.util.HashMap;
import java.util.Map;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.dashboard.GreeAppActivityBase;
import net.talveren.asdk.core.dashboard.TutorialManager;
import net.talveren.asdk.core.storage.MapStorage;
import net.talveren.asdk.core.util.FileDownloadManager;

public class TutorialPopupWindow extends PopupWindow {
    private static final String TAG = "TutorialPopupWindow";

    private GreeAppActivityBase mActivity;
    private TutorialManager.TutorialPOJO mTutorials;
    /**
     * Maps a position to its page view; an entry exists only while that page is attached to the
     * pager's container.
     */
    private Map<Integer, View> mContentViews = new HashMap<Integer, View>();

    public TutorialPopupWindow(GreeAppActivityBase activity, TutorialManager.TutorialPOJO data) {
        super(activity);
        mTutorials = data;
        mActivity = activity;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.gree_dashboard_tutorial, null);
        this.setContentView(view);
        this.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        ViewPager pager = (ViewPager) view.findViewById(R.id.gree_dashboard_tutorial_pager);
        pager.setAdapter(new TutorialPagerAdapter());

        view.findViewById(R.id.gree_tutorial_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.dismissTutorialWindow();
            }
        });
        CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.gree_dashboard_tutorial_indicator);
        indicator.setViewPager(pager);
    }

    public TutorialManager.TutorialPOJO getTutorial() {
        return mTutorials;
    }

    @Override
    public void showAsDropDown(View anchor) {
        View view = getContentView();
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect rcContentView = new Rect();
        view.getGlobalVisibleRect(rcContentView);
        // Uses the same offsets as the search menu popup, with the y offset being -7 dp in pixels.
        super.showAsDropDown(anchor, -10000, (int) (-7 * dm.density));
    }
    
    private class TutorialPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mTutorials.contents.size();
        }
        
        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            // A cached view is returned without being added again, since it is still attached to
            // the container.
            View view = mContentViews.get(position);
            if (view != null) {
                return view;
            }
            
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.gree_dashboard_tutorial_content, null);
            mContentViews.put(position, view);

            TutorialManager.TutorialContentPOJO content = mTutorials.contents.get(position);
            
            TextView title = (TextView) view.findViewById(R.id.gree_tutorial_title);
            title.setText(content.title);

            TextView body = (TextView) view.findViewById(R.id.gree_tutorial_body);
            body.setText(content.body);
            
            // The jump button is shown and wired only when the content has a button; otherwise it
            // keeps its state from the layout.
            if (content.button != null) {
                Button button = (Button) view.findViewById(R.id.gree_tutorial_jumpto_btn);
                button.setVisibility(View.VISIBLE);
                button.setText(content.button.title);
                
                // Read once per page and captured, so the listener opens the URL present when the
                // page was built.
                final String openUrl = content.button.on_click.params.url;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the tutorial before pushing the URL, then records the tutorial
                        // id, not the page position, under "number".
                        mActivity.dismissTutorialWindow();
                        mActivity.onPushViewWithUrl(openUrl, true);
                        
                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put("number", mTutorials.tutorial_id.toString());
                        Logger.recordLog("evt", "tutorial_button", null, data);
                    }
                });
            }
            
            final ImageView imageView = (ImageView) view.findViewById(R.id.gree_tutorial_image);

            MapStorage storage = Injector.getInstance(MapStorage.class);
            // For example, an image named "step1.png" is read from the entry "tutorial/step1.png"
            // inside the archive at this URL.
            String archiveUrl = storage.get("key_archive_url");

            FileDownloadManager dm = new FileDownloadManager(mActivity);
            dm.loadBitmapFromZipArchive(archiveUrl, "tutorial/" + content.image)
                    .bind(new F<Option<Bitmap>, Promise<Unit>>() {
                        @Override
                        public Promise<Unit> f(Option<Bitmap> opt) {
                            // An empty Option leaves the ImageView as inflated. A loaded bitmap is
                            // posted to the UI thread because the promise callback may run on
                            // another thread.
                            if (opt.isSome()) {
                                final Bitmap tutorialBitmap = opt.some();
                                Core.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageBitmap(tutorialBitmap);
                                    }
                                });
                            }
                            
                            return null;
                        }
                    });

            // Added to the container only on first creation, which keeps the cache in step with
            // the attached pages.
            container.addView(view);
            return view;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = mContentViews.get(position);
            // Removes the page only when the pager passes the same view that is cached for that
            // position; otherwise both the cache and the container are left alone.
            if (object.equals(view)) {
                container.removeView(view);
                mContentViews.remove(position);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Non-View keys never match; otherwise the check compares identity, since
            // instantiateItem returns the page view itself as its key.
            if (!(object instanceof View)) {
                return false;
            }

            return view == object;
        }
    }
}
