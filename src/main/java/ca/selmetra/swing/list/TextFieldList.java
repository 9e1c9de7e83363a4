/*
 * Keeps a single-selection JList and a companion JTextField in step, so typing in the field
 * selects and completes a list element, and picking an element writes its text into the field.
 * Document edits are queued with invokeLater: insertions go to updateSelectionFromText and
 * removals go to handleTextRemoval. Both look up matches in the TextFieldListModel and select them
 * through selectQuietly. Every resulting selection event reaches TextSelectionListener, which
 * rewrites the field via updateTextFromSelection. The flags and lastCaret are shared by these
 * paths to tell programmatic changes from user ones, and deletions from insertions.
 */
package ca.selmetra.swing.list;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Caret;

/**
 * T is used as a raw Comparable: the model orders elements by compareTo, while the field matches
 * them by the model's display string.
 */
public class TextFieldList<T extends Comparable> extends JList {

    /**
     * Text field to hold selection
     */
    private JTextField textField;

    /**
     * Caret position after last key down
     */
    private int lastCaret;

    /**
     * When the text is updating we do not want to update
     * the selection
     */
    private boolean updating;

    /**
     * New tab behavior
     */
    private boolean tabTypeAhead;

    /**
     * Flag to distinguish programmatic list selections from user selections
     */
    private boolean selectingProgrammatically;

    /**
     * Data Model
     */
    private TextFieldListModel<T> model;

    /**
     * Both convenience constructors wrap their data in a TextFieldListModel, which sorts it and
     * drops elements that compare equal.
     */
    public TextFieldList(T[] array) {
        this(new TextFieldListModel<T>(array));
    }

    public TextFieldList(List<T> list) {
        this(new TextFieldListModel<T>(list));
    }

