/*
 * Checks that a toolbar rebuilt after removeAll keeps left buttons first, in the order they were
 * added, followed by one separating component and then the right buttons. It also checks that a
 * button shows its text only when its action is marked default style.
 */
package se.pelrabex.mt.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;

class UIToolBarTest {

    @Test
    void leftItemsPackBeforeRightOnesAndOnlyDefaultStyleActionsKeepTheirText() throws Exception {
        Edt.run(() -> {
            UIToolBar tb = new UIToolBar(SwingConstants.HORIZONTAL);
            tb.addRight(action("Refresh", false));
            JButton save = tb.addLeft(action("Save", true));
            JButton copy = tb.addLeft(action("Copy", false));
            // Clears the first round so the test covers adding again, with the right item added
            // before the left ones.
            tb.removeAll();
            tb.addRight(action("Close", false));
            tb.addLeft(save.getAction());
            tb.addLeft(copy.getAction());

            // Every component that is not a JButton maps to "|", so the expected list allows
            // exactly one such component, placed between Copy and Close.
            List<String> names = Stream.of(tb.getComponents())
                    .map(c -> c instanceof JButton ? (String) ((JButton) c).getAction().getValue(Action.NAME) : "|")
                    .collect(Collectors.toList());
            assertEquals(List.of("Save", "Copy", "|", "Close"), names);
            List<String> texts = Stream.of(tb.getComponents()).filter(c -> c instanceof JButton)
                    .map(c -> ((JButton) c).getText()).collect(Collectors.toList());
            // Save is the only action created with defaultStyle true, so it is the only one whose
            // text is kept. Copy and Close show "".
            assertEquals(List.of("Save", "", ""), texts);
        });
    }

    private static Action action(String name, boolean defaultStyle) {
        Action a = new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        };
        // Each action carries the flag under this key; only the key and the boolean set here tie
        // an action to the expected button text.
        a.putValue("UIToolbar.defaultStyle", defaultStyle);
        return a;
    }
}
