/*
 * Drives a TextFieldList shown in a real frame by sending it synthesized key and mouse events on
 * the event dispatch thread. Each test then waits for the field's deferred updates and checks the
 * field's text, highlight and caret together with the selected item. show fills the shared frame,
 * list and field fields and takes focus, and every later helper relies on them. After each test,
 * dispose closes the frame. The tests need a display that can give a window keyboard focus.
 */
package ca.selmetra.swing.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class TextFieldListTest {

    /**
     * Sorted, these become apple, banana, band, bandit, cherry, so "ba" matches banana, band and
     * bandit in that order, and cherry is at index 4.
     */
    private static final String[] FRUIT = {"cherry", "bandit", "apple", "band", "banana"};

    private JFrame frame;

    private TextFieldList<String> list;

    private JTextField field;

    @After
    public void dispose() throws Exception {
        onEdt(new Runnable() {
            public final void run() {
                // frame stays null when a test fails before show runs.
                if (frame != null) {
                    frame.dispose();
                }
            }
        });
    }

    /**
     * Shows the field above the list in a frame, as a caller does, and focuses the field.
     */
    private void show(final TextFieldList<String> shown) throws Exception {
        onEdt(new Runnable() {
            public final void run() {
                list = shown;
                field = shown.getAutoCompleteField();
                frame = new JFrame();
                frame.getContentPane().add(field, BorderLayout.NORTH);
                frame.getContentPane().add(new JScrollPane(shown), BorderLayout.CENTER);
                frame.pack();
                frame.setVisible(true);
            }
        });
        focus(field);
    }

    private void show(String... items) throws Exception {
        show(new TextFieldList<String>(items));
    }

    private void focus(final Component component) throws Exception {
        // Raises the frame and asks for focus up to 100 times, 50 ms apart, giving the window
        // manager about five seconds.
        for (int i = 0; i < 100 && !component.isFocusOwner(); i++) {
            onEdt(new Runnable() {
                public final void run() {
                    frame.toFront();
                    component.requestFocus();
                }
            });
            Thread.sleep(50);
            flush();
        }
        assertTrue("focus", component.isFocusOwner());
    }

    private static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * Runs the updates that the field defers with invokeLater, and those that they defer in turn.
     */
    private static void flush() throws Exception {
        // Each invokeAndWait returns only after everything queued before it has run. Five rounds
        // therefore let an update queue another, up to five deep, before a test asserts.
        for (int i = 0; i < 5; i++) {
            onEdt(new Runnable() {
                public final void run() {
                }
            });
        }
    }

    private void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            // Only KEY_TYPED is sent, because that is the event a JTextField inserts a character
            // on, and KeyEvent requires VK_UNDEFINED as its key code.
            send(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 0, c);
        }
    }

    /**
     * Sends what a keyboard sends for Tab, Enter and Backspace, whose key codes are their characters.
     */
    private void press(int keyCode, int modifiers) throws Exception {
        // Sends the full pressed, typed, released sequence, since Tab, Enter and Backspace may be
        // handled on the press while the field reacts to the typed character.
        send(KeyEvent.KEY_PRESSED, keyCode, modifiers, (char) keyCode);
        send(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, modifiers, (char) keyCode);
        send(KeyEvent.KEY_RELEASED, keyCode, modifiers, (char) keyCode);
    }

    private void send(final int id, final int keyCode, final int modifiers, final char c) throws Exception {
        onEdt(new Runnable() {
            public final void run() {
                field.dispatchEvent(new KeyEvent(field, id, System.currentTimeMillis(), modifiers, keyCode, c));
            }
        });
        // Flushes after every event, so each keystroke's deferred completion has run before the
        // next one arrives.
        flush();
    }

    private void selectAll() throws Exception {
        onEdt(new Runnable() {
            public final void run() {
                field.selectAll();
            }
        });
    }

    /**
     * Asserts the field's text, its highlighted part and caret, and the selected item.
     */
    private void assertState(String text, String highlighted, int caret, String selected) {
        assertEquals(text, field.getText());
        // getSelectedText returns null when nothing is highlighted, so a null highlighted argument
        // means the caret stands alone.
        assertEquals(highlighted, field.getSelectedText());
        assertEquals(caret, field.getCaretPosition());
        assertEquals(selected, list.getSelectedValue());
    }

    @Test
    public void itemsAreSortedWithoutDuplicatesAndShownThroughToString() throws Exception {
        String[] items = {"cherry", "apple", "banana", "apple"};
        // The duplicate apple is dropped, and the model's toString joins its items with newlines.
        assertEquals("apple\nbanana\ncherry", new TextFieldList<String>(items).getModel().toString());
        assertEquals("apple\nbanana\ncherry", new TextFieldList<String>(Arrays.asList(items)).getModel().toString());
        assertEquals("", new TextFieldListModel<String>(new String[0]).toString());

        // Overriding toString(item) changes both what is shown and what is matched. Typing "b"
        // completes to BANANA, but the selected value is still the raw "banana".
        TextFieldListModel<String> upper = new TextFieldListModel<String>(items) {
            public String toString(String item) {
                return item.toUpperCase();
            }
        };
        assertEquals("APPLE\nBANANA\nCHERRY", upper.toString());
        show(new TextFieldList<String>(upper));
        type("b");
        assertState("BANANA", "ANANA", 1, "banana");
    }

    @Test
    public void typingAPrefixSelectsAndCompletesIgnoringCase() throws Exception {
        show(FRUIT);
        type("Ba");
        assertState("banana", "nana", 2, "banana");
    }

    @Test
    public void typingAWholeItemInAnotherCaseRewritesItInTheItemsCase() throws Exception {
        show(FRUIT);
        type("BANDIT");
        // The typed case is replaced by the item's own case, and because the match is whole,
        // nothing is left highlighted.
        assertState("bandit", null, 6, "bandit");
        onEdt(new Runnable() {
            public final void run() {
                field.selectAll();
                field.replaceSelection("APPLE");
            }
        });
        flush();
        assertState("apple", null, 5, "apple");
    }

    @Test
    public void typingPastEveryItemClearsTheSelection() throws Exception {
        show(FRUIT);
        type("bax");
        assertState("bax", null, 3, null);

        selectAll();
        // "ch" completes to cherry with "erry" highlighted. Moving the caret to 1 drops the
        // highlight, so the x is inserted inside the word, giving "cxherry", which matches
        // nothing.
        type("ch");
        caretTo(1);
        type("x");
        assertState("cxherry", null, 2, null);
    }

    private void caretTo(final int position) throws Exception {
        onEdt(new Runnable() {
            public final void run() {
                field.setCaretPosition(position);
            }
        });
    }

    @Test
    public void deletingTextSelectsAgainFromWhatRemains() throws Exception {
        show(FRUIT);
        type("banx");
        // "banx" matches nothing; Backspace leaves "ban", which matches again, so it completes to
        // banana with "ana" highlighted.
        press(KeyEvent.VK_BACK_SPACE, 0);
        assertState("banana", "ana", 3, "banana");

        press(KeyEvent.VK_TAB, 0);
        assertState("band", "d", 3, "band");
        // The first Backspace removes the highlighted "d" and the second removes "n". The text
        // stays "ba" without completing, while band remains selected.
        press(KeyEvent.VK_BACK_SPACE, 0);
        press(KeyEvent.VK_BACK_SPACE, 0);
        assertState("ba", null, 2, "band");

        selectAll();
        press(KeyEvent.VK_BACK_SPACE, 0);
        assertState("", null, 0, null);

        type("ch");
        // Enter turns "ch" into cherry. Backspace with the caret at 3 then removes the "e", and
        // "chrry" selects nothing.
        press(KeyEvent.VK_ENTER, 0);
        caretTo(3);
        press(KeyEvent.VK_BACK_SPACE, 0);
        assertState("chrry", null, 2, null);
    }

    @Test
    public void tabAndShiftTabCycleThroughThePrefixMatches() throws Exception {
        show(FRUIT);
        type("ba");
        // From the banana completion, Tab steps to band and then bandit, the next Tab wraps back
        // to banana, and Shift+Tab steps back to bandit. The typed prefix "ba" stays fixed
        // throughout.
        press(KeyEvent.VK_TAB, 0);
        assertState("band", "nd", 2, "band");
        press(KeyEvent.VK_TAB, 0);
        assertState("bandit", "ndit", 2, "bandit");
        press(KeyEvent.VK_TAB, 0);
        assertState("banana", "nana", 2, "banana");
        press(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
        assertState("bandit", "ndit", 2, "bandit");

        selectAll();
        type("ch");
        // With cherry the only match, Tab completes it fully and then moves focus on to the list.
        // With no match at all ("x" appended), Tab moves focus straight away.
        press(KeyEvent.VK_TAB, 0);
        assertState("cherry", null, 6, "cherry");
        focusMovedToList();

        focus(field);
        type("x");
        press(KeyEvent.VK_TAB, 0);
        focusMovedToList();
    }

    private void focusMovedToList() throws Exception {
        for (int i = 0; i < 100 && !list.isFocusOwner(); i++) {
            Thread.sleep(20);
            flush();
        }
        assertTrue("focus on the list", list.isFocusOwner());
    }

    @Test
    public void disablingTabTypeAheadGivesTabBackToFocusTraversal() throws Exception {
        show(FRUIT);
        list.setTabTypeAheadEnabled(false);
        assertFalse(list.isTabTypeAheadEnabled());
        type("ba");
        // With type-ahead off, Tab leaves the field at once, and the banana completion stays
        // selected.
        press(KeyEvent.VK_TAB, 0);
        focusMovedToList();
        assertEquals("banana", list.getSelectedValue());

        list.setTabTypeAheadEnabled(true);
        assertTrue(list.isTabTypeAheadEnabled());
        focus(field);
        // Once type-ahead is on again, Tab cycles from the still-remembered prefix "ba", so banana
        // advances to band.
        press(KeyEvent.VK_TAB, 0);
        assertState("band", "nd", 2, "band");
    }

    @Test
    public void enterAcceptsTheCompletion() throws Exception {
        show(FRUIT);
        type("ba");
        press(KeyEvent.VK_ENTER, 0);
        assertState("banana", null, 6, "banana");
    }

    @Test
    public void pickingARowFillsTheField() throws Exception {
        show(FRUIT);
        type("ba");
        // Row 4 is cherry. The press alone leaves the field showing the banana completion, and
        // only the release writes cherry into it.
        Rectangle row = list.getCellBounds(4, 4);
        click(MouseEvent.MOUSE_PRESSED, row);
        assertEquals("banana", field.getText());
        click(MouseEvent.MOUSE_RELEASED, row);
        assertState("cherry", null, 6, "cherry");
    }

    private void click(final int id, final Rectangle row) throws Exception {
        onEdt(new Runnable() {
            public final void run() {
                // The point is 2 px inside the row's top-left corner, so it hits that cell rather
                // than its border.
                list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                        row.x + 2, row.y + 2, 1, false, MouseEvent.BUTTON1));
            }
        });
        flush();
    }

    @Test
    public void syncTextWritesTheSelectedItem() throws Exception {
        show(FRUIT);
        type("ba");
        // Backspace removes the highlighted "nana", leaving "ba" while banana stays selected, so
        // syncText has an item to write.
        press(KeyEvent.VK_BACK_SPACE, 0);
        assertState("ba", null, 2, "banana");
        syncText();
        assertEquals("banana", field.getText());

        type("x");
        // "bananax" matches no item, so syncText leaves the text as it is and nothing is selected.
        syncText();
        assertState("bananax", null, 7, null);
    }

    private void syncText() throws Exception {
        onEdt(new Runnable() {
            public final void run() {
                list.syncText();
            }
        });
        flush();
    }

    @Test
    public void ensureSelectedVisibleScrollsTheSelectionNearTheTop() throws Exception {
        String[] items = new String[100];
        for (int i = 0; i < items.length; i++) {
            // The zero padding keeps the sorted order the same as the index order, item00 to
            // item99.
            items[i] = String.format("item%02d", i);
        }
        show(items);
        ensureVisible(50);
        assertEquals(50, list.getFirstVisibleIndex());
        ensureVisible(95);
        // 95 cannot be scrolled to the top with only four items after it, so the view stops at the
        // end of the list instead.
        assertEquals(99, list.getLastVisibleIndex());
    }

    private void ensureVisible(final int index) throws Exception {
        onEdt(new Runnable() {
            public final void run() {
                list.setSelectedIndex(index);
                list.ensureSelectedVisible();
            }
        });
        flush();
    }

    @Test
    public void onlyATextFieldListModelAndSingleSelectionAreTaken() throws Exception {
        show(FRUIT);
        list.setModel(new TextFieldListModel<String>(new String[] {"kiwi", "lime"}));
        type("L");
        assertState("lime", "ime", 1, "lime");

        try {
            // Models other than TextFieldListModel, and setListData, are refused with
            // IllegalArgumentException.
            list.setModel(new DefaultListModel());
            fail("DefaultListModel taken");
        } catch (IllegalArgumentException expected) {
        }
        try {
            list.setListData(new Object[] {"x"});
            fail("setListData taken");
        } catch (IllegalArgumentException expected) {
        }
        // A request for multiple selection is ignored rather than rejected, so the mode stays
        // SINGLE_SELECTION.
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        assertEquals(ListSelectionModel.SINGLE_SELECTION, list.getSelectionMode());
    }
}