    public TextFieldList(TextFieldListModel<T> model) {

        super();
        
        // The argument is statically a TextFieldListModel, so this picks the typed overload rather
        // than the ListModel one that throws.
        setModel(model);

        // Only one element can mirror the field's text, so the list is fixed to single selection.
        super.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        textField = new JTextField();
        // Insertions and removals in the field's document drive the list selection, and the
        // selection listener below drives the text back.
        textField.getDocument().addDocumentListener(new TextDocumentListener());
        textField.addActionListener(new EnterActionListener());

        addListSelectionListener(new TextSelectionListener());

        // Configure Tab Type Ahead Behavior
        {
            // Tab moves forward and Shift-Tab backward among elements sharing the typed prefix;
            // typeAhead falls back to moving focus when there is nothing to cycle.
            Action tabTypeAheadAction = new AbstractAction() {
                public final void actionPerformed(ActionEvent event) {
                    typeAhead(true);
                }
            };
            Action shiftTabTypeAheadAction = new AbstractAction() {
                public final void actionPerformed(ActionEvent event) {
                    typeAhead(false);
                }
            };

            ActionMap am = textField.getActionMap();
            am.put("TAB_TYPE_AHEAD_ACTION", tabTypeAheadAction);
            am.put("SHIFT_TAB_TYPE_AHEAD_ACTION", shiftTabTypeAheadAction);

            InputMap im = textField.getInputMap();
            // These bindings are reached only while focus traversal keys are disabled on the
            // field, which setTabTypeAheadEnabled(true) does just below.
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "TAB_TYPE_AHEAD_ACTION");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK), "SHIFT_TAB_TYPE_AHEAD_ACTION");
        }
        setTabTypeAheadEnabled(true);
    }

    /**
     * Set the tab behavior to type-ahead or focus transfer. True enables
     * type-ahead behavior. False restores normal behavior.
     *
     * @param tabTypeAhead enable type ahead or not
     */
    public void setTabTypeAheadEnabled(boolean tabTypeAhead) {
        // While traversal keys are enabled, the focus manager consumes Tab before the input map
        // sees it, so disabling them is what lets the Tab bindings run; passing false restores
        // ordinary traversal.
        textField.setFocusTraversalKeysEnabled(!tabTypeAhead);
        this.tabTypeAhead = tabTypeAhead;
    }

    public boolean isTabTypeAheadEnabled() {
        return this.tabTypeAhead;
    }

    /**
     * @return the autoCompleteField
     */
    public JTextField getAutoCompleteField() {
        // The list does not add this field to any container; the caller has to place it alongside
        // the list.
        return textField;
    }

    public void setModel(ListModel m) {
        // A call made through a plain ListModel reference lands here and throws; only arguments
        // statically typed as TextFieldListModel reach the overload below.
        throw new IllegalArgumentException("Must use TextFieldListModel<T>.");
    }

    public void setModel(TextFieldListModel<T> m) {
        // The typed reference lets the lookups call findExactIndex and the prefix searches without
        // casting getModel().
        model = m;
        super.setModel(m);
    }

    public void setSelectionMode(int selectionMode) {
        // Other modes are ignored without error.
        if (selectionMode == ListSelectionModel.SINGLE_SELECTION) {
            super.setSelectionMode(selectionMode);
        }
    }

    /**
     * Copies the selected element's display string into the field with none of the caret handling
     * in updateTextFromSelection; with no selection the text is left as it is.
     */
    public void syncText() {
        int selected = getSelectedIndex();
        if (selected >= 0) {
            T element = model.getElementAt(selected);
            String displayString = model.toString(element);
            textField.setText(displayString);
        }
    }

    public void ensureSelectedVisible() {
        int selected = getSelectedIndex();
        if (selected >= 0) {
            keepNearVisible(selected);
        }
    }

    /**
     * Scrolls so the row is visible and, when it is not the top row, brings it to the top so the
     * rows after it show too. For example, with rows 10 to 19 visible and 100 rows in all,
     * selecting 15 gives dif 5 and downDif 84, so row 24 is made visible and the view becomes 15
     * to 24. With only 20 rows, downDif is 4, which is below 9, so the list just scrolls to its
     * last row.
     */
    private void keepNearVisible(int selected) {
        ensureIndexIsVisible(selected);
        int first = getFirstVisibleIndex();
        int last = getLastVisibleIndex();
        int dif = selected - first;
        if (dif > 0) {
            int downDif = getModel().getSize() - selected - 1;
            int visibleLength = (last - first);
            if (downDif < visibleLength) {
                ensureIndexIsVisible(getModel().getSize() - 1);
            } else {
                ensureIndexIsVisible(last + dif);
            }
        }

    }

    private void typeAhead(boolean forward) {
        Caret caret = textField.getCaret();
        int lo = caret.getDot();
        int hi = caret.getMark();
        // Cycling only applies when the mark sits at the end of non-empty text and the dot is not
        // after it, which is the layout left by auto-completion: the typed part sits before the
        // dot and the completed tail is selected. Any other caret state treats Tab as a focus
        // move.
        if (hi < lo || hi != textField.getText().length() || textField.getText().length() <= 0) {
            moveFocus(forward);
            return;
        }

        String prefix = textField.getText().substring(0, lo);

        int first = model.findPrefixIndex(prefix);
        int last = model.findLastPrefixIndex(prefix);
        // findLastPrefixIndex starts from the same first match, so the two are equal when exactly
        // one element matches or when both return -1. In either case the completion is accepted
        // and focus moves on.
        if (last <= first) {
            if (last == first) {
                moveCaretToEnd();
                moveFocus(forward);
            }
            return;
        }
        int selected = getSelectedIndex();
        // Steps one element from the selection and wraps within the match range. For example, with
        // matches at 3 to 5, forward from 5 gives 6, which wraps to 3, and backward from 3 gives
        // 2, which wraps to 5.
        int destination = selected + (forward ? 1 : -1);

        if (destination > last) {
            destination = first;
        } else if (destination < first) {
            destination = last;
        }

        selectQuietly(destination);
        keepNearVisible(destination);

    }

    private void moveFocus(boolean forward) {
        // Asks the focus cycle root's traversal policy for the neighbour of the field, so Tab
        // behaves as ordinary traversal when there is nothing to complete.
        Container focusRoot = textField.getFocusCycleRootAncestor();
        FocusTraversalPolicy cyclePolicy = focusRoot.getFocusTraversalPolicy();
        Component moveTo = null;
        if (forward) {
            moveTo = cyclePolicy.getComponentAfter(focusRoot, textField);
        } else {
            moveTo = cyclePolicy.getComponentBefore(focusRoot, textField);
        }
        if (moveTo != null) {
            moveTo.requestFocus();
        }
    }

    private void selectQuietly(int quietSelection) {
        // Selection listeners run synchronously inside setSelectedIndex, so the flag is already
        // set when TextSelectionListener sees the change and it leaves the caret alone.
        selectingProgrammatically = true;
        super.setSelectedIndex(quietSelection);
        selectingProgrammatically = false;
    }

    /**
     * After a list selection update the text field to match the selected
     * element
     */
    private void updateTextFromSelection() {
        int selected = getSelectedIndex();
        if (selected >= 0) {
            updating = true;
            T element = model.getElementAt(selected);
            String textualRepresentation = model.toString(element);
            String textContents = textField.getText();
            if (!textContents.equals(textualRepresentation)) {
                // The dot marks where the user's own typing ends, so it is captured before setText
                // replaces the text.
                Caret c = textField.getCaret();
                int dot = c.getDot();
                textField.setText(textualRepresentation);
                try {
                    // Moving only the dot back keeps the mark where setText left it, so the
                    // completed tail becomes the selection and the next keystroke replaces it.
                    // moveCaretPosition throws IllegalArgumentException when the old dot lies past
                    // the end of the new text, and the caret then stays where setText put it.
                    textField.moveCaretPosition(dot);
                } catch (IllegalArgumentException iae) {
                }
            }
            updating = false;
        }
    }

    /**
     * After keystroke in the text field update the list selection to match
     * or near match the text entered.
     */
    private void updateSelectionFromText() {

        if (updating) {
            return;
        }

        String searchTerm = textField.getText();
        // Blank or whitespace-only text changes nothing; clearing happens in handleTextRemoval
        // when the text becomes empty.
        if (searchTerm.trim().length() <= 0) {
            return;
        }

        // findExactIndex ignores case, so "APPLE" finds an element shown as "Apple".
        int exactIndex = model.findExactIndex(searchTerm);
        if (exactIndex >= 0) {
            if (getSelectedIndex() != exactIndex) {
                keepNearVisible(exactIndex);
                selectQuietly(exactIndex);
            } else {
                String displayString = model.toString(model.getElementAt(exactIndex));
                String textContents = textField.getText();
                // When the matched element is already selected and the typed text differs only in
                // case, for example "apple" against "Apple", the field is rewritten in the
                // element's own casing.
                if (!displayString.equals(textContents) && (displayString.equalsIgnoreCase(textContents))) {
                    // Different case
                    textField.setText(displayString);
                }
            }
            return;
        }


        int firstMatch = model.findPrefixIndex(searchTerm);

        if (firstMatch >= 0) {
            if (firstMatch != getSelectedIndex()) {
                // Selecting a new prefix match makes the selection listener write the full text
                // and select the completed tail.
                selectQuietly(firstMatch);
            } else {
                int dot = textField.getCaret().getDot();
                // HighJack for wrapping
                int old = lastCaret;
                lastCaret = dot;
                // With the match already selected, the move of the caret past lastCaret tells real
                // typing apart from other edits, and only then is the completion written again.
                if (dot > old) {
                    // Concede to insertUpdate, not a disguised removeUpdate
                    // Move Text Selection
                    updateTextFromSelection();
                }
            }
            keepNearVisible(firstMatch);
        } else {

            // Nothing matches, so the selection is dropped under the programmatic flag, and the
            // caret is recorded as the baseline for later removals.
            if (getSelectedIndex() >= 0) {
                selectingProgrammatically = true;
                clearSelection();
                selectingProgrammatically = false;
                lastCaret = textField.getCaret().getDot();
            }

        }
    }

    private void handleTextRemoval() {

        Caret caret = textField.getCaret();
        int newCaret = caret.getDot();

        // The Idea is to only run this function when text is removed, not
        // when text is added. For this reason only update when
        // the caret is moving backward

        String searchTerm = textField.getText();
        // Emptying the field clears the selection. This is not flagged, so the listener also runs
        // moveCaretToEnd, which puts lastCaret at 0.
        if (searchTerm.length() == 0) {
            lastCaret = newCaret;
            clearSelection();
            return;
        }

        // Only a caret that has moved left of lastCaret, as Backspace does, is taken as a
        // deletion; otherwise the method returns without touching the selection.
        if (newCaret >= lastCaret) {
            return;
        }

        lastCaret = newCaret;

        int exactIndex = model.findExactIndex(searchTerm);
        int firstMatch = -1;
        if (exactIndex < 0) {
            firstMatch = model.findPrefixIndex(searchTerm);
        }
        // Best candidate: the exact match, otherwise the first prefix match
        int bestMatch = Math.max(exactIndex, firstMatch);

        int selected = getSelectedIndex();

        if (bestMatch >= 0 && selected < 0) {
            // No selection but entry has string that matches an element
            // Select it
            selectQuietly(bestMatch);
            keepNearVisible(bestMatch);
            return;
        } else if (exactIndex >= 0 && exactIndex != selected) {
            // Selection is not matching entry, maybe user continued
            // typing and is no longer in the desired selection
            // Move to a matching entry
            selectQuietly(exactIndex);
            keepNearVisible(exactIndex);
            return;

        } else if (firstMatch >= 0 && selected >= 0) {

            // A selection that still starts with the remaining text is kept. For example, with
            // Apple, Apricot and Banana, Apricot stays selected when the text shrinks to "Ap", but
            // a selected Banana is replaced by Apple.
            if (firstMatch != selected) {
                // Selected Text does not match the value
                String element = model.toString(model.getElementAt(selected));
                if (!element.toLowerCase().startsWith(searchTerm.toLowerCase())) {
                    //Move to first matched element
                    selectQuietly(firstMatch);
                    keepNearVisible(firstMatch);
                    return;
                }
            }
            return;

        } else if (bestMatch >= 0) {
            // Selection matches text entered. Do nothing
            return;
        }
        // No element matches what remains of the text, so any selection is dropped.
        if (selected >= 0) {
            selectingProgrammatically = true;
            clearSelection();
            selectingProgrammatically = false;
        }
    }

    /**
     * Positions the caret after the text value
     */
    private void moveCaretToEnd() {

        Caret caret = textField.getCaret();
        lastCaret = textField.getText().length();
        // Setting the dot collapses any completion selection, and lastCaret becomes the text
        // length as the new baseline for removal detection.
        caret.setDot(lastCaret);
    }

    private final class TextDocumentListener implements DocumentListener {

        private void scheduleSelectionUpdate() {
            // Deferring the work lets the edit finish before the handler reads the text and caret.
            // Swing also forbids changing a document from inside its own notification, and the
            // handlers may call setText.
            SwingUtilities.invokeLater(new Runnable() {

                public final void run() {
                    updateSelectionFromText();
                }
            });
        }

        private void scheduleRemovalUpdate() {
            SwingUtilities.invokeLater(new Runnable() {

                public final void run() {
                    handleTextRemoval();
                }
            });
        }

        public final void insertUpdate(DocumentEvent e) {
            scheduleSelectionUpdate();
        }

        public final void removeUpdate(DocumentEvent e) {
            scheduleRemovalUpdate();
        }

        /**
         * Attribute changes do not alter the text, so they have no effect on the selection.
         */
        public final void changedUpdate(DocumentEvent e) {
        }
    }

    private final class TextSelectionListener implements ListSelectionListener {

        public final void valueChanged(ListSelectionEvent event) {
            // Adjusting events, such as those fired during a mouse drag, are skipped. Both
            // branches copy the element's text into the field, but a user selection also moves the
            // caret to the end so no completion tail stays selected.
            if (!event.getValueIsAdjusting() && selectingProgrammatically) {
                updateTextFromSelection();
            } else if (!event.getValueIsAdjusting() && !selectingProgrammatically) {
                // User Selection
                updateTextFromSelection();
                moveCaretToEnd();
            }
        }
    }

    private final class EnterActionListener implements ActionListener {

        public final void actionPerformed(ActionEvent event) {
            // Enter accepts the completion by collapsing the selection to the end of the text.
            moveCaretToEnd();
        }
    }
}
