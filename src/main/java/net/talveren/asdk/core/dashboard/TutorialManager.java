package net.talveren.asdk.core.dashboard;

import android.content.Context;

import androidx.annotation.Nullable;

import fj.Effect;
import fj.F;
import fj.Unit;
import fj.control.parallel.Actor;
import fj.control.parallel.Promise;
import fj.control.parallel.Strategy;
import fj.data.Either;
import fj.data.Option;

import java.util.ArrayList;
import java.util.Calendar;

import net.arnx.jsonic.JSON;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.MapStorage;
import net.talveren.asdk.core.util.FileDownloadManager;
import net.talveren.asdk.core.util.GreeDateFormatter;
import net.talveren.asdk.core.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class for managing tutorials.
 */
public class TutorialManager {
    private static final String TAG = TutorialManager.class.getSimpleName();

    private Context mContext;
    /**
     * When non-null, bind() passes this to the callback synchronously.
     */
    @Nullable private Either<String, TutorialPOJO[]> mTutorials;
    @Nullable private Promise<Either<String, TutorialPOJO[]>> mPromise;

    public static final String TARGET_TOP = "Top";
    public static final String TARGET_MENU = "Menu";
    public static final String TARGET_MYPAGE = "MyPage";

    public static final String FREQUENCY_EVERYDAY = "everyday";
    public static final String FREQUENCY_ONCE = "once";

    public static final String KEY_SHOWN_TUTORIAL_ID_PREFIX = "tutorial_id_prefix";
    public static final String KEY_ARCHIVE_URL = "key_archive_url";

    /**
     * A JSON-RPC 2.0 request with no parameters and a fixed id of 1.
     */
    private static final String API_RPC = "{" +
            "\"jsonrpc\" : \"2.0\", " +
            "\"method\" : \"Tutorial.get\", " +
            "\"params\" : {}, " +
            "\"id\" : 1}";

    /**
     * The constructor.
     */
    public TutorialManager(Context context) {
        mContext = context;
    }

