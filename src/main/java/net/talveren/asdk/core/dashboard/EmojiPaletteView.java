/*
 * Edits the text of an EditText supplied through EmojiPaletteCallback from a palette of emoji tabs
 * and pages. Tab, previous, next and delete buttons change mTab, mPage or the text, and showPage
 * rebuilds the grid adapter from an EmojiPaletteDataManager that is created on the first showPage
 * and then reused. A grid tap goes through insertEmoji, which writes a tag at the selection,
 * re-renders the EditText and records the item as recent; saveRecentEmojiIcon must be called to
 * persist those records. Until a callback returning an EditText is set, taps and the delete key
 * change nothing.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.talveren.android.app.R;

import net.talveren.asdk.core.dashboard.emoji.EmojiController;
import net.talveren.asdk.core.dashboard.emoji.EmojiPaletteAdapter;
import net.talveren.asdk.core.dashboard.emoji.EmojiPaletteDataManager;
import net.talveren.asdk.core.dashboard.emoji.EmojiUtil;

/**
 * The emoji palette under a text input: tabs (recent + five tables), a 7 x 3 page of emoji,
 * previous/next page and a delete key. A tapped emoji is inserted as the text
 * {@code <emoji id="N">} at the cursor of the callback's EditText. The palette has no newline key,
 * so a single-line input ({@link EmojiPaletteCallback#isSingleLine()}) never gets one from it.
 */
public class EmojiPaletteView extends LinearLayout {

    /**
     * getEditText names the target field (null makes insert and delete do nothing); changePalette
     * is called after every tab click and each time the palette becomes visible.
     */
    public interface EmojiPaletteCallback {
        EditText getEditText();

        void changePalette();

        boolean isSingleLine();
    }

    /**
     * Matches a tag ending exactly at the cursor: one or more spaces after "emoji", an optional
     * space before "=", and 1 to 3 digits. For "ab<emoji id="12">" with the cursor at the end, the
     * match starts at index 2, so delete removes the whole tag.
     */
    private static final Pattern TAG_BEFORE_CURSOR = Pattern.compile("<emoji +id ?=\"\\d{1,3}\">$");
    /**
     * The index into this array is the tab number kept in mTab; showPage sets icons only for
     * indexes 1 and up.
     */
    private static final int[] TAB_IDS = {
            R.id.gree_emoji_tab_0, R.id.gree_emoji_tab_1, R.id.gree_emoji_tab_2,
            R.id.gree_emoji_tab_3, R.id.gree_emoji_tab_4, R.id.gree_emoji_tab_5
    };

    private EmojiPaletteCallback mCallback;
    private EmojiPaletteDataManager mDataManager;
    private EmojiPaletteAdapter mAdapter;
    private GridView mGrid;
    /**
     * Current tab as an index into TAB_IDS; every tab click resets mPage to 0.
     */
    private int mTab = 1;
    private int mPage = 0;

    public EmojiPaletteView(Context context) {
        super(context);
        init(context);
    }

