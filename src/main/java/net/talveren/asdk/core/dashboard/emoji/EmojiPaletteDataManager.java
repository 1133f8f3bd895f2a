/*
 * Holds the emoji palette's tab contents and its recently used list. Tabs 1 to 5 map to fixed
 * arrays of asset numbers, and tab 0 is the recents tab. Pages hold 21 emoji. The recents list is
 * read from ListStorage when the manager is built and updated in memory by setRecentIconItem. It
 * is written back only when saveRecentIconItems is called.
 */
package net.talveren.asdk.core.dashboard.emoji;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import net.talveren.asdk.core.storage.ListStorage;

public class EmojiPaletteDataManager {
    private ListStorage mStorage;
    /**
     * Asset file names such as "ic_emoji_012.png", most recent first.
     */
    private ArrayList<String> mEmojiRecents = new ArrayList<String>();

    public static final int EMOJI_RECENT_TAB_ID = 0;
    /**
     * Also the largest size the recents list is trimmed back to.
     */
    private static final int EMOJI_PAGE_EMOJI_COUNT = 21;

    public EmojiPaletteDataManager(Context context) {
        mStorage = new ListStorage(context);
        mStorage.getListValue(mEmojiRecents);
    }

    /**
     * Asset numbers for EmojiController, in the order the tab shows them.
     */
    private final static int[] emojiClass1 = new int[] {
            4,    1,    2,   12,   43,    3,   11,   44,
            7,    5,    6,  274,  278,  235,   14,  236,
            10,    8,    9,  371,  303,  368,   12,  302,
            375,  376,  127,  372,  373,  374,  367,  369,
            344,   345,  343,  305,  138,  311,   26,   46,
            27,   24,   23,   31,   242,   29,  214,   30,
            199,   21,   366,  17,  19,   16,  237,  215,
            15,  361,   20, 298,  357,  360,  358,  359,
            297,  362,  356,  18,  272,  100,  363,  365,
            364,   22,  124,  370,  296,  299,  295,  348,
            219,  182,  120,  158,  193,   73,   72,  194,
            33,  267,  146,  234,  233,  276,  250,  312,
            377
    };

    private final static int[] emojiClass2 = new int[] {
            36,  137,  135, 256, 337, 336, 338, 341,
            340,  253, 342, 142,  309,  339,   257,   255,
            334,  335, 308, 352,  354, 244,  307,   245,
            355,  326, 129, 265,  252, 154,   266,   327,
            131,  328, 157, 273,  42,   35,   300,  301,
            32,   40,  37,  41,    34,   39,    36,  159,
            286,  38, 258
    };

    private final static int[] emojiClass3 = new int[] {
            115,   125,  116,  306,  119,  195,   313,  130,
            324,   184,   79,   74,  279,   62,    66,   67,
            196,    68,  226,   70,  198,  188,   268,  322,
            80,    78,   75,  231,   28,  128,   133,  132,
            191,  238,  321,  318,  319,  259,   123,  320,
            346,  144,  143,  145,  224,  139,   225,  197,
            183,  153,  134,  187,  223,   69,   186,   25,
            239,  325,  152,  347,  314,  149,    60,  289,
            111,  103,  102,  104,  101,   77,    71,  106,
            172,  348,  156,  270,  105,  114,  113,  108,
            349,  109,  110,  107,  112,   86,   246,   98,
            99,   85,   331,  87,   89,    93,    82,   96,
            90,   91,    92,  351,  290,   88,   81,   95,
            97,   83,  332,  94,  251,  118,    84,  333,
            247,  275,  121,  329,  330
    };

    private final static int[] emojiClass4 = new int[] {
            151,   141,  150,  173,  140,  174,  175,  177,
            178,  176,   45,  122,  249,  126,  64,   221,
            48,    62,   58,   59,   63,   61,   50,   52,
            51,    53,   49,  323,   65,   57,   54,   55,
            56,  190,  180,  269,  350,  315,  117,  353,
            189,  155
    };

    private final static int[] emojiClass5 = new int[] {
            201,   202,  203,  204,  205,  206,  207,  208,
            209,  200,  282,  283,  280,   281,  185,  217,
            216,  222,  310,  230,  294,   271,  243,  232,
            293,  228,  292,  260,  254,  181,  179,  220,
            192,  264,  288,  317,  229,   291,  316,  287,
            160,  161,  162,  163,  164,  165,  166,  167,
            168,  169,  170,  171,  227,   262,  261,  263,
            285,  284,  148,  147,  241,  240,  211,  210,
            213,  212
    };

    /**
     * Returns the static array itself, so a caller that writes into it changes the palette for
     * every instance. Tab 0 and unknown ids give null.
     */
    public int[] getEmojiClass(int emojiTabId) {

        switch (emojiTabId) {
            case 1:
                return emojiClass1;
            case 2:
                return emojiClass2;
            case 3:
                return emojiClass3;
            case 4:
                return emojiClass4;
            case 5:
                return emojiClass5;
        }
        return null;
    }

    public int getMaxPage(int emojiTabId) {

        if (emojiTabId == EMOJI_RECENT_TAB_ID) {
            // The recents list is capped at one page, so this tab always has one page.
            return 1;
        }

        int[] emoji = getEmojiClass(emojiTabId);

        if (emoji == null) {
            // Unknown tab ids report no pages.
            return 0;
        }

        // Ceiling division: emojiClass2 has 51 entries, so (51 + 20) / 21 = 3 pages of 21, 21 and
        // 9.
        return (emoji.length + EMOJI_PAGE_EMOJI_COUNT -1 ) / EMOJI_PAGE_EMOJI_COUNT;
    }

    /**
     * Records the emoji at adapter position iPos as the newest recent one, using the adapter's
     * item id as its asset number.
     */
    public void setRecentIconItem(
            EmojiPaletteAdapter iconAdapter,
            int emojiTabId,
            int iPos) {

        if (emojiTabId == EMOJI_RECENT_TAB_ID) {
            // Picks made on the recents tab itself leave the list unchanged.
            return;
        }

        // Uses the same name format as EmojiController.getEmoji(int), so stored names open the
        // same assets.
        String fileName = String.format(
                Locale.US,
                "ic_emoji_%1$03d.png",
                Long.valueOf(iconAdapter.getItemId(iPos)));

        // 重複があるなら、前に入っているものを削除する。
        if (mEmojiRecents.contains(fileName)) {
            mEmojiRecents.remove(fileName);
        }

        // 先頭に、最近使った絵文字を表すファイル名を追加する。
        mEmojiRecents.add(0, fileName);
        // Only one entry is dropped, so the list returns to 21 only if it held at most 21 before
        // this call.
        if (mEmojiRecents.size() > EMOJI_PAGE_EMOJI_COUNT) {
            // 最後の1件を削除する。
            fileName = mEmojiRecents.get(EMOJI_PAGE_EMOJI_COUNT);
            // remove(Object) drops the first entry equal to this name; in a list without
            // duplicates that is the one at index 21.
            mEmojiRecents.remove(fileName);
        }
    }

    /**
     * Persists the in-memory list; recent picks made since the last call are not stored until
     * then.
     */
    public void saveRecentIconItems() {
        mStorage.putListValue(mEmojiRecents);
    }

    public int getEmojiRecentsLength() {
        return mEmojiRecents.size();
    }

    /**
     * The name can be passed to EmojiController.getEmoji(Context, String).
     */
    public String getEmojiRecentsFileName(int pos) {
        // pos must be between 0 and getEmojiRecentsLength() - 1.
        return mEmojiRecents.get(pos);
    }
}