    /**
     * Binds a callback which is called when api returns tutorials.
     *
     * If the result is cached, cached result is passsed to the callback. (callback is called before exiting this method)
     * If the result is not cached, Tutorial.get() api is called, then callback is called
     * when api response is available. (callback is called in new thread)
     *
     * @param callback
     */
    public void bind(final F<Either<String, TutorialPOJO[]>, Unit> callback) {
        // A cached result reaches the callback on the caller's thread before bind returns.
        if (mTutorials != null) {
            callback.f(mTutorials);
        } else{
            // A request is already running. claim() blocks until it completes, so waiting happens
            // on a separate actor thread and no second request is sent.
            if (mPromise != null) {
                // Wait for the pending request on another thread, then pass its result to the callback.
                Strategy<Unit> threadStrategy = Strategy.simpleThreadStrategy();
                final Promise<Either<String, TutorialPOJO[]>> promise = mPromise;
                Actor.actor(threadStrategy, new Effect<Unit>() {
                    @Override
                    public void e(Unit unit) {
                        callback.f(promise.claim());
                    }
                }).act(Unit.unit());
            } else {
                // The first caller starts the request on a new thread. Later binds reuse the
                // stored promise, or the result cached once it is fulfilled, until clearResults.
                mPromise = Promise.promise(Strategy.<Unit>simpleThreadStrategy(),
                        new F<Unit, Either<String, TutorialPOJO[]>>() {
                            @Override
                            public Either<String, TutorialPOJO[]> f(Unit a) {
                                SnsApi api = Injector.getInstance(SnsApi.class);
                                Either<String, String> result = api.requestNonCallback(API_RPC);
                                // A transport or API failure reaches the callback as Left carrying
                                // the error text.
                                if (result.isLeft()) {
                                    GLog.w(TAG, "Tutorial.get request failed.\n" + result.left().value());
                                    return Either.left(result.left().value());
                                } else {
                                    GLog.d(TAG, result.right().value());
                                    try {
                                        MapStorage storage = Injector.getInstance(MapStorage.class);
                                        JSONObject whole = new JSONObject(result.right().value());
                                        // A missing "result" or "archived_image_url" throws
                                        // JSONException and yields Left. The image is fetched or
                                        // found locally before its URL is stored.
                                        String imageURL = whole.getJSONObject("result").getString("archived_image_url");
                                        new FileDownloadManager(mContext).fileExistsOrDownload(imageURL);
                                        storage.set(KEY_ARCHIVE_URL, imageURL);
                                        String jsonString = whole.getJSONObject("result").getJSONArray("tutorials").toString();
                                        TutorialPOJO[] tutorials = JSON.decode(jsonString, TutorialPOJO[].class);

                                        return Either.right(tutorials);
                                    } catch (JSONException | RuntimeException e) {
                                        GLog.printStackTrace(TAG, e);
                                        return Either.left("illegal JSON format");
                                    }
                                }
                            }
                        }).f(Unit.unit());
                // The result is cached and the callback runs with it once the promise is fulfilled.
                // The returned promise is null and not used.
                mPromise.bind(new F<Either<String, TutorialPOJO[]>, Promise<Unit>>() {
                    @Override
                    public Promise<Unit> f(Either<String, TutorialPOJO[]> a) {
                        mTutorials = a;
                        callback.f(a);
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Clears results which are already cached.
     */
    public void clearResults() {
        // The next bind sends a new request. A callback already bound to the dropped promise still
        // runs.
        mPromise = null;
        mTutorials = null;
    }

    /**
     *  Compares device's app version to min_target_version and max_target_version.
     *  If app version is within these params, show a tutorial.
     * @param tutorial
     * @return true target version check is successfully finished, or param cannot be parsed.
     *         false app version is outside of version params.
     */
    public boolean checkVersions(final TutorialPOJO tutorial) {
        // Versions are read as "major.minor.patch" and extra parts are ignored. A non-numeric or missing
        // part in any of them admits the tutorial. Both bounds are inclusive.
        try {
            final String regexp = "\\.";
            String appVersion = getAppVersion();
            String[] splitAppVersion = appVersion.split(regexp);
            int appMajor = Integer.parseInt(splitAppVersion[0]);
            int appMinor = Integer.parseInt(splitAppVersion[1]);
            int appPatch = Integer.parseInt(splitAppVersion[2]);

            if (tutorial.min_target_version != null) {
                String[] minSplit = tutorial.min_target_version.split(regexp);
                int minMajor = Integer.parseInt(minSplit[0]);
                int minMinor = Integer.parseInt(minSplit[1]);
                int minPatch = Integer.parseInt(minSplit[2]);
                // With app 2.3.1 and min 2.4.0, the minors compare 3 < 4, so this returns false.
                if (appMajor < minMajor) {
                    return false;
                }

                if (appMajor == minMajor && appMinor < minMinor) {
                    return false;
                }

                if (appMajor == minMajor && appMinor == minMinor && appPatch < minPatch) {
                    return false;
                }
            }

            if (tutorial.max_target_version != null) {
                String[] splitMaxtVersion = tutorial.max_target_version.split(regexp);
                int maxMajor = Integer.parseInt(splitMaxtVersion[0]);
                int maxMinor = Integer.parseInt(splitMaxtVersion[1]);
                int maxPatch = Integer.parseInt(splitMaxtVersion[2]);
                // With app 2.3.1 and max 2.3.0, the patches compare 0 < 1, so this returns false.
                if (maxMajor < appMajor) {
                    return false;
                }

                if (maxMajor == appMajor && maxMinor < appMinor) {
                    return false;
                }

                if (maxMajor == appMajor && maxMinor == appMinor && maxPatch < appPatch) {
                    return false;
                }
            }
        } catch (RuntimeException e) {
            return true;
        }


        return true;
    }

    /**
     * Filter specified tutorial POJO by dates of now.
     * If the specified tutorial pojo is shown, returns false.
     * @param tutorial TutorialPOJO you want to check.
     * @return  true if dates are within a frequency to show the tutorial.
     * (If the tutorial is once and not shown yet or there are today in dates params,
     * or Today is within start_at and ended_at date.) otherwise false.
     */
    public boolean checkDates(final TutorialPOJO tutorial) {
        MapStorage storage = Injector.getInstance(MapStorage.class);
        // For example, tutorial id 12 is stored under "tutorial_id_prefix12".
        String showKey = KEY_SHOWN_TUTORIAL_ID_PREFIX + String.valueOf(tutorial.tutorial_id);
        Option<Calendar> shown = GreeDateFormatter.stringToCalendar(storage.get(showKey));
        Calendar now = getNow();
        GLog.d(TAG, "now is " + now.getTimeInMillis());

        if (shown.isSome()) {
            Calendar shownCal = shown.some();
            String message = "tutorial was shown in " + shownCal.getTimeInMillis();
            GLog.d(TAG, message);
            // Already shown today means false for every frequency. The comparison is by calendar
            // day in the default time zone.
            if (shownCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                    shownCal.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                    shownCal.get(Calendar.DATE) == now.get(Calendar.DATE)) {
                return false;
            }
        }


        // A "once" tutorial is rejected once any showing has been recorded.
        if (tutorial.launch_params.frequency.equals(FREQUENCY_ONCE)) {
            if (shown.isSome()) {
                return false;
            }
        }

        // Explicit dates take precedence over a term. With neither, the tutorial is not shown.
        if (tutorial.launch_params.dates != null) {
            return isInDates(tutorial, now);
        } else if (tutorial.launch_params.term != null) {
            return isInTerm(tutorial, now);
        }

        return false;
    }

    private boolean isInTerm(final TutorialPOJO tutorial, Calendar now) {
        // checkDates calls this only with a non-null term. A null term here admits the tutorial.
        if (tutorial.launch_params.term == null) {
            GLog.w(TAG, "launch_params.term is null even though frequency is EVERYDAY");
            return true;
        }

        Option<Calendar> startAt = GreeDateFormatter.stringToCalendar(tutorial.launch_params.term.start_at);
        // A missing or unparseable start_at imposes no lower bound. Equal times pass both checks.
        if (startAt.isSome()) {
            GLog.d(TAG, "start time is " + startAt.some().getTimeInMillis());
            if (startAt.some().getTimeInMillis() > now.getTimeInMillis()) {
                GLog.d(TAG, "not reached start time yet");
                return false;
            }
        }
        Option<Calendar> endAt = GreeDateFormatter.stringToCalendar(tutorial.launch_params.term.end_at);
        if (endAt.isSome()) {
            GLog.d(TAG, "end time is " + endAt.some().getTimeInMillis());
            if (endAt.some().getTimeInMillis() < now.getTimeInMillis()) {
                GLog.d(TAG, "exceeds end time");
                return false;
            }
        }

        return true;
    }

    private boolean isInDates(final TutorialPOJO tutorial, Calendar now) {
        for (String date : tutorial.launch_params.dates) {
            Option<Calendar> opt = GreeDateFormatter.stringToCalendar(date);
            if (opt.isNone()) continue;
            Calendar target = opt.some();
            // This matches by calendar day, ignoring the time of day.
            if (now.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
                    now.get(Calendar.MONTH) == target.get(Calendar.MONTH) &&
                    now.get(Calendar.DATE) == target.get(Calendar.DATE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subclasses can override this to supply a fixed clock.
     */
    protected Calendar getNow() {
        return Calendar.getInstance();
    }

    /**
     * Subclasses can override this to supply a fixed app version.
     */
    protected String getAppVersion() {
        return Util.getVersionName(mContext, mContext.getPackageName());
    }

    public static class TutorialPOJO {
        public Integer tutorial_id;
        public String target_view_id;
        public LaunchParamsPOJO launch_params;
        public ArrayList<TutorialContentPOJO> contents;
        @Nullable public String min_target_version;
        @Nullable public String max_target_version;
    }

    public static class LaunchParamsPOJO {
        public String frequency;
        @Nullable public TermPOJO term;
        @Nullable public ArrayList<String> dates;
    }

    public static class ButtonParamsPOJO {
        public String url;
    }

    public static class TermPOJO {
        public String start_at;
        public String end_at;
    }

    public static class TutorialContentPOJO {
        public String image;
        public String title;
        public String body;
        @Nullable public ButtonPOJO button;
    }

    public static class OnClickPOJO {
        public String command;
        public ButtonParamsPOJO params;
    }

    public static class ButtonPOJO {
        public String title;
        public OnClickPOJO on_click;
    }
}
