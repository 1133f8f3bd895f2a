/*
 * Gives an emoji grid one page of cells, each an ImageView showing the emoji bitmap for a number.
 * The numbers come either from a slice of a fixed table or from "ic_emoji_<digits>.png" file names
 * of recently used emoji. Both are capped at 21 cells per page. The item id of a cell is its emoji
 * number, so a click handler can tell which emoji was picked.
 */
package net.talveren.asdk.core.dashboard.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One page (at most 21 cells) of an emoji palette tab; the item id of a cell is its emoji number.
 */
public class EmojiPaletteAdapter extends BaseAdapter {
    /**
     * Page size; both constructors cap the list at this many cells.
     */
    private static final int PAGE_EMOJI_COUNT = 21;
    private static final int CELL_DP = 32;
    /**
     * Only names of exactly this form are accepted; the digits are read as the emoji number.
     */
    private static final Pattern FILE_NAME = Pattern.compile("ic_emoji_(\\d+)\\.png");

    private final Context mContext;
    private final List<Integer> mNumbers = new ArrayList<Integer>();

    /** Page {@code page} of a fixed tab table. */
    public EmojiPaletteAdapter(Context context, int[] numbers, int page) {
        mContext = context;
        // For 50 numbers and page 2, cells run from index 42 to min(50, 63) = 50, giving 8 cells.
        // A page past the end gives an empty grid.
        int end = Math.min(numbers.length, (page + 1) * PAGE_EMOJI_COUNT);
        for (int i = page * PAGE_EMOJI_COUNT; i < end; i++) {
            mNumbers.add(numbers[i]);
        }
    }

    /** The recent tab: emoji given by their file names ("ic_emoji_NNN.png"). */
    public EmojiPaletteAdapter(Context context, List<String> recentFileNames) {
        mContext = context;
        for (String fileName : recentFileNames) {
            Matcher matcher = FILE_NAME.matcher(fileName);
            // Names that do not match are skipped, and only the first 21 matching names are kept.
            if (matcher.matches() && mNumbers.size() < PAGE_EMOJI_COUNT) {
                mNumbers.add(Integer.valueOf(matcher.group(1)));
            }
        }
    }

    @Override
    public int getCount() {
        return mNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return mNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the emoji number, not the position.
        return mNumbers.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = (ImageView) convertView;
        if (view == null) {
            // Cells are 32 dp square. At a density of 2.0 that is 64 × 64 pixels.
            int size = (int) (CELL_DP * mContext.getResources().getDisplayMetrics().density);
            view = new ImageView(mContext);
            view.setLayoutParams(new AbsListView.LayoutParams(size, size));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Set on every call, so a recycled cell never keeps another emoji's image.
        view.setImageBitmap(EmojiController.getEmoji(mContext, mNumbers.get(position)));
        return view;
    }
}
