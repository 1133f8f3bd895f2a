/*
 * Shows text containing <emoji id="N"> markers as images in Android text views. Markers are
 * rewritten into <img src="N"> tags and parsed by Html.fromHtml with an EmojiGetter. Link spans in
 * the result are swapped for clickable spans that forward taps to a DashboardTextClickableSpan.
 * Static helpers collect or strip remote http/https img tags. The line-limited variant trims the
 * text inside a layout listener and appends "...".
 */
package net.talveren.asdk.core.dashboard.emoji;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtil {

	/**
	 * Receives the original URLSpan, so the caller can read its URL.
	 */
	public interface DashboardTextClickableSpan {
		public void onClick(View widget, URLSpan span);
	}

	/**
	 * Appended after text cut down to the line limit.
	 */
	private static final String ELISION_MARK = "...";
	private EmojiGetter mEmoji;
	private Context mContext;

	public EmojiUtil(Context context, DisplayMetrics displayMetrics) {
		mEmoji = new EmojiGetter(context, displayMetrics);
		mContext = context;
	}

	public EmojiUtil(Context context, DisplayMetrics displayMetrics, HashMap<String, Bitmap> data) {
		mEmoji = new EmojiGetter(context, displayMetrics, data);
		mContext = context;
	}

	/**
	 * Lays image spans over each marker in the edit text's own buffer, leaving the marker
	 * characters underneath. The cast throws unless the editable is a SpannableStringBuilder.
	 */
	public void rebuildEditText(EditText editText) {
		String text = editText.getText().toString();
		SpannableStringBuilder builder = (SpannableStringBuilder) editText.getText();
		Pattern pattern = Pattern.compile("<emoji id=\"([0-9]+)\">");
		Matcher matcher = pattern.matcher(text);

		while (matcher.find()) {
			String id = matcher.group(1);
			Bitmap bitmap = EmojiController.getEmoji(mContext, Integer.valueOf(id));
			// Scale the emoji bitmap by the screen density.
			Matrix matrix = new Matrix();
			float scale = mContext.getResources().getDisplayMetrics().density;
			matrix.postScale(scale, scale);
			// For example, a 32x32 asset at density 2.0 becomes 64x64; this is the asset size
			// scaled, not the 14 dp used by EmojiGetter.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			String replaced = matcher.group();
			// The span covers exactly the marker's characters.
			builder.setSpan(new ImageSpan(mContext, bitmap),
					matcher.start(), matcher.start() + replaced.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public void insertEmoji(TextView v) {

		String text = v.getText().toString();
		if (text == null) {
			return;
		}
		// Html.fromHtml treats raw newlines as spaces, so a <br /> follows each separator: "a\nb"
		// becomes "a\n<br />b\n".
		text = text.replace(System.getProperty("line.separator"), System.getProperty("line.separator") + "<br />") +
				System.getProperty("line.separator");
		String converted = convertToImgTag(text);
		Spanned data = Html.fromHtml(converted, mEmoji, null);
		v.setText(data);
	}

	public void setTextWithEmoji(TextView v, final String text, final DashboardTextClickableSpan listener) {

		String text2 = text.replace(System.getProperty("line.separator"), System.getProperty("line.separator") + "<br />") +
				System.getProperty("line.separator");
		String converted = convertToImgTag(text2);
		Spanned data = Html.fromHtml(converted, mEmoji, null);
		SpannableStringBuilder builder = new SpannableStringBuilder(data);

		int length = builder.length();
		// Each link from an a tag is replaced by a ClickableSpan over the same range. With a null
		// listener the link text does nothing when tapped.
		for (final URLSpan span : builder.getSpans(0, length, URLSpan.class)) {
			int start = builder.getSpanStart(span);
			int end = builder.getSpanEnd(span);
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (listener != null) {
						listener.onClick(widget, span);
					}
				}
			};
			builder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.removeSpan(span);
		}
		v.setText(builder);
	}

	public void setTextWithEmojiWithLimitLine(TextView v, final String text, final int maxLines,
			final DashboardTextClickableSpan listener) {

		String replaced = text.replace(System.getProperty("line.separator"), System.getProperty("line.separator") + "<br />");
		String converted = convertToImgTag(replaced + System.getProperty("line.separator"));
		Spanned data = Html.fromHtml(converted, mEmoji, null);
		v.setText(data);
		// The text is shown in full first; the listener cuts it after layout reveals how many
		// lines it takes.
		setGlobalLayoutListener(v, maxLines, data, listener);
	}

	/**
	 * Splits on the marker pattern and interleaves the pieces with img tags. With limit -1 the
	 * empty leading and trailing pieces are kept, so there is always one more piece than match.
	 * For example, "a<emoji id=\"5\">b" gives pieces "a" and "b" and yields "a<img src=\"5\">b".
	 */
	public String convertToImgTag(String text) {
		String[] srcStringArray = text.split("<emoji id=\"([0-9]+)\">", -1);
		Pattern pattern = Pattern.compile("<emoji id=\"([0-9]+)\">");
		Matcher matcher = pattern.matcher(text);

		List<String> imgTagList = new ArrayList<String>();
		while (matcher.find()) {
			String imgTag = "<img src=\"" + matcher.group(1) + "\">";
			imgTagList.add(imgTag);
		}

		String result = "";
		for (int i = 0; i < srcStringArray.length - 1; i++) {
			result += srcStringArray[i];
			result += imgTagList.get(i);
		}
		result += srcStringArray[srcStringArray.length - 1];

		return result;
	}

	/**
	 * Returns a set collecting emoji url by remote with an image tag.
	 */
	public static Set<String> collectRemoteEmojiTag(final String text) {

		// Matches only http or https sources, in any letter case. Each match yields the scheme
		// plus the rest of the source, without any attributes after it. The set folds duplicate
		// URLs together.
		String regex = "<img src=\"(http://|https://){1}([\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+]+)\"([^>]*)>";
		Set<String> dataSet = new HashSet<String>();
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			dataSet.add(matcher.group(1) + matcher.group(2));
		}
		return dataSet;
	}

	public static String removedRemoteEmojiTag(final String text) {

		String regex = "<img src=\"(http://|https://){1}([\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+]+)\"([^>]*)>";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		// Removes each whole remote tag, including its other attributes; numeric img tags and all
		// other text stay.
		return matcher.replaceAll("");
	}

	/**
	 * The listener runs on two layout passes. The first pass trims and sets the text, which causes
	 * another layout. The second pass trims again against the new layout and then unregisters.
	 */
	private void setGlobalLayoutListener(final TextView view, final int maxLines,
			final CharSequence text, final DashboardTextClickableSpan listener) {

		final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			// Kept per listener so the two passes can act differently.
			private boolean mIsPassedOnce = false;

			@Override
			public void onGlobalLayout() {

				// Each pass trims the original full text, not what the view shows now.
				CharSequence tmpText = text;
				if (view.getLineCount() > maxLines) {

					// Character offset just past the last allowed line, taken from the view's
					// current layout; for example, a line end of 40 keeps 39 characters on the
					// first pass.
					int pos = view.getLayout().getLineEnd(maxLines - 1);

					// 2回目以降だったらセーフ
					if (!mIsPassedOnce) {
						// 1回目はこっち
						pos--;
					}

					// On the second pass, when the character at pos is ASCII, three more
					// characters are dropped, the length of ELISION_MARK.
					if (mIsPassedOnce && isTooShortToReplace(tmpText, pos)) {
						pos--;
						pos--;
						pos--;
					}

					// subSequence keeps the spans that lie inside the kept range.
					tmpText = tmpText.subSequence(0, pos);

				}

				SpannableStringBuilder builder = new SpannableStringBuilder(tmpText);

				URLSpan[] spans = builder.getSpans(0, builder.length(), URLSpan.class);

				for (final URLSpan span : spans) {
					final int start = builder.getSpanStart(span);
					final int end = builder.getSpanEnd(span);
					ClickableSpan clickableSpan = new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							if (listener != null) {
								listener.onClick(widget, span);
							}
						}
					};
					builder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.removeSpan(span);
				}
				// Checks the text the view shows right now. The trimmed text and mark are set only
				// while it still overflows.
				if (view.getLineCount() > maxLines) {
					view.setText(builder);
					view.append(ELISION_MARK);
				} else if (!mIsPassedOnce) {
					// Text that fits is kept whole, with its links going to the listener too.
					view.setText(builder);
				}

				if (mIsPassedOnce) {
					// Unregistering only after the second pass lets the layout caused by the first
					// pass's setText run this once more.
					removeOnGlobalLayoutListener(view.getViewTreeObserver(), this);
				}
				mIsPassedOnce = true;
			}

			private boolean isTooShortToReplace(CharSequence str, final int pos) {

				// Throws if pos is not below the length of str.
				String c = String.valueOf(str.charAt(pos));
				// 末尾が . だったらだめ
				if (ELISION_MARK.equals(c)) {
					return true;
				}

				if (isAnASCII(c)) {
					return true;
				}
				return false;
			}

			/** ASCII文字だったらtrue */
			private boolean isAnASCII(String c) {
				// Matches a string that is exactly one character in the range 0 to 127.
				Pattern p = Pattern.compile("^[\\p{ASCII}]$");
				Matcher matcher = p.matcher(c);
				return matcher.find();
			}

			@SuppressLint("NewApi")
			public void removeOnGlobalLayoutListener(ViewTreeObserver observer,
					ViewTreeObserver.OnGlobalLayoutListener listener) {
				if (observer == null) {
					return;
				}
				// removeOnGlobalLayoutListener exists from API level 16; the annotation silences
				// the lint check for lower minimum levels.
				observer.removeOnGlobalLayoutListener(listener);
			}
		});
	}
}
