package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.Url;

import org.json.JSONArray;

/**
 * Static helpers of the dashboard screens: the root page, view names of SNS URLs, names for logs,
 * the external browser and small text conversions.
 */
public final class DashboardUtil {
    private static final String TAG = DashboardUtil.class.getSimpleName();

    /** Bare http(s) URLs, and the tags in which a URL must stay untouched. */
    private static final Pattern LINK_PATTERN = Pattern.compile(
            "(<a\\s[^>]*>.*?</a>)|(<[^>]*>)|(https?://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private DashboardUtil() {
    }

    /** The dashboard top page. */
    public static String getRootUrl() {
        return Url.getAppsUrl() + Core.getRString(R.string.gree_dashboard_path);
    }

    /**
     * The "view" value of the fragment of an SNS URL ("" when it has none).
     */
    public static String getDashboardSnsViewName(String url) throws Url.NotSnsUrlException {
        if (url == null || !Url.isSnsUrl(url)) {
            throw new Url.NotSnsUrlException("not an sns url: " + url);
        }
        int hash = url.indexOf('#');
        if (hash < 0) {
            return "";
        }
        for (String pair : url.substring(hash + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && "view".equals(pair.substring(0, eq))) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return "";
    }

    /** A short name of the page for logs: the service name, else the host. */
    public static String getDashboardDomainNameForLogging(String url) {
        if (url == null) {
            return null;
        }
        try {
            return Url.getServiceName(url);
        } catch (Url.NotGreeServiceUrlException e) {
            try {
                return Uri.parse(url).getHost();
            } catch (RuntimeException re) {
                return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void launchNativeBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    /**
     * Wraps bare URLs in links; URLs in tag attributes and inside existing links stay as they are.
     */
    public static String convertToLinkTag(String text) {
        if (text == null) {
            return "";
        }
        Matcher m = LINK_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replacement = m.group(3) != null
                    ? "<a href=\"" + m.group(3) + "\">" + m.group(3) + "</a>" : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Unescapes the HTML entities of a URL. */
    public static String urlSpecialChars(String url) {
        if (url == null) {
            return null;
        }
        return url.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    /** The view name of an SNS URL, else the service name; null when neither applies. */
    public static String getDashboardFromService(String url) {
        if (url == null) {
            return null;
        }
        try {
            if (Url.isSnsUrl(url)) {
                return getDashboardSnsViewName(url);
            }
            return Url.getServiceName(url);
        } catch (Url.NotSnsUrlException e) {
            return null;
        } catch (Url.NotGreeServiceUrlException e) {
            return null;
        }
    }

    public static boolean inArrayInt(JSONArray array, int value) {
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            if (array.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }
}
