/*
 * Header panel that shows a back link with the parent name and the current result query's title.
 * It is visible only while the viewer is not showing its query list. A listener on the viewer's
 * "showingQueries" property toggles it and refreshes the title. The labels sit in a scroll pane
 * with both scrollbars disabled. Its content tracks the viewport size, so it is fitted to the
 * available width rather than scrolled.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class QueryBreadcrumb extends JPanel {

  private final QueryViewer viewer;
  private final JLabel listLabel;

  public QueryBreadcrumb(QueryViewer viewer, String parentName) {
    this.viewer = viewer;

    JPanel content = new BreadcrumbContent();

    UIHyperlinkLabel parentLabel = new UIHyperlinkLabel(parentName);
    parentLabel.setFont(parentLabel.getFont().deriveFont(16f));

    parentLabel.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/navigate_left.png")));
    // Clicking the parent label asks the viewer to return to its query list.
    parentLabel.setAction(
        new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            viewer.backToQueries();
          }
        });

    // Hovering swaps in a recoloured arrow icon, and leaving restores the plain one.
    parentLabel.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseEntered(MouseEvent e) {
            parentLabel.setIcon(
                new HiDpiIcon(URLS.createURL("icon:t16/color1=888888/navigate_left.png")));
          }

          @Override
          public void mouseExited(MouseEvent e) {
            parentLabel.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/navigate_left.png")));
          }
        });

    content.add(parentLabel);

    // The placeholder text is replaced at once by updateListLabel.
    listLabel = new JLabel(" / ");
    // Derived from the parent label's 16-point font, but plain style.
    listLabel.setFont(parentLabel.getFont().deriveFont(Font.PLAIN));
    listLabel.setForeground(new Color(130, 130, 130));

    listLabel.setHorizontalTextPosition(SwingConstants.LEFT);

    content.add(listLabel);
    updateListLabel();

    // Set from the viewer's current state because the listener fires only on later changes.
    setVisible(!viewer.isShowingQueries());

    viewer.addPropertyChangeListener(
        "showingQueries",
        evt -> {
          // When the viewer leaves its query list, the title is refreshed before showing so it
          // names the query now displayed.
          if ((boolean) evt.getNewValue()) {
            setVisible(false);

          } else {
            updateListLabel();
            setVisible(true);
          }

          setVisible(!(boolean) evt.getNewValue());
        });

    JScrollPane sp =
        new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    sp.setViewportView(content);
    sp.setBorder(null);

    setLayout(new BorderLayout());
    add(sp);
    setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));
  }

  private void updateListLabel() {
    // Without a result query, the label reads " • " followed by " - ".
    listLabel.setText(" • " + viewer.getResultQuery().map(q -> q.getTitle()).orElse(" - "));
  }

  /**
   * Scrollable view that tracks both viewport dimensions, so the scroll pane sizes it to the
   * viewport and never scrolls it.
   */
  private class BreadcrumbContent extends JPanel implements Scrollable {

    public BreadcrumbContent() {
      setLayout(new HorizontalLayout());
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      // The viewport reports 20 by 30 as its preferred size, whatever the labels' widths.
      return new Dimension(20, 30);
    }

    @Override
    public int getScrollableUnitIncrement(
        Rectangle visibleRect, int orientation, int direction) {
      return 1;
    }

    @Override
    public int getScrollableBlockIncrement(
        Rectangle visibleRect, int orientation, int direction) {
      return 1;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      return true;
    }
  }
}
