/*
 * Exercises the native text-field bridge. edPresent makes or updates an EditText for a numbered
 * slot inside SDL's content view, and the tests find it by the content description they pass. They
 * then type into it, send keys and editor actions, and read back its text, change flag, pending
 * action code and focus through SelahNative. Much of the bridge posts work to the main thread, so
 * idle() runs before view state is checked.
 */
package app.mibelix.odin;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.libsdl.app.SDLActivity;

public class FieldsTest extends AppTest {
  static byte[] utf8(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /** Presents a field labelled by its slot and returns its view. */
  static EditText present(int slot, boolean multiline, String text) {
    // The rectangle is x 10, y 20, width 200, height 40. The last argument becomes the description
    // "slot N" that the search below matches.
    assertTrue(SelahNative.edPresent(slot, 10, 20, 200, 40, multiline, utf8(text), utf8("hint"), utf8("slot " + slot)));
    idle();
    ArrayList<View> found = new ArrayList<>();
    SDLActivity.getContentView().findViewsWithText(found, "slot " + slot, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    // Exactly one match is required, so a rebuilt field must replace the old view in the layout,
    // not sit beside it.
    assertEquals(1, found.size());
    return (EditText) found.get(0);
  }

  static int key(EditText e, int code, int meta) {
    e.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
    // The key's result is read by draining the slot's pending action, which is 0 when the key
    // produced none.
    return SelahNative.edAction(slotOf(e));
  }

  static int slotOf(EditText e) {
    // Skips the five characters of "slot " in the description.
    return Integer.parseInt(e.getContentDescription().toString().substring(5));
  }

  @Test
  public void presentTypeReadSetAndHide() {
    EditText e = present(2, false, "start");
    assertEquals("start", e.getText().toString());
    assertEquals("hint", e.getHint().toString());
    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) e.getLayoutParams();
    assertEquals(10, p.leftMargin);
    assertEquals(200, p.width);
    // Freshly presented text counts as unchanged. The flag rises on an edit and clears on each
    // edText read.
    assertFalse(SelahNative.edChanged(2));

    e.getText().append("ed");
    assertTrue(SelahNative.edChanged(2));
    assertEquals("started", new String(SelahNative.edText(2), StandardCharsets.UTF_8));
    assertFalse(SelahNative.edChanged(2));

    // Text set from native code can be read at once, but it reaches the view only after idle, and
    // it does not raise the changed flag.
    SelahNative.edSetText(2, utf8("set"));
    assertEquals("set", new String(SelahNative.edText(2), StandardCharsets.UTF_8));
    idle();
    assertEquals("set", e.getText().toString());
    assertFalse(SelahNative.edChanged(2));

    SelahNative.edHide(2);
    idle();
    assertEquals(View.GONE, e.getVisibility());
  }

  @Test
  public void otherModeRebuildsAndSlots4And11StaySingleLine() {
    EditText multi = present(3, true, "keep");
    assertTrue((multi.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
    // Presenting the same slot in the other line mode builds a new view and detaches the old one.
    // The new view keeps the old text and ignores the text passed.
    EditText single = present(3, false, "ignored");
    assertNotSame(multi, single);
    assertNull(multi.getParent());
    assertEquals(0, single.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    assertEquals("keep", single.getText().toString());

    // Slots 4 and 11 stay single-line even when multiline is asked for.
    assertEquals(0, present(4, true, "").getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    assertEquals(0, present(11, true, "").getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);

    // The test expects slot 12 to be refused and slot -1 to read as null.
    assertFalse(SelahNative.edPresent(12, 0, 0, 1, 1, false, null, null, null));
    assertNull(SelahNative.edText(-1));
  }

  @Test
  public void keysGiveActionsAndSearchKeysOnlyInTheSearchSlot() {
    EditText field = present(2, false, "");
    // Done gives action 2, which is read once and then cleared to 0. Escape gives 1, Tab 3 and
    // Shift+Tab 4, and an arrow key outside slot 11 gives nothing.
    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertEquals(2, SelahNative.edAction(2));
    assertEquals(0, SelahNative.edAction(2));
    assertEquals(1, key(field, KeyEvent.KEYCODE_ESCAPE, 0));
    assertEquals(3, key(field, KeyEvent.KEYCODE_TAB, 0));
    assertEquals(4, key(field, KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON));
    assertEquals(0, key(field, KeyEvent.KEYCODE_DPAD_UP, 0));

    EditText search = present(11, false, "");
    // In slot 11 the search action also gives 2, and Up, Down, Page Up and Page Down give 5 to 8.
    // A key release is ignored.
    search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertEquals(2, SelahNative.edAction(11));
    assertEquals(5, key(search, KeyEvent.KEYCODE_DPAD_UP, 0));
    assertEquals(6, key(search, KeyEvent.KEYCODE_DPAD_DOWN, 0));
    assertEquals(7, key(search, KeyEvent.KEYCODE_PAGE_UP, 0));
    assertEquals(8, key(search, KeyEvent.KEYCODE_PAGE_DOWN, 0));
    search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
    assertEquals(0, SelahNative.edAction(11));
  }

  @Test
  public void focusAndBlur() {
    present(2, false, "");
    EditText search = present(11, false, "");
    // Presenting slot 11 after slot 2 leaves slot 11 focused.
    assertTrue(search.hasFocus());
    assertTrue(SelahNative.edFocused(11));
    assertTrue(SelahNative.edAnyFocused());

    // The native side reports no focus at once, before the view actually loses focus on idle.
    SelahNative.edBlur();
    assertFalse(SelahNative.edAnyFocused());
    idle();
    assertFalse(search.hasFocus());

    SelahNative.edFocus(2);
    idle();
    assertTrue(SelahNative.edFocused(2));
    assertFalse(SelahNative.edFocused(11));
    // Hiding the focused field clears the focus report at once, without idle.
    SelahNative.edHide(2);
    assertFalse(SelahNative.edAnyFocused());
  }

  @Test
  public void styleDerivesHintAndHighlightFontSizesAndDisposeRemoves() {
    // Styling with -1 reaches slot 2, while styling slot 3 leaves slot 2 alone, since slot 2 shows
    // the first set of colours.
    SelahNative.edStyle(-1, 2, 0xFF336699, 0xFFEEEEEE, 0xFF00AA00);
    SelahNative.edStyle(3, 2, 0xFF000000, 0xFF000000, 0xFF000000);
    EditText e = present(2, false, "");
    assertEquals(0xFF336699, e.getCurrentTextColor());
    // Derived colours: the hint is the text colour at alpha 0x80, the highlight is the third
    // colour at alpha 0x5A, and the background is the second colour.
    assertEquals(0x80336699, e.getCurrentHintTextColor());
    assertEquals(0x5A00AA00, e.getHighlightColor());
    assertEquals(0xFFEEEEEE, ((ColorDrawable) e.getBackground()).getColor());

    // A size of 30 gives getTextSize 30, and 0 restores the size a plain EditText has.
    SelahNative.edFont(30);
    idle();
    assertEquals(30f, e.getTextSize(), 0.01f);
    SelahNative.edFont(0);
    idle();
    assertEquals(new EditText(e.getContext()).getTextSize(), e.getTextSize(), 0.01f);

    SelahNative.edDispose();
    // Dispose drops the text at once, and it detaches the view only after idle.
    assertNull(SelahNative.edText(2));
    idle();
    assertNull(e.getParent());
  }
}