    public EmojiPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Only inflates and wires the views; the data manager and grid contents wait for the first
     * showPage.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.gree_emoji_palette, this, true);
        mGrid = (GridView) findViewById(R.id.gree_emoji_grid);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                insertEmoji(position);
            }
        });
        for (int i = 0; i < TAB_IDS.length; i++) {
            // A final copy per iteration so each listener stores its own tab number.
            final int tab = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTab = tab;
                    mPage = 0;
                    showPage();
                    if (mCallback != null) {
                        mCallback.changePalette();
                    }
                }
            });
        }
        findViewById(R.id.gree_emoji_prev).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                movePage(-1);
            }
        });
        findViewById(R.id.gree_emoji_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                movePage(1);
            }
        });
        findViewById(R.id.gree_emoji_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteBeforeCursor();
            }
        });
    }

    public void setCallback(EmojiPaletteCallback callback) {
        mCallback = callback;
    }

    public void saveRecentEmojiIcon() {
        if (mDataManager != null) {
            mDataManager.saveRecentIconItems();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Refreshes only when becoming VISIBLE, and only once init has found the grid, since mGrid
        // is null before that.
        super.setVisibility(visibility);
        if (visibility == VISIBLE && mGrid != null) {
            showPage();
            if (mCallback != null) {
                mCallback.changePalette();
            }
        }
    }

    /**
     * Rebuilds the whole grid for mTab and mPage and updates the tab highlight and the prev/next
     * enabled state.
     */
    private void showPage() {
        Context context = getContext();
        if (mDataManager == null) {
            mDataManager = new EmojiPaletteDataManager(context);
            for (int i = 1; i < TAB_IDS.length; i++) {
                int[] numbers = mDataManager.getEmojiClass(i);
                ((ImageButton) findViewById(TAB_IDS[i]))
                        .setImageBitmap(EmojiController.getEmoji(context, numbers[0]));
            }
        }
        if (mTab == EmojiPaletteDataManager.EMOJI_RECENT_TAB_ID) {
            List<String> recents = new ArrayList<String>();
            for (int i = 0; i < mDataManager.getEmojiRecentsLength(); i++) {
                recents.add(mDataManager.getEmojiRecentsFileName(i));
            }
            mAdapter = new EmojiPaletteAdapter(context, recents);
        } else {
            // Non-recent tabs get a fresh adapter for the current page; the recent tab ignores
            // mPage.
            mAdapter = new EmojiPaletteAdapter(context, mDataManager.getEmojiClass(mTab), mPage);
        }
        mGrid.setAdapter(mAdapter);
        for (int i = 0; i < TAB_IDS.length; i++) {
            View tab = findViewById(TAB_IDS[i]);
            tab.setSelected(i == mTab);
            tab.setAlpha(i == mTab ? 1f : 0.5f);
        }
        int maxPage = mDataManager.getMaxPage(mTab);
        findViewById(R.id.gree_emoji_prev).setEnabled(mPage > 0);
        // Pages run 0 to maxPage-1: with maxPage 3, next is disabled on page 2; with maxPage 0
        // both buttons are disabled.
        findViewById(R.id.gree_emoji_next).setEnabled(mPage < maxPage - 1);
    }

    private void movePage(int delta) {
        int page = mPage + delta;
        // Ignored before the first showPage has created the data manager, and when the target page
        // is outside 0 to maxPage-1.
        if (mDataManager == null || page < 0 || page >= mDataManager.getMaxPage(mTab)) {
            return;
        }
        mPage = page;
        showPage();
    }

    /**
     * Replaces the selection with the tag, moves the cursor after it, re-renders the field, then
     * records the tapped item as recent. For "hi" with no cursor, the tag goes in at index 2 and
     * the cursor lands at 2 plus the tag length.
     */
    private void insertEmoji(int position) {
        EditText editText = mCallback == null ? null : mCallback.getEditText();
        if (editText == null || mAdapter == null) {
            return;
        }
        String tag = "<emoji id=\"" + mAdapter.getItemId(position) + "\">";
        Editable text = editText.getText();
        // The selection start may lie after its end, so min and max normalize the range before
        // replace.
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        // A negative position means the field has no selection, so the text is appended at the
        // end.
        if (start < 0) {
            start = end = text.length();
        }
        text.replace(start, end, tag);
        editText.setSelection(start + tag.length());
        new EmojiUtil(getContext(), getResources().getDisplayMetrics()).rebuildEditText(editText);
        mDataManager.setRecentIconItem(mAdapter, mTab, position);
    }

    /** Deletes the selection, else a whole emoji tag right before the cursor, else one character. */
    private void deleteBeforeCursor() {
        EditText editText = mCallback == null ? null : mCallback.getEditText();
        if (editText == null) {
            return;
        }
        Editable text = editText.getText();
        // The same normalization and end-of-text fallback as in insertEmoji.
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        if (start < 0) {
            start = end = text.length();
        }
        if (start != end) {
            text.delete(start, end);
            return;
        }
        // A cursor at index 0 has nothing before it to delete.
        if (start == 0) {
            return;
        }
        // Only the text before the cursor is searched and the pattern is anchored with $, so a tag
        // is removed only when it ends right at the cursor; otherwise a single character is
        // removed.
        Matcher matcher = TAG_BEFORE_CURSOR.matcher(text.subSequence(0, start));
        text.delete(matcher.find() ? matcher.start() : start - 1, start);
    }
}
