/*
 * Opens the command-line arguments in a TextFieldList inside a closable window, with the list's
 * own text field docked above the scrollable list. All the Swing work runs on the event dispatch
 * thread.
 */
import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ca.selmetra.swing.list.TextFieldList;

/**
 * Shows the command-line arguments in a TextFieldList, its field above the list.
 */
public class TextFieldListExample {

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                TextFieldList<String> list = new TextFieldList<String>(args);
                JFrame frame = new JFrame("TextFieldList");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                // The field comes from the list and is laid out by the caller, so it sits in the
                // north slot while the list goes in a scroll pane below it.
                frame.getContentPane().add(list.getAutoCompleteField(), BorderLayout.NORTH);
                frame.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
                frame.pack();
                frame.setVisible(true);
            }
        });
    }
}
