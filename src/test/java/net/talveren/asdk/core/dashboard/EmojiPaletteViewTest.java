/*
 * Tests EmojiPaletteView against a plain EditText in a blank host: a tap on the first grid item
 * inserts an emoji tag at the cursor, and the delete button removes a whole tag with one press.
 */
package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.talveren.android.app.ConcreteActivity;
import jp.talveren.android.app.R;
import net.talveren.asdk.core.Injector;

@RunWith(RobolectricTestRunner.class)
public class EmojiPaletteViewTest {

    @After
    public void tearDown() {
        // Clears the Injector after the test, so nothing bound while it ran carries into another
        // test.
        Injector.reset();
    }

    @Test
    public void tapInsertsTheTagAtTheCursorAndDeleteRemovesTheWholeTag() {
        ConcreteActivity activity = Robolectric.buildActivity(ConcreteActivity.class).setup().get();
        final EditText edit = new EditText(activity);
        EmojiPaletteView palette = new EmojiPaletteView(activity);
        activity.mLayout.addView(edit);
        activity.mLayout.addView(palette);
        palette.setCallback(new EmojiPaletteView.EmojiPaletteCallback() {
            // The palette edits only the EditText that this callback returns.
            public EditText getEditText() {
                return edit;
            }

            public void changePalette() {
            }

            public boolean isSingleLine() {
                return false;
            }
        });
        edit.setText("ab");
        // The cursor sits between "a" and "b", so the tag goes between them.
        edit.setSelection(1);
        palette.setVisibility(View.VISIBLE);

        GridView grid = (GridView) palette.findViewById(R.id.gree_emoji_grid);
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        assertEquals("a<emoji id=\"4\">b", edit.getText().toString());

        View delete = palette.findViewById(R.id.gree_emoji_delete);
        // The cursor is right after the tag, so one press removes all of it; the next press
        // removes only "a", giving "b".
        delete.performClick();
        assertEquals("ab", edit.getText().toString());
        delete.performClick();
        assertEquals("b", edit.getText().toString());
    }
}
